/*
 * Draws a row of equally wide text tabs with a short bar under the selected one. addTag appends a
 * tab that reports its given index to the OnTagClickListener on click. selectTag recolors the old
 * and new tab and moves the bar. The bar's width and step are worked out once, on the first
 * selectTag, from the screen width and the tab count at that moment, so all tabs must be added
 * before then.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class TagBar extends RelativeLayout {

	private float mDensity;

	private int mScreenWidth;
	private int mTagWidth;
	private int mIndicatorOffset;

	/**
	 * Child position of the highlighted tab; -1 before any selection.
	 */
	private int mSelected = -1;

	private LinearLayout mTagContainer;
	private View mIndicator;

	private OnTagClickListener mListener;

	public TagBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		addView(layout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		mTagContainer = layout;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mDensity = dm.density;
		setBackgroundResource(R.drawable.search_bar_bg);
	}

	/**
	 * index is only what the listener receives; the tab is always appended after the existing
	 * children, whatever index says.
	 */
	public final void addTag(String text, final int index) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(14);
		tv.setTextColor(0xFF8A8B8B);
		tv.setText(text);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1.0f);
		mTagContainer.addView(tv, params);
		tv.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick(index);
				}
			}
		});
	}

	public final void setOnTagClickListener(OnTagClickListener listener) {
		mListener = listener;
	}

	public interface OnTagClickListener {
		void onClick(int i);
	}

	public final void selectTag(int index) {
		if (mSelected == index) {
			return;
		}
		if (mSelected >= 0) {
			TextView tv = (TextView) mTagContainer.getChildAt(mSelected);
			tv.setTextColor(0xFF8A8B8B);
		}

		// index must be an existing child position, or getChildAt returns null and setTextColor
		// fails.
		TextView tv = (TextView) mTagContainer.getChildAt(index);
		tv.setTextColor(0xFF5DA8D6);

		mSelected = index;
		
		if (mIndicator == null) {
			View indicator = new View(getContext());
			indicator.setBackgroundResource(R.drawable.contact_tag_selected_flag);
			// At least one tag must exist here, since zero tabs would divide by zero.
			mTagWidth = mScreenWidth / mTagContainer.getChildCount();
			int width = (int) (80 * mDensity);
			if (width > mTagWidth) {
				width = mTagWidth;
			}
			// For example, a 1080-pixel screen with 4 tabs and density 3 gives a tab width of 270,
			// a bar width of 240 and an offset of 15, so tab 2 puts the bar at 15 + 540 = 555.
			mIndicatorOffset = (mTagWidth - width) >> 1;
			int height = (int) (4 * mDensity);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.leftMargin = mIndicatorOffset + (mTagWidth * index);
			// -1 is RelativeLayout.TRUE, which pins the bar to the bottom edge.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			addView(indicator, params);
			mIndicator = indicator;
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIndicator
					.getLayoutParams();
			params.leftMargin = mIndicatorOffset + (mTagWidth * index);
			mIndicator.setLayoutParams(params);
		}
	}
}
