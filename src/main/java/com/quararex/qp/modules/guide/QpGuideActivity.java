/*
 * Shows a swipeable guide in a ViewPager whose adapter creates each page on demand and returns the
 * page View itself as the page key. Every page but the last is a full-screen image. The last page
 * is an inflated layout with a button. The button either just closes the guide or, when the
 * launching intent did not set PARAM_NEED_FINISH to true, opens the home screen first and then
 * closes.
 */
package com.quararex.qp.modules.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.qp.modules.home.QpHomeActivity;
import com.quararex.youni.R;

public class QpGuideActivity extends Activity {

	/**
	 * The page count comes from this array's length, but the final position never shows its entry
	 * here because instantiateItem inflates the button layout there instead.
	 */
	static final int[] guideImages = {
			R.drawable.qp_guide_0,
			R.drawable.qp_guide_1,
			R.drawable.qp_guide_2
	};
	
	ViewPager pager;
	GuidePagerAdapter adapter;
	boolean needFinish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to false when the extra is absent, so the final button goes on to the home
		// screen unless a caller asks otherwise.
		needFinish = getIntent().getBooleanExtra("PARAM_NEED_FINISH", false);
		
		setContentView(R.layout.qp_activity_guide);
		adapter = new GuidePagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
	}
	
	final class GuidePagerAdapter extends PagerAdapter {

		@Override
		public final int getCount() {
			return guideImages.length;
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			// Works only because instantiateItem returns the added View itself as the key object.
			return view == (View) object;
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same View that instantiateItem added, which keeps the container from
			// growing as the user swipes.
			container.removeView((View) object);
		}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			View v = null;
			// With three entries, positions 0 and 1 become images and position 2 becomes the
			// button layout.
			if (position == guideImages.length -1) {
				// Inflated with attachToRoot false so that it can be added to the container
				// explicitly below.
				v = getLayoutInflater().inflate(R.layout.qp_layout_guide_with_button, container, false);
				View next = v.findViewById(R.id.btn_next);
				next.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (needFinish) {
							finish();
						}
						else {
							Intent intent = new Intent(QpGuideActivity.this, QpHomeActivity.class);
							// If a home activity is already in the task, the activities above it
							// are cleared rather than a second copy being stacked.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}						
					}
				});
				container.addView(v);
			}
			else {
				ImageView iv = new ImageView(QpGuideActivity.this);
				v = iv;
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageResource(guideImages[position]);
				container.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}			
			return v;
		}
		
		
	}
	
}
