/*
 * List with a text-and-arrow pull-to-refresh header and footer. The constructor adds each layout,
 * gives it a light gray background and registers a callback that updates it for each state change
 * from the base class. setContent shows the release prompt with the rotate-up animation when up is
 * true, or the pull prompt with the rotate-down animation otherwise. addContent switches to the
 * loading state: spinner visible, loading text, arrow hidden. removeContent returns to the idle
 * pull prompt. The header and footer callbacks are the same except that the footer prompts with
 * pull-up text instead of pull-down.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.youni.R;

public class PullToRefreshListView extends RefreshableListView {
	public PullToRefreshListView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// headerView is colored right after this, so addHeader is expected to set it.
		addHeader(R.layout.wine_pull_to_refresh);
		headerView.setBackgroundColor(0xffe0e0e0);
		setHeaderCallback(new HeaderCallback() {
			@Override
			public void setContent(View view, boolean up) {
				// Child views are looked up by id on every call rather than cached, so this works
				// with whichever view the base class passes in.
				TextView text = (TextView) view.findViewById(R.id.refresh_text);
				ImageView icon = (ImageView) view.findViewById(R.id.refresh_icon);
				Animation anim;
				if (up) {
					anim = AnimationUtils.loadAnimation(context, R.anim.wine_rotate_up);
					text.setText(R.string.refresh_release);
				}
				else {
					text.setText(R.string.refresh_pull_down);
					anim = AnimationUtils.loadAnimation(context, R.anim.wine_rotate_down);
				}
				icon.startAnimation(anim);
			}

			@Override
			public void addContent(View view) {
				TextView text = (TextView) view.findViewById(R.id.refresh_text);
				ImageView icon = (ImageView) view.findViewById(R.id.refresh_icon);
				ProgressBar progress = (ProgressBar) view.findViewById(R.id.refresh_loading);

				progress.setVisibility(View.VISIBLE);
				text.setText(R.string.loading);
				// The arrow's animation is cleared before it is hidden, so it is not left
				// mid-rotation while loading.
				icon.clearAnimation();
				icon.setVisibility(View.INVISIBLE);
			}

			@Override
			public void removeContent(View view) {
				TextView text = (TextView) view.findViewById(R.id.refresh_text);
				ImageView icon = (ImageView) view.findViewById(R.id.refresh_icon);
				ProgressBar progress = (ProgressBar) view.findViewById(R.id.refresh_loading);

				// Restores the pull-down prompt and arrow and hides the spinner, undoing
				// addContent.
				text.setText(R.string.refresh_pull_down);
				progress.setVisibility(View.INVISIBLE);
				text.setVisibility(View.VISIBLE);
				icon.setVisibility(View.VISIBLE);
			}

			@Override
			public void checkBottom() {
			}
		});

		// footerView is colored right after this, so addFooter is expected to set it.
		addFooter(R.layout.pull_to_refresh_bottom);
		footerView.setBackgroundColor(0xffe0e0e0);
		setFooterCallback(new FooterCallback() {
			@Override
			public void setContent(View view, boolean up) {
				TextView text = (TextView) view.findViewById(R.id.refresh_text);
				ImageView icon = (ImageView) view.findViewById(R.id.refresh_icon);
				Animation anim;
				if (up) {
					anim = AnimationUtils.loadAnimation(context, R.anim.wine_rotate_up);
					text.setText(R.string.refresh_release);
				}
				else {
					// The footer prompts to pull up where the header prompts to pull down; the
					// animations are the same.
					text.setText(R.string.refresh_pull_up);
					anim = AnimationUtils.loadAnimation(context, R.anim.wine_rotate_down);
				}
				icon.startAnimation(anim);
			}

			@Override
			public void addContent(View view) {
				TextView text = (TextView) view.findViewById(R.id.refresh_text);
				ImageView icon = (ImageView) view.findViewById(R.id.refresh_icon);
				ProgressBar progress = (ProgressBar) view.findViewById(R.id.refresh_loading);

				progress.setVisibility(View.VISIBLE);
				text.setText(R.string.loading);
				icon.clearAnimation();
				icon.setVisibility(View.INVISIBLE);
			}

			@Override
			public void removeContent(View view) {
				TextView text = (TextView) view.findViewById(R.id.refresh_text);
				ImageView icon = (ImageView) view.findViewById(R.id.refresh_icon);
				ProgressBar progress = (ProgressBar) view.findViewById(R.id.refresh_loading);

				// Resets to the pull-up prompt, matching the footer's idle state.
				text.setText(R.string.refresh_pull_up);
				progress.setVisibility(View.INVISIBLE);
				text.setVisibility(View.VISIBLE);
				icon.setVisibility(View.VISIBLE);
			}

			@Override
			public void checkBottom() {
			}
		});
	}
}
