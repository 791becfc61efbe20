/*
 * A RefreshableListView that drives an external scroll thumb through an IndicatorCallback. It
 * registers itself as its own scroll listener and first forwards each scroll event to any listener
 * given through setOnScrollListener. On scroll it maps the scroll position to a thumb top, stores
 * that in thumbOffset, subtracts dragOffset, and reports the offset and the list position under
 * the thumb. The thumb is shown while scrolling and hidden 250 ms after scrolling goes idle.
 * dispatchTouchEvent adds drag distance to dragOffset when the list can't scroll further, so the
 * thumb keeps moving.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;

public class IndicatorListView extends RefreshableListView implements
		AbsListView.OnScrollListener {
	/**
	 * Starts at -1, the same value as AdapterView.INVALID_POSITION, so an invalid first position
	 * is not reported.
	 */
	private int lastPosition = -1;
	IndicatorCallback callback;
	/**
	 * The thumb top computed from the scroll state alone, before dragOffset is subtracted; the
	 * touch code measures drags against it.
	 */
	int thumbOffset;
	long lastScrollTime = 0;
	private final Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			if (callback != null) {
				callback.setThumbVisible(false);
			}
		}
	};
	AbsListView.OnScrollListener userScrollListener;
	int measuredWidth;
	int measuredHeight;
	/**
	 * Accumulated finger movement at the list's ends; the thumb is placed at thumbOffset minus
	 * this value.
	 */
	float dragOffset;

	@Override
	public void setOnScrollListener(final OnScrollListener l) {
		// Stores the listener instead of registering it, because this view must stay the
		// registered listener; both scroll callbacks forward to the stored one.
		userScrollListener = l;
	}

	public final void setFooterCallback(final IndicatorCallback callback) {
		this.callback = callback;
	}

	public IndicatorListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Calls the superclass directly, because the override would only store this view as the
		// forwarded listener.
		super.setOnScrollListener(this);
	}

	public IndicatorListView(final Context context,
			final AttributeSet attributeSet, final int defStyle) {
		super(context, attributeSet, defStyle);
		super.setOnScrollListener(this);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = widthMeasureSpec;
		measuredHeight = heightMeasureSpec;
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}

		if (callback == null) {
			return;
		}

		// The thumb-scale length of the visible part; for example, height 1000, extent 200 and
		// range 1000 give 200.
		final float extent = (float) getMeasuredHeight() * computeVerticalScrollExtent()
				/ computeVerticalScrollRange();
		// Continuing the example with offset 400 and thumb height 50: 200 + 800 * 400 / 800 - 50 =
		// 550.
		int thumbTopLimit = (int) (extent + ((getMeasuredHeight() - extent) * computeVerticalScrollOffset())
				/ (computeVerticalScrollRange() - computeVerticalScrollExtent()) - callback
				.getThumbHeight());

		// Keeps the whole thumb inside the view's height.
		if (thumbTopLimit < 0) {
			thumbTopLimit = 0;
		} else if (thumbTopLimit + callback.getThumbHeight() > getMeasuredHeight()) {
			thumbTopLimit = getMeasuredHeight() - callback.getThumbHeight();
		}

		thumbOffset = thumbTopLimit;

		int thumbTop = (int) (thumbTopLimit - dragOffset);

		callback.setThumbOffset(thumbTop);
		// Finds the row at the thumb's top; if that point falls in a divider gap, it gets
		// INVALID_POSITION and retries just below the divider.
		int position = pointToPosition(0, thumbTop);
		if (position == AdapterView.INVALID_POSITION) {
			position = pointToPosition(0, thumbTop + getDividerHeight() + 1);
		}
		if (lastPosition != position) {
			lastPosition = position;
			if (callback != null) {
				callback.onPositionChanged(this, position);
			}
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView view,
			final int scrollState) {
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}

		// Cancels any pending hide, so a new scroll state keeps the thumb up.
		IndicatorListView.this.removeCallbacks(hideRunnable);

		if (callback == null) {
			return;
		}

		if (scrollState != SCROLL_STATE_IDLE) {
			// Skipped when no callback is set, like onScroll.
			callback.setThumbVisible(true);
		} else {
			// Hides the thumb after 250 ms unless another state change cancels the hide first.
			IndicatorListView.this.postDelayed(hideRunnable, 250);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops any pending hide so it can't run after detach.
		IndicatorListView.this.removeCallbacks(hideRunnable);
	}

	public interface IndicatorCallback {
		void onPositionChanged(IndicatorListView listView, int firstPosition);

		void setThumbOffset(int offset);

		void setThumbVisible(boolean visible);

		int getThumbHeight();

	}

	private float lastTouchY = -1;

	/**
	 * Shared by the drag branches: it shows the thumb, restarts the 250 ms hide timer, moves the
	 * thumb and reports a changed position the same way onScroll does.
	 */
	private void moveThumb(int thumbTop) {
		IndicatorListView.this.removeCallbacks(hideRunnable);
		callback.setThumbVisible(true);
		IndicatorListView.this.postDelayed(hideRunnable, 250);
		callback.setThumbOffset(thumbTop);
		int position = pointToPosition(0, thumbTop);
		if (position == AdapterView.INVALID_POSITION) {
			position = pointToPosition(0, thumbTop + getDividerHeight() + 1);
		}
		if (lastPosition != position) {
			lastPosition = position;
			if (callback != null) {
				callback.onPositionChanged(this, position);
			}
		}

	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean checkCount = false;
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Each move event adds only the distance since the previous event, measured from the
			// stored lastTouchY.
			lastTouchY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastTouchY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			final float y = ev.getY();
			final float diffY = y - lastTouchY;
			lastTouchY = y;
			if(callback==null){
				break;
			}
			// A positive diffY means the finger moves down, which raises dragOffset and moves the
			// thumb up.
			if (diffY > 0) {
				checkCount = true;
				// initView is true when the list has no children, its last item isn't visible, or
				// the last child reaches the bottom edge; false means every item fits with space
				// left below.
				final boolean needCheckPage = initView();
				if (getChildCount() != 0) {
					final int firstVisiblePosition = getFirstVisiblePosition();
					int headerView = getHeaderViewsCount();
					headerView = headerView > 0 ? headerView - 1 : headerView;// 判断是否在header的第一个元素
					final View view = getChildAt(headerView);
					if (view != null) {
						// The list counts as at its top only when that child's top is 0 and it is
						// the first visible position.
						checkCount = view.getTop() == 0
								&& firstVisiblePosition == headerView;
					}
				}
				if (checkCount && needCheckPage) {
					dragOffset += diffY;
					int thumbTop = (int) (thumbOffset - dragOffset);
					if (thumbTop < 0) {
						thumbTop = 0;
						// Setting dragOffset to thumbOffset pins the thumb at 0, so overshoot
						// doesn't pile up.
						dragOffset = thumbOffset + 0;
					}
					moveThumb(thumbTop);
				} else if (!needCheckPage) {
					dragOffset += diffY;
					int thumbTop = (int) (thumbOffset - dragOffset);
					if (thumbTop
							+ callback.getThumbHeight() > getChildAt(
								getChildCount() - 1).getBottom()) {
						thumbTop = getChildAt(getChildCount() - 1)
								.getBottom()
								- callback.getThumbHeight();
						// Re-derives dragOffset from the clamped top, so the next move starts from
						// the limit and not from the overshoot.
						dragOffset = thumbOffset - thumbTop;
					}
					if (thumbTop < 0) {
						thumbTop = 0;
						dragOffset = thumbOffset + 0;
					}
					moveThumb(thumbTop);
				}
			} else {
				// For an upward drag, checkCount stays true only when the last adapter item is
				// visible and its bottom meets the view's bottom edge.
				checkCount = getChildCount() != 0;
				if (getChildCount() != 0) {
					final int childBottom = getChildAt(getChildCount() - 1).getBottom();
					if (getLastVisiblePosition() + 1 != getAdapter().getCount()
							|| childBottom != getBottom() - getTop()) {
						checkCount = false;
					}
				}
				if (checkCount) {
					dragOffset += diffY;
					int thumbTop = (int) (thumbOffset - dragOffset);
					if (thumbTop
							+ callback.getThumbHeight() > getMeasuredHeight()) {
						thumbTop = getMeasuredHeight()
								- callback.getThumbHeight();
						dragOffset = thumbOffset - thumbTop;
					}
					moveThumb(thumbTop);
				} else if (!initView()) {
					dragOffset += diffY;
					int thumbTop = (int) (thumbOffset - dragOffset);
					if (thumbTop + callback.getThumbHeight() > getChildAt(
							getChildCount() - 1).getBottom()) {
						thumbTop = getChildAt(getChildCount() - 1).getBottom()
								- callback.getThumbHeight();
						dragOffset = thumbOffset - thumbTop;
					}

					moveThumb(thumbTop);
				}
			}
			break;
		}
		// The event is always passed on, so the list still scrolls and handles touches normally.
		return super.dispatchTouchEvent(ev);
	}

	private boolean initView() {
		return getChildCount() == 0 || getLastVisiblePosition() + 1 != getAdapter()
				.getCount()
				|| getChildAt(getChildCount() - 1).getBottom() >= getBottom() - getTop();
	}

}
