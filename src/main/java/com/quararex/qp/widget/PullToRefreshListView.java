/*
 * A refreshable list whose header shows a pull hint, an arrow icon, a loading indicator and a
 * last-refresh time. The constructor inflates the header and installs a listener with three
 * callbacks. onPullStart shows the loading view and hides the arrow; onPullMove picks the text and
 * arrow rotation from its over flag; onPullEnd restores the idle header. setRefreshTime updates
 * the time label on its own, outside these callbacks.
 */
package com.quararex.qp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PullToRefreshListView extends RefreshableListView {
	private TextView refreshTimeView;
	
    public PullToRefreshListView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateHeader(R.layout.qp_pull_to_refresh);
        // Kept as a field because setRefreshTime changes it later, outside the pull callbacks.
        refreshTimeView = (TextView) getHeaderView().findViewById(R.id.refresh_time);
        setPullListener(new PullListener() {
            @Override
            public final void onPullStart(View header) {
                TextView tv = (TextView) header.findViewById(R.id.refresh_text);
                ImageView image = (ImageView) header.findViewById(R.id.refresh_icon);
				View loadingView = header.findViewById(R.id.refresh_loading);
				loadingView.setVisibility(View.VISIBLE);
                tv.setText(R.string.qp_loading);
                image.clearAnimation();
                image.setVisibility(View.INVISIBLE);
            }

            @Override
            public final void onPullMove(View header, boolean over) {
                TextView tv = (TextView) header.findViewById(R.id.refresh_text);
                ImageView image = (ImageView) header.findViewById(R.id.refresh_icon);
                Animation animation;
                // When over is true the header shows the release prompt and rotates the arrow up;
                // otherwise it shows the pull-down prompt and rotates it down. A new animation
                // starts on every call.
                if (over) {
                    tv.setText(R.string.qp_refresh_release);
                    animation = AnimationUtils.loadAnimation(context, R.anim.qp_rotate_up);
                } else {
                    tv.setText(R.string.qp_refresh_pull_down);
                    animation = AnimationUtils.loadAnimation(context, R.anim.qp_rotate_down);
                }
                image.startAnimation(animation);
            }

            @Override
            public final void onPullEnd(View header) {
                TextView tv = (TextView) header.findViewById(R.id.refresh_text);
                ImageView image = (ImageView) header.findViewById(R.id.refresh_icon);
				View loadingView = header.findViewById(R.id.refresh_loading);
				// Undoes onPullStart: idle text, loading view hidden, icon shown again.
				tv.setText(R.string.qp_refresh_pull_down);
				loadingView.setVisibility(View.INVISIBLE);
				tv.setVisibility(View.VISIBLE);
				image.setVisibility(View.VISIBLE);
            }
        });

    }
    
    public final void setRefreshTime(final long time){
    	// post queues the label update on the view's UI thread, so this method can be called from
    	// other threads.
    	post(new Runnable() {			
			@Override
			public final void run() {
				// time is in milliseconds since the epoch. Zero or a negative value shows the
				// label with no date.
				if(time>0){
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
					Date date = new Date();
					date.setTime(time);
					refreshTimeView.setText("最后更新:"+format.format(date));
				}else{
					refreshTimeView.setText("最后更新:");
				}
			}
		});
    	
    }
    
}
