/*
 * Extends a ListView with pull-down refresh at the top and pull-up loading at the bottom, both
 * driven from dispatchTouchEvent. The method tracks one active pointer and the int state: checkTop
 * or checkBottom marks the list as resting at an edge, a later move in the matching direction
 * switches to a pull that resizes headerView or footerView, and release starts the refresh. Each
 * refresh calls the listener or callback, pads the work to minRefreshTime, then posts back to
 * restore the header or footer and report completion. While state is 3, every touch event goes
 * straight to ListView.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.quararex.youni.R;

/**
 * 支持下拉刷新和上拉加载更多的ListView
 */
public abstract class RefreshableListView extends ListView {
	/**
	 * Header (pull-down) listener: startRefresh calls onRefreshPrepare, calls onRefresh inside the
	 * task handed to headerView.startRefreshing, and posts onRefreshComplete to the view's queue.
	 */
	public interface RefreshListener {
		/** 执行刷新前回调函数 */
		void onRefreshPrepare();

		/** 执行刷新操作的回调函数 */
		void onRefresh();

		/** 刷新完成后的回调函数 */
		void onRefreshComplete();
	}

	/**
	 * Gets the same three calls for the footer (pull-up) path in dispatchTouchEvent; it is set
	 * separately through setRefreshCallback, so the top and bottom can run different work.
	 */
	public interface RefreshCallback extends RefreshListener {
	}

	/**
	 * This class only stores the callback on headerView or footerView through the setters below.
	 */
	public interface HeaderCallback {
		void addContent(final View v);

		void setContent(final View v, final boolean loading);

		void removeContent(final View v);

		void checkBottom();
	}

	public interface FooterCallback extends HeaderCallback {
	}

	public final void setHeaderCallback(final HeaderCallback cb) {
		// headerView is created in the constructor, so this may be called at any time after
		// construction.
		headerView.callback = cb;
	}

	public final void setFooterCallback(final FooterCallback cb) {
		footerView.callback = cb;
	}

	/** 将布局设为头部 */
	public final void addHeader(final int res) {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// The header view is passed only for layout params (attachToRoot false); the inflated view
		// is then added explicitly.
		final View header = inflater.inflate(R.layout.wine_pull_to_refresh, headerView, false);
		headerView.addView(header);
	}

	/** 将布局设为底部 */
	public final void addFooter(final int footer) {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final View f = inflater.inflate(R.layout.pull_to_refresh_bottom, footerView,
				false);
		// Going through attachFooter registers footerView with the list and sets footerAdded.
		attachFooter(f);
	}

	public final void attachFooter(final View view) {
		// checkBottom requires this flag, so a bottom pull is never detected until a footer has
		// been attached.
		footerAdded = true;
		footerView.addView(view);
		// Unlike the header, which initView adds at once, footerView joins the list only here, as
		// a non-selectable footer.
		addFooterView(footerView, null, false);
	}

	/**
	 * The refreshable header view.
	 */
	protected RefreshHeader headerView;

	/**
	 * The refreshable footer view.
	 */
	protected RefreshFooter footerView;

	/** 设定Header内容 */
	public final void setHeaderView(final View v) {
		// Clearing first keeps one content child from this method, so repeated calls replace the
		// view rather than stack it.
		if (headerView.getChildCount() != 0) {
			headerView.removeAllViews();
		}
		headerView.addView(v);
	}

	/**
	 * Handler that will receive notifications when pull-to-refresh actions
	 * occur.
	 */
	private RefreshListener refreshListener;

	/**
	 * Minimum length in ms of each refresh cycle, on both the header and footer paths;
	 * disableMinRefreshTime sets it to 0.
	 */
	protected int minRefreshTime = 500;

	private boolean footerAdded = false;

	/**
	 * Stores the current scroll state of the list: 0 idle, 1 at the top, 2
	 * pulling the header, 3 refreshing, 4 at the bottom, 5 pulling the footer.
	 */
	private int state;

	/**
	 * Y of the tracked pointer at the last handled event; each move computes dy against it and
	 * then overwrites it.
	 */
	private float lastMotionY;

	private int touchSlop;

	/**
	 * -1 after up or cancel, which makes ACTION_MOVE skip all pull handling until the next down.
	 */
	private int activePointerId;

	/**
	 * When false, checkTop never enters state 1, so no header pull can start.
	 */
	boolean topRefreshEnabled = true;

	/**
	 * When false, checkBottom never enters state 4, so no footer pull can start.
	 */
	boolean bottomRefreshEnabled = true;

	public void setRefreshListener(final RefreshListener rl) {
		refreshListener = rl;
	}

	RefreshCallback refreshCallback;

	public void setRefreshCallback(final RefreshCallback rc) {
		refreshCallback = rc;
	}

	/** Main constructor, basically just runs a super class constructor */
	public RefreshableListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Only these two constructors exist, so the view is always built with an AttributeSet, as
		// when inflated from XML.
		initView();
	}

	/** Main constructor, basically just runs a super class constructor */
	public RefreshableListView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Helper method that just performs all of the initialization necessary for
	 * the view.
	 */
	private void initView() {
		final Context context = getContext();

		headerView = new RefreshHeader(context, this);
		// The header is added at once as a non-selectable list header, so it is adapter position
		// 0, which is what checkTop tests.
		addHeaderView(headerView, null, false);

		// Created here but added to the list only by attachFooter.
		footerView = new RefreshFooter(getContext(), this);

		state = 0;

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		setHeaderDividersEnabled(false);
	}

	protected void startRefresh() {
		// Called on release from a header pull and by completeRefresh. If the header cannot
		// refresh, it just collapses back through restore(0).
		if (headerView.canRefresh()) {
			if (refreshListener != null) {
				refreshListener.onRefreshPrepare();
			}

			headerView.startRefreshing(new Runnable() {
				@Override
				public void run() {
					// The refresh task pads the work to at least minRefreshTime so the header
					// animation stays visible, e.g. a 120 ms onRefresh sleeps another 380 ms with
					// the default of 500.
					final long startTime = System.currentTimeMillis();

					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
					final long loadTime = System.currentTimeMillis() - startTime;
					final long waitTime = minRefreshTime - loadTime;
					if (waitTime > 0) {
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// View.post moves the header restore and onRefreshComplete onto the UI thread,
					// whatever thread ran the task.
					post(new Runnable() {
						@Override
						public void run() {
							headerView.restore(0);
							if (refreshListener != null)
								refreshListener.onRefreshComplete();
						}
					});
				}
			});
			// Set after startRefreshing returns; from then on, dispatchTouchEvent passes every
			// event unchanged to ListView.
			state = 3;
		} else {
			headerView.restore(0);
		}
	}

	public final void completeRefresh() {
		// A refresh started from code scrolls to the top, expands the header and refreshes. It is
		// skipped while state is 3, so a running refresh is not started twice.
		if (state != 3) {
			setSelectionFromTop(0, 0);
			headerView.expand();
			startRefresh();
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// True only when a pull consumed the move; otherwise the event continues to ListView at
		// the end.
		boolean handled = false;
		if (state == 3) {
			handled = super.dispatchTouchEvent(ev);
			return handled;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = MotionEventCompat.getPointerId(ev, 0);
			lastMotionY = ev.getY();
			// checkBottom runs after checkTop, so when both edges hold (content shorter than the
			// list), state ends as 4.
			checkTop();
			checkBottom();
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			final int actionIndex = MotionEventCompat.getActionIndex(ev);
			// A new finger becomes the tracked one and its Y becomes the baseline, so the jump
			// between fingers is not counted as a pull.
			lastMotionY = MotionEventCompat.getY(ev, actionIndex);
			activePointerId = MotionEventCompat.getPointerId(ev, actionIndex);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			final int actionIndex = MotionEventCompat.getActionIndex(ev);
			if (MotionEventCompat.getPointerId(ev, actionIndex) == activePointerId) {
				// When the tracked finger lifts, tracking moves to the other pointer: index 1 if
				// the lifted one was index 0, otherwise index 0.
				final int index = actionIndex == 0 ? 1 : 0;
				lastMotionY = MotionEventCompat.getY(ev, index);
				activePointerId = MotionEventCompat.getPointerId(ev, index);
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = -1;
			// Release from state 2 starts the header refresh; release from state 5 runs the footer
			// load below.
			if (state == 2) {
				startRefresh();
			} else if (state == 5) {
				if (footerView.canRefresh()) {
					if (refreshCallback != null) {
						refreshCallback.onRefreshPrepare();
					}

					// The count is captured before loading. If it is still the same at completion,
					// restore(0) runs; if it grew (20 to 30, for example), restoreWithNewItems(0)
					// runs.
					final int count = getAdapter().getCount();
					// Set before the task starts, so further touches bypass pull handling during
					// the load.
					state = 3;

					footerView.startRefreshing(new Runnable() {
						@Override
						public void run() {
							final long startTime = System.currentTimeMillis();

							if (refreshCallback != null) {
								refreshCallback.onRefresh();
							}
							final long loadTime = System.currentTimeMillis() - startTime;
							// Like the header path, the footer wait uses minRefreshTime, so
							// disableMinRefreshTime removes the delay here too.
							final long waitTime = minRefreshTime - loadTime;
							if (waitTime > 0) {
								try {
									Thread.sleep(waitTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							post(new Runnable() {
								@Override
								public void run() {
									if (refreshCallback != null)
										refreshCallback.onRefreshComplete();
									if (getAdapter().getCount() == count) {
										footerView.restore(0);
									} else {
										footerView.restoreWithNewItems(0);
									}
								}
							});
						}
					});

				} else {
					footerView.restore(0);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (activePointerId != -1) {
				// A gesture that began mid-list is rechecked on each move, so it can turn into a
				// pull once the list reaches an edge.
				if (state == 0) {
					// 开始滑动啦
					checkTop();
					checkBottom();
				}

				if (state == 1) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(
							ev, activePointerId);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final int dy = (int) (y - lastMotionY);
					lastMotionY = y;

					// Only a downward move (dy > 0) turns state 1 into a header pull; otherwise
					// state falls back to 0 and the next move rechecks.
					if (dy > 0 && !(Math.abs(y) < touchSlop)) {
						state = 2;
						// ListView receives ACTION_CANCEL to end its own scroll or press handling;
						// the action is then put back to ACTION_MOVE for the pull code below.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);

						ev.setLocation(x, y);
						onTouchEvent(ev);
						ev.setAction(MotionEvent.ACTION_MOVE);
						// Make them believe that they have moved.
					} else {
						state = 0;
					}

				} else if (state == 4) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(
							ev, activePointerId);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final int dy = (int) (y - lastMotionY);
					lastMotionY = y;

					// This mirrors the header case: only an upward move (dy < 0) turns state 4
					// into a footer pull.
					if (dy < 0 && !(Math.abs(y) < touchSlop)) {
						state = 5;
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);

						ev.setLocation(x, y);
						onTouchEvent(ev);
						ev.setAction(MotionEvent.ACTION_MOVE);
						// Make them believe that they have moved.
					} else {
						state = 0;
					}
				}

				if (state == 2) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(
							ev, activePointerId);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final int dy = (int) (y - lastMotionY);
					lastMotionY = y;

					// The header grows by 5/9 of the finger travel, in integer math. With a height
					// of 90 and an 18 px move down, it becomes pullHeader(90 + 10) = 100.
					pullHeader(headerView.getHeight() + dy * 5 / 9);
					handled = true;
				} else if (state == 5) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(
							ev, activePointerId);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final int dy = (int) (y - lastMotionY);
					lastMotionY = y;

					// dy is negative when moving up, so subtracting grows the footer: a 27 px
					// upward move adds 15.
					pullFooter(footerView.getHeight() - dy * 5 / 9);
					handled = true;
				}
			}
			break;
		}
		if (!handled) {
			handled = super.dispatchTouchEvent(ev);
		}
		return handled;
	}

	/**
	 * Lets subclasses read and drive the state codes directly.
	 */
	protected final void setState(final int state) {
		this.state = state;
	}

	protected final int getState() {
		return state;
	}

	protected void pullHeader(final int height) {
		// Overridable hook for header growth during a pull.
		headerView.setVisibleHeight(height);
	}

	protected void pullFooter(int height) {
		footerView.setVisibleHeight(height);
	}

	/** 检查是否可以上拉加载，即是否列表在最下一项 */
	private boolean checkBottom() {
		// Sets state 4 and returns true only when bottom refresh is enabled, a footer was
		// attached, the last child's height is not positive, the last visible position is the
		// adapter's final one, and that child's bottom is within 2 px of the list height (800
		// tall: bottom ≥ 798). Otherwise state is left unchanged.
		boolean isCheckBottom = false;
		if (bottomRefreshEnabled) {
			if (getChildCount() == 0) {
			} else if (footerAdded
					&& getChildAt(getChildCount() - 1).getHeight() <= 0) {
				if (getLastVisiblePosition() == getAdapter().getCount() - 1
						&& (getChildAt(getChildCount() - 1).getBottom() >= (getBottom()
								- getTop() - 2))) {
					isCheckBottom = true;
				}
				if (isCheckBottom) {
					state = 4;
				}
			}
		}

		return isCheckBottom;
	}

	/** 检查是否可以下拉刷新，即是否列表在最上一项 */
	private boolean checkTop() {
		// With no children this returns true without touching state. Otherwise it sets state 1
		// only when position 0 is first visible and its top is exactly 0.
		boolean checkTop = false;
		if (topRefreshEnabled) {
			if (getChildCount() == 0) {
				checkTop = true;
			} else {
				final int firstVisiblePosition = getFirstVisiblePosition();
				checkTop = (getChildAt(0).getTop() == 0 && firstVisiblePosition == 0);
				if (checkTop) {
					state = 1;
				}
			}
		}
		return checkTop;
	}

	public final void disableTopRefresh() {
		// Has the same effect as setTopRefreshEnabled(false).
		topRefreshEnabled = false;
	}

	/**
	 * Enables or disables top refresh according to the argument.
	 */
	public final void setTopRefreshEnabled(final boolean enabled) {
		topRefreshEnabled = enabled;
	}

	/**
	 * Enables or disables bottom refresh according to the argument.
	 */
	public final void setBottomRefreshEnabled(final boolean enabled) {
		bottomRefreshEnabled = enabled;
	}

	public final void disableMinRefreshTime() {
		minRefreshTime = 0;
	}

}
