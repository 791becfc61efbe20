/*
 * Adds pull-to-refresh to a ListView by passing touch events through a small state machine before
 * the list sees them. A RefreshHeader created in init sits above the first item; while the list is
 * at its top, a downward drag past the touch slop cancels the list's own gesture and grows the
 * header by 5/9 of each move. On release, startRefresh asks the header whether it is ready and
 * either runs the RefreshListener callbacks through it or collapses it. While refreshing, events
 * go straight to the list.
 */
package com.quararex.qp.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

public class RefreshableListView extends ListView {
	private RefreshListener refreshListener;
	// 0: idle, 1: at top, 2: pulling, 3: refreshing
	private int state;
	/**
	 * Minimum downward travel, in pixels, before a touch at the top becomes a pull.
	 */
	private int touchSlop;
	/**
	 * Id of the pointer whose Y drives the pull; -1 after up or cancel means no pointer is
	 * tracked.
	 */
	private int pointerId;
	private float lastY;
	protected RefreshHeader headerView;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflates the given layout and adds it to the header; repeated calls stack copies.
	 */
	public final void inflateHeader(int layoutResId) {
		View inflated = LayoutInflater.from(getContext()).inflate(
				layoutResId, headerView, false);
		headerView.addView(inflated);
	}

	public final RefreshHeader getHeaderView() {
		return headerView;
	}

	@Override
	protected void layoutChildren() {
		try {
			// An IllegalStateException from the list's layout pass is logged instead of
			// propagating.
			super.layoutChildren();
		} catch (IllegalStateException e) {
			DebugLog.e();
		}
	}

	/**
	 * 设置刷新监听器
	 * 
	 * @param listener
	 */
	public final void setRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	public final void stopRefresh() {

		// Skipped while refreshing; otherwise scrolls to the top, lets the header finish, then
		// startRefresh either starts a new refresh if the header is ready or collapses it.
		if (state != 3) {
			setSelectionFromTop(0, 0);
			headerView.finishRefresh();
			startRefresh();
		}

	}

	public final void setPullListener(PullListener pullListener) {
		// Held by the header; this class never calls the pull callbacks itself.
		headerView.pullListener = pullListener;
	}

	private void init() {
		Context context = getContext();
		headerView = new RefreshHeader(context, this);
		// No data and not selectable, so the header sits above item 0 and cannot be clicked.
		addHeaderView(headerView, null, false);
		state = 0;
		final ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
	}

	private void startRefresh() {
		if (headerView.isReady()) {
			if (refreshListener != null) {
				refreshListener.onRefreshPrepare();
			}
			headerView.refresh(new Runnable() {

				@Override
				public void run() {
					final long time = System.currentTimeMillis();
					if (refreshListener != null) {
						refreshListener.onRefreshStart();
					}
					// Pads the work to at least 500 ms: if onRefreshStart returns after 200 ms,
					// the thread sleeps the other 300 ms before the collapse.
					long deltaTime = 500 - (System.currentTimeMillis() - time);
					if (deltaTime > 0) {
						try {
							Thread.sleep(deltaTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Posted to this view so the collapse and onRefreshComplete run on the UI
					// thread.
					post(new Runnable() {

						@Override
						public void run() {
							headerView.setHeaderHeight(0);
							if (refreshListener != null) {
								refreshListener.onRefreshComplete();
							}
						}
					});

				}
			});
			// From here every touch bypasses the pull logic until setState changes the state.
			state = 3;
		} else {
			headerView.setHeaderHeight(0);
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (state == 3) {
			if (super.dispatchTouchEvent(ev)) {
				handled = true;
			}
		} else {
			int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A new gesture tracks the first pointer; isAtTop moves state to 1 if the list is
				// at its top.
				pointerId = MotionEventCompat.getPointerId(ev, 0);
				lastY = ev.getY();
				isAtTop();
				break;
			// A second finger takes over, measuring from where it touched.
			case MotionEvent.ACTION_POINTER_DOWN: {
				final int index = MotionEventCompat.getActionIndex(ev);
				final float y = MotionEventCompat.getY(ev, index);
				lastY = y;
				pointerId = MotionEventCompat.getPointerId(ev, index);
				break;
			}
			case MotionEvent.ACTION_MOVE:

				if (pointerId != -1) {
					if (state == 0) {
						isAtTop();
					}
					if (state == 1) {
						float y = MotionEventCompat.getY(
								ev,
								MotionEventCompat.findPointerIndex(ev,
										pointerId));
						int moveY = (int) (y - lastY);

						// Tests the downward distance since lastY against touchSlop; lastY only
						// advances once a pull starts.
						if (moveY > 0 && !(Math.abs(moveY) < touchSlop)) {
							lastY = y;
							state = 2;
							// The list gets this event as a cancel so it drops its own scroll or
							// press; lastY was just set to y, so the block below adds 0 px and
							// returns.
							ev.setAction(MotionEvent.ACTION_CANCEL);
							super.dispatchTouchEvent(ev);
						} else {
							// Upward or shorter-than-slop moves fall back to idle, so the next
							// move checks the top again.
							state = 0;
						}
					}
					if (state == 2) {
						float y = MotionEventCompat.getY(
								ev,
								MotionEventCompat.findPointerIndex(ev,
										pointerId));
						int moveY = (int) (y - lastY);
						lastY = y;
						int height = headerView.getHeight();
						// Integer math: a 90 px move adds 50 px, a 1 px move adds nothing, and
						// upward moves shrink the header.
						height += moveY * 5 / 9;
						headerView.updateHeight(height);
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pointerId = -1;
				// Only a release while pulling starts a refresh; a tap at the top does not.
				if (state == 2) {
					startRefresh();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				final int pointerIndex = MotionEventCompat.getActionIndex(ev);
				final int pointerId = MotionEventCompat.getPointerId(ev,
						pointerIndex);
				if (pointerId == this.pointerId) {
					// When the tracked finger lifts, tracking moves to index 1 if it was index 0,
					// otherwise to index 0.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					lastY = MotionEventCompat.getY(ev, newPointerIndex);
					this.pointerId = MotionEventCompat.getPointerId(ev,
							newPointerIndex);
				}
				break;
			}
			if (super.dispatchTouchEvent(ev)) {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Lets other classes in this package set the state codes listed at the field.
	 */
	final void setState(int state) {
		this.state = state;
	}

	private boolean isAtTop() {
		boolean atTop = false;
		// An empty list counts as at top but leaves state unchanged; otherwise state becomes 1
		// only when position 0 is first and its top is flush with the list's edge.
		if (getChildCount() == 0) {
			atTop = true;
		} else {
			int firstVisiblePosition = getFirstVisiblePosition();
			View firstVisibleChild = getChildAt(0);
			atTop = firstVisibleChild.getTop() == 0
					&& firstVisiblePosition == 0;
			if (atTop) {
				state = 1;
			}
		}
		return atTop;
	}

	public interface RefreshListener {
		void onRefreshStart();

		void onRefreshComplete();

		void onRefreshPrepare();
	}

	public interface PullListener {
		void onPullStart(View header);

		void onPullMove(View header, boolean overReady);

		void onPullEnd(View header);
	}
}
