package com.quararex.youni.wine.widget.imageview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager that lets the current page's Scrollable child keep a horizontal drag until that child can
 * no longer scroll, then hands the gesture to the pager.
 */
public class WineViewPager extends ViewPager {
	private View currentView;
	private float downX;
	private OnPageChangeListener pageChangeListener;

	private boolean multiTouch = false;
	private int dragState = 0;// 0 undecided, 1 child scrolls, 2 pager scrolls

	public WineViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The real listener is kept for this class so callers of setOnPageChangeListener wrap it
		// instead of replacing the page-selection bookkeeping.
		super.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public final void onPageScrollStateChanged(int state) {
				if (null != pageChangeListener)
					pageChangeListener.onPageScrollStateChanged(state);
			}

			@Override
			public final void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if (null != pageChangeListener)
					pageChangeListener.onPageScrolled(position, positionOffset,
							positionOffsetPixels);
			}

			@Override
			public final void onPageSelected(int arg0) {
				if (null != pageChangeListener)
					pageChangeListener.onPageSelected(arg0);
				// Lookup relies on child layouts using id (position + 1) * 1000, so page 0 is id
				// 1000 and page 2 is id 3000; a page without that id leaves currentView null and
				// the pager handles every drag.
				currentView = WineViewPager.this.findViewById((arg0 + 1)
						* 1000);// child layouts must have the id (position + 1) * 1000
				// reset the pages that are not selected
				for (int i = 0; i < getChildCount(); i++) {
					if (getChildAt(i).getId() == (arg0 + 1) * 1000)
						continue;
					if (getChildAt(i) instanceof ScaleableImageView)
						((ScaleableImageView) getChildAt(i)).resetScale();
				}
			}

		});
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		// Keeps currentView in step when the page is changed in code, since onPageSelected is not
		// relied on for that case.
		currentView = WineViewPager.this.findViewById((item + 1) * 1000);
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		final View v = currentView;
		// A new gesture clears the decision and the second-finger flag, and records the start X
		// the first move is measured from.
		if (arg0.getActionMasked() == MotionEvent.ACTION_DOWN) {
			multiTouch = false;
			dragState = 0;
			downX = arg0.getX();
		}
		if (arg0.getActionMasked() == MotionEvent.ACTION_CANCEL
				|| arg0.getActionMasked() == MotionEvent.ACTION_UP) {
			multiTouch = false;
			dragState = 0;
		}
		// Once the pager owns the drag, every later event goes straight to ViewPager until the
		// gesture ends.
		if (arg0.getActionMasked() != MotionEvent.ACTION_DOWN && !multiTouch
				&& dragState == 2) {
			boolean result = super.onInterceptTouchEvent(arg0);
			return result;
		}
		if (dragState == 0 && multiTouch == false
				&& arg0.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (v instanceof Scrollable) {
				// Distance is measured from the down point, so the first move with any horizontal
				// offset fixes the owner; a zero offset leaves the choice open.
				final float distanceX = arg0.getX() - downX;
				if (distanceX != 0) {
					if (((Scrollable) v).canScroll((int) distanceX)) {
						dragState = 1;
					} else {
						dragState = 2;
					}
				}
			}
		}
		// A second finger hands the rest of the gesture to the child, for example for pinch zoom,
		// and the pager stops intercepting.
		if (arg0.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			multiTouch = true;
			return false;
		}
		// Pager intercepts only for single-finger gestures the child has not claimed, including
		// the undecided state.
		if (!multiTouch && dragState != 1) {
			return super.onInterceptTouchEvent(arg0);
		}
		return false;
	}
}
