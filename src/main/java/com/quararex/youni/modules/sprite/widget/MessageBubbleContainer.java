/*
 * Hosts one inflated bubble that the user drags by scrolling this container, not by moving the
 * child. onInterceptTouchEvent records a down, checks whether it falls inside the bubble, and once
 * movement passes the touch slop classifies the gesture as horizontal or vertical. onTouchEvent
 * then scrolls the container, tells the zone listeners when the bubble enters or leaves a zone,
 * and toggles translucency. On release it either animates to a drop position and runs the matching
 * settle runnable, or settles back to the origin. onMeasure computes the offsets and thresholds
 * that layout and the touch code read. Tapping outside the bubble twice within two seconds
 * finishes the hosting Activity.
 */
package com.quararex.youni.modules.sprite.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.stats.EventLogger;

public class MessageBubbleContainer extends ViewGroup {

	private TextView contentText;

	/**
	 * Origin of the gesture, used only for the touch-slop test; downX/downY are instead moved
	 * forward on each move event to give per-event deltas.
	 */
	private float startX;
	private float startY;

	private float downX;
	private float downY;
	/**
	 * -1 until the first down; the pointer whose coordinates drive scrolling and velocity.
	 */
	private int activePointerId;

	/**
	 * Obtained lazily on the first event onTouchEvent handles, then cleared and reused for later
	 * gestures.
	 */
	private VelocityTracker velocityTracker;

	private HorizontalListener horizontalListener;

	private VerticalListener verticalListener;

	private BottomListener bottomListener;

	private DragListener dragListener;

	private TouchListener touchListener;

	private Scroller scroller;

	private int maxFlingVelocity;

	private int horizontalThreshold; // 横向滑动阈值

	/**
	 * Set in onMeasure so that the bubble's bottom sits 140dp above the container's bottom.
	 */
	private int contentTopOffset; // 气泡的顶部偏移量
	
	/**
	 * Left inset of the bubble; both paddings are subtracted from the container width to get the
	 * bubble width.
	 */
	private int horizontalPadding;
	private int rightPadding;

	/**
	 * Bubble bounds in unscrolled container coordinates, refreshed on every layout; ACTION_DOWN
	 * adds the scroll offset before testing against it.
	 */
	private final Rect hitRect;

	/**
	 * Distance from the bubble top to the container bottom; it scales animation durations and sets
	 * the vertical drop destinations.
	 */
	private int slideRange;
	private TranslucentRelativeLayout bubbleLayout;

	private final int touchSlop;

	/**
	 * Bubble-bottom boundary of the downward read zone; expandOffset is the matching bubble-top
	 * boundary of the upward reply zone. Both are set by setCollapseOffset.
	 */
	private int collapseOffset;

	private int expandOffset;

	/**
	 * Bubble top seen by the last setCollapseOffset call, so the two offsets are recomputed only
	 * after the layout moves.
	 */
	private int lastTop;

	/**
	 * The bubble may be dragged this far past a zone boundary before further movement in that
	 * direction stops.
	 */
	private int extraScrollMargin; // 额外滑动区域
	/**
	 * flingScale is 2000dp per second in pixels; animateScrollTo divides the fling speed by it and
	 * scales the extra time by flingFactor.
	 */
	private float flingFactor;
	private float flingScale;

	/**
	 * Time of the last tap outside the bubble, used for tap-twice-to-quit.
	 */
	private long lastBackPressTime;

	private boolean touchEnabled = true;
	private final int tapTimeout;

	private final Handler handler;

	/**
	 * Guards onBubbleReset so it fires once per gesture, from either the long-press check or the
	 * first drag move.
	 */
	private boolean isDragging;

	/**
	 * Inflates the bubble with attachToRoot false and adds it itself, so the bubble is child 0;
	 * onMeasure, onLayout and setContentClickListener all read that index.
	 */
	public MessageBubbleContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		final ViewConfiguration conf = ViewConfiguration.get(context);
		tapTimeout = ViewConfiguration.getTapTimeout();
		touchSlop = conf.getScaledTouchSlop();
		handler = new Handler();
		dragState = DragState.NORMAL;
		hitRect = new Rect();
		activePointerId = -1;

		scroller = new Scroller(context, new DecelerateInterpolator());
		maxFlingVelocity = conf.getScaledMaximumFlingVelocity();

		extraScrollMargin = DisplayUtils.dipToPx(context, 40f);

		final float densityScale = getContext().getResources().getDisplayMetrics().density;

		// For example, at density 2 this gives (int)(133 + 0.5) = 133 px.
		horizontalPadding = (int) (densityScale * 66.5 + 0.5);
		rightPadding = (int) (66 * densityScale + 0.5f);

		flingScale = 2000 * densityScale;
		flingFactor = 0.4f;

		View child = LayoutInflater.from(getContext()).inflate(R.layout.layout_bubble_sms, this, false);
		addView(child);

		bubbleLayout = (TranslucentRelativeLayout) child;
		contentText = (TextView) bubbleLayout.findViewById(R.id.text_content);
	}

	/**
	 * 按水平内边距和测量得到的顶部偏移摆放气泡
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final View child = getChildAt(0);
		final int top = contentTopOffset;
		final int left = horizontalPadding;
		child.layout(left + l, top + t, l + left + child.getMeasuredWidth(), t + top + child.getMeasuredHeight());
		// The hit rect is refreshed here so touch tests follow the bubble's current layout
		// position.
		child.getHitRect(hitRect);
	}

	private DragState dragState;

	/**
	 * Posted a tap timeout after a down inside the bubble. Any move past the slop removes it. If
	 * it does run, the state becomes UNDEFINE, which makes interception steal the gesture from the
	 * child, and onBubbleReset fires unless a drag already fired it.
	 */
	private Runnable longPressCheck = new Runnable() {
		@Override
		public final void run() {
			dragState = DragState.UNDEFINE;
			if (MessageBubbleContainer.this.dragListener != null && isDragging == false) {
				MessageBubbleContainer.this.dragListener.onBubbleReset();
				isDragging = true;
			}
		}
	};

	/**
	 * 决定子类是否应该能够获取到touch事件，只有点击了子类才需要获取到事件
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// In consume mode every event is intercepted, so children never see touches.
		if (consumeTouch == true) {
			return true;
		} else {
			if (!touchEnabled) {
				return false;
			}
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			// A down outside the bubble set INVALID, so the moves that follow are taken from
			// children.
			if (dragState == DragState.INVALID && action == MotionEvent.ACTION_MOVE) {
				return true;
			}
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				downX = ev.getX();
				downY = ev.getY();
				startX = downX;
				startY = downY;

				if (hitRect.contains((int) downX + getScrollX(), (int) downY + getScrollY())) {
					dragState = DragState.NORMAL;
				} else {
					dragState = DragState.INVALID;
					// No long-press check is posted for a touch outside the bubble.
					break;
				}
				handler.postDelayed(longPressCheck, tapTimeout);
				activePointerId = MotionEventCompat.getPointerId(ev, 0);
				break;
			}
			case MotionEvent.ACTION_MOVE: {

				final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
				int dx = (int) Math.abs(MotionEventCompat.getX(ev, activePointerIndex) - downX);
				int dy = (int) Math.abs(MotionEventCompat.getY(ev, activePointerIndex) - downY);

				// Classified once per gesture from the total offset since the down. For example,
				// with a slop of 8, a move of 20 right and 5 down gives HORIZONTAL.
				if (dragState != DragState.VERTICAL && dragState != DragState.HORIZONTAL
						&& (Math.abs(MotionEventCompat.getX(ev, activePointerIndex) - startX) > touchSlop
								|| Math.abs(MotionEventCompat.getY(ev, activePointerIndex) - startY) > touchSlop)) {
					handler.removeCallbacks(longPressCheck);
					if (dx > dy) {
						dragState = DragState.HORIZONTAL;
					} else {
						dragState = DragState.VERTICAL;
					}
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				handlePointerUp(ev);
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				dragState = DragState.NORMAL;
				handler.removeCallbacks(longPressCheck);
				break;
			}
			}
			// Only NORMAL lets events reach the child, so a plain tap on the bubble triggers its
			// click listener; every other state routes the gesture to onTouchEvent.
			if (dragState == DragState.NORMAL) {
				return false;
			}
			return true;
		}
	}

	/**
	 * When the tracked pointer lifts, tracking switches to the other of the first two pointers and
	 * the down point is rebased, so the next move delta doesn't jump.
	 */
	private void handlePointerUp(MotionEvent ev) {
		final int pointerIndex = MotionEventCompat.getActionIndex(ev);
		final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		if (pointerId == activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			downX = MotionEventCompat.getX(ev, newPointerIndex);
			downY = MotionEventCompat.getY(ev, newPointerIndex);
			activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
		}
	}

	public final void setTouchListener(final TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {

		// 拦截触摸时只在按下和抬起/取消时执行对应的回调
		if (consumeTouch) {
			// Compares the unmasked action, so only plain down, up and cancel match. Each action
			// is cleared after it runs, so it runs at most once.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (onDownAction != null) {
					onDownAction.run();
					onDownAction = null;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (onUpAction != null) {
					onUpAction.run();
					onUpAction = null;
				}
				break;
			}
		} else {

			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(ev);
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;

			// The later terms add nothing, so this skips only a move while INVALID; a drag that
			// starts outside the bubble never scrolls.
			if (dragState != DragState.INVALID || action != MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {

				// An up after a down outside the bubble: the first tap shows a toast, and a second
				// tap within 2000 ms finishes the Activity. The time is stored in both cases.
				if (dragState == DragState.INVALID && action == MotionEvent.ACTION_UP) {
					final long curTime = System.currentTimeMillis();
					if (curTime - lastBackPressTime < 2000) {
						EventLogger.onEvent(getContext(), "popup_youni_quit_with_click", null);
						((Activity) getContext()).finish();
					} else {
						Toast.makeText(getContext(), R.string.click_again_to_quit, Toast.LENGTH_SHORT).show();
					}
					lastBackPressTime = curTime;
				}

				if (touchListener != null) {
					touchListener.onTouch();
				}
				switch (action) {
				// Reached when no child took the down; resets tracking for the new gesture.
				case MotionEvent.ACTION_DOWN:
					downX = ev.getX();
					downY = ev.getY();
					startX = downX;
					startY = downY;
					activePointerId = MotionEventCompat.getPointerId(ev, 0);
					isDragging = false;
					break;

				case MotionEvent.ACTION_MOVE: {

					final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);

					// Delta since the previous event, because downX/downY are advanced right
					// after. The classification below still uses the total offset from the start
					// point.
					int dx = (int) (MotionEventCompat.getX(ev, activePointerIndex) - downX);
					int dy = (int) (MotionEventCompat.getY(ev, activePointerIndex) - downY);

					downX = MotionEventCompat.getX(ev, activePointerIndex);
					downY = MotionEventCompat.getY(ev, activePointerIndex);

					if (dragState != DragState.VERTICAL && dragState != DragState.HORIZONTAL
							&& (Math.abs(MotionEventCompat.getX(ev, activePointerIndex) - startX) > touchSlop
									|| Math.abs(MotionEventCompat.getY(ev, activePointerIndex) - startY) > touchSlop)) {
						handler.removeCallbacks(longPressCheck);
						if (Math.abs(dx) > Math.abs(dy)) {
							dragState = DragState.HORIZONTAL;
						} else {
							dragState = DragState.VERTICAL;
						}
					}

					if (dragState == DragState.HORIZONTAL) {
						// Keeps scrollX at or below zero, so the bubble can only sit at or right
						// of its origin. For example, scrollX -10 and a 30 px move left gives dx =
						// -10, and scrollBy(10) lands exactly at 0.
						if (getScrollX() - dx > 0) {
							dx = getScrollX(); // 不允许滚过原位
						}

						// A move right is accepted only while the centre is within threshold plus
						// margin; a move left is always accepted.
						if (getBubbleCenterX() <= horizontalThreshold + extraScrollMargin || dx < 0) {
							scrollBy(-dx, 0);
						}
					} else if (dragState == DragState.VERTICAL) {
						// Negative scrollY means the bubble is below its origin (read side) and
						// positive means above it (reply side); each side stops extending past its
						// boundary plus the margin, and at 0 either direction is allowed.
						int scrollY = getScrollY();
						if (scrollY < 0) {
							if (getBubbleBottom() <= collapseOffset + extraScrollMargin || dy < 0) {
								scrollBy(0, -dy);
							}
						} else if (scrollY > 0) {
							if (getBubbleTop() >= expandOffset - extraScrollMargin || dy > 0) {
								scrollBy(0, -dy);
							}
						} else {
							scrollBy(0, -dy);
						}
					}

					if ((dragState == DragState.HORIZONTAL || dragState == DragState.VERTICAL) && dragListener != null && isDragging == false) {
						dragListener.onBubbleReset();
						isDragging = true;
					}

					if (dragState == DragState.VERTICAL) {
						final int bubbleBottom = getBubbleBottom();

						// A bottom exactly at collapseOffset sends no callback and leaves the
						// translucency unchanged.
						if (getScrollY() < 0) {
							if (bubbleBottom > collapseOffset) {
								if (verticalListener != null) {
									verticalListener.onEnterRead();
								}
								bubbleLayout.setTranslucent(true);
							} else if (bubbleBottom < collapseOffset) {
								if (verticalListener != null) {
									verticalListener.onLeaveRead();
								}
								bubbleLayout.setTranslucent(false);
							}
						} else {

							if (getBubbleTop() < expandOffset) {
								if (bottomListener != null) {
									bottomListener.onEnterReply();
								}
								bubbleLayout.setTranslucent(true);

							} else {
								if (bottomListener != null) {
									bottomListener.onLeaveReply();
								}
								bubbleLayout.setTranslucent(false);
							}

						}
					} else if (dragState == DragState.HORIZONTAL) {
						// For example, with a 900 px bubble the threshold is 600, the centre
						// starts at 450, and a drag of 151 px right enters the trash zone.
						if (getBubbleCenterX() > horizontalThreshold) {
							if (horizontalListener != null) {
								horizontalListener.onEnterTrash();
							}
							bubbleLayout.setTranslucent(true);
						} else {
							if (horizontalListener != null) {
								horizontalListener.onLeaveTrash();
							}
							bubbleLayout.setTranslucent(false);
						}
					}

					break;
				}

				// The newly pressed pointer takes over tracking.
				case MotionEvent.ACTION_POINTER_DOWN: {
					final int pointerIndex = MotionEventCompat.getActionIndex(ev);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float y = MotionEventCompat.getY(ev, pointerIndex);

					// Remember where the motion event started
					downX = x;
					downY = y;
					activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
					break;
				}

				case MotionEvent.ACTION_POINTER_UP: {
					handlePointerUp(ev);
					break;
				}

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {


					isDragging = false;
					handler.removeCallbacks(longPressCheck);
					final VelocityTracker tracker = velocityTracker;
					// Velocity in pixels per second, capped at the system maximum fling speed.
					tracker.computeCurrentVelocity(1000, maxFlingVelocity);

					if (dragState == DragState.VERTICAL) {
						if (getScrollY() < 0) {
							final int boundary = getBubbleBottom();
							final int velocity = (int) VelocityTrackerCompat.getYVelocity(tracker, activePointerId);
							// A downward fling faster than 800 px/s, or a bottom past
							// collapseOffset, slides the bubble a full slideRange down, and
							// verticalSettle runs when the animation ends.
							if (velocity > 800 || boundary > collapseOffset) {
								animateScrollTo(0, -slideRange, velocity, verticalSettle);
								invalidate();
							} else {
								settle(velocity);
							}
						} else {
							final int boundary = getBubbleTop();
							final int velocity = (int) VelocityTrackerCompat.getYVelocity(tracker, activePointerId);
							if (velocity < -800 || boundary < expandOffset) {
								// The reply side stops at three fifths of slideRange above the
								// origin.
								animateScrollTo(0, slideRange * 3 / 5, velocity, bottomSettle);
								invalidate();
							} else {
								settle(velocity);
							}
						}
					} else if (dragState == DragState.HORIZONTAL) {
						final int boundary = getBubbleCenterX();
						final int velocity = (int) VelocityTrackerCompat.getXVelocity(tracker, activePointerId);
						if (velocity > 800 || boundary > horizontalThreshold) {
							// Unlike the other drops, horizontalSettle runs at once rather than
							// after the animation. For example, width 1080, left 133 and scrollX
							// -300 give a destination of -1247, putting the bubble's left edge at
							// 1380, beyond the right edge.
							animateScrollTo(-(getMeasuredWidth() - bubbleLayout.getLeft() - getScrollX()), 0, velocity, null);
							horizontalSettle.run();
							invalidate();
						} else {
							settle(velocity);
						}
					} else {
						// A release without a drag, such as after a long press, reports release
						// without animating.
						if (dragListener != null) {
							dragListener.onBubbleReleased();
							isDragging = false;
						}
					}

					// The tracker is cleared for reuse, not recycled.
					tracker.clear();
					dragState = DragState.NORMAL;
					break;
				}
				}
			}
		}
		return true;

	}

	/**
	 * Each settle runnable calls the enter callback before the drop callback, so a fling that
	 * never crossed the boundary still reports the zone as entered.
	 */
	private Runnable horizontalSettle = new Runnable() {
		@Override
		public final void run() {
			if (horizontalListener != null) {
				horizontalListener.onEnterTrash();
				horizontalListener.onDropToTrash();
			}
		}
	};

	private Runnable verticalSettle = new Runnable() {
		@Override
		public final void run() {
			if (verticalListener != null) {
				verticalListener.onEnterRead();
				verticalListener.onDropToRead();
			}

		}
	};

	private Runnable bottomSettle = new Runnable() {
		@Override
		public final void run() {
			if (bottomListener != null) {
				bottomListener.onEnterReply();
				bottomListener.onDropToReply();
			}
		}
	};

	public final void setHorizontalListener(final HorizontalListener horizontalListener) {
		this.horizontalListener = horizontalListener;
	}

	public final void setVerticalListener(final VerticalListener verticalListener) {
		this.verticalListener = verticalListener;
	}

	public final void setBottomListener(final BottomListener bottomListener) {
		this.bottomListener = bottomListener;
	}

	public final void setDragListener(final DragListener dragListener) {
		this.dragListener = dragListener;
	}

	/**
	 * These positions subtract the scroll offset to give where the bubble appears on screen.
	 */
	public final int getBubbleTop() {
		return -getScrollY() + bubbleLayout.getTop();
	}

	public final int getBubbleBottom() {
		return -getScrollY() + bubbleLayout.getBottom();
	}

	public final int getBubbleRight() {
		return bubbleLayout.getRight();
	}

	public final int getBubbleLeft() {
		return -getScrollX() + bubbleLayout.getLeft();
	}

	public final int getBubbleWidth() {
		return bubbleLayout.getWidth();
	}

	public final int getBubbleHeight() {
		return bubbleLayout.getHeight();
	}

	/**
	 * Half the bubble width minus scrollX; it ignores the bubble's left inset and grows as the
	 * bubble moves right.
	 */
	private int getBubbleCenterX() {
		return -getScrollX() + (bubbleLayout.getRight() - bubbleLayout.getLeft()) / 2;
	}

	@Override
	public void computeScroll() {
		if (!scroller.isFinished()) {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				invalidate();
			}
		}
	}

	/**
	 * Animates back to the origin, but reports release at once rather than when the animation
	 * ends.
	 */
	private void settle(final int finalVelocity) {
		animateScrollTo(0, 0, finalVelocity, null);
		invalidate();

		if (dragListener != null) {
			dragListener.onBubbleReleased();
			isDragging = false;
		}

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final View child = getChildAt(0);

		// For example, at density 2 on a 1080 px wide container the bubble is 1080 - 133 - 132 =
		// 815 px wide.
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding - rightPadding, MeasureSpec.EXACTLY);

		measureChild(child, childWidthSpec, heightMeasureSpec);
		// For example, height 1920, 140dp = 420 px at density 3, and a 300 px bubble give a top of
		// 1200 and a slideRange of 720.
		contentTopOffset = MeasureSpec.getSize(heightMeasureSpec) - DisplayUtils.dipToPx(getContext(), 140f) - child.getMeasuredHeight();
		slideRange = MeasureSpec.getSize(heightMeasureSpec) - contentTopOffset;
		horizontalThreshold = MeasureSpec.getSize(childWidthSpec) * 2 / 3;
	}

	/**
	 * Duration is 100 ms times distance over slideRange. A fling adds duration times flingFactor
	 * divided by velocity over flingScale, so slower flings last longer, and no velocity adds 150
	 * ms instead. The result is capped at 600 ms. For example, 720 of 720 px at 3000 px/s with
	 * flingScale 6000 gives 100/0.5*0.4 + 100 = 180 ms.
	 */
	private void animateScrollTo(final int destX, final int destY, final int initialVelocity, final Runnable endRunnable) {
		final int sx = getScrollX();
		final int sy = getScrollY();
		final int dx = destX - sx;
		final int dy = destY - sy;

		// Already at the destination, so the end runnable runs synchronously.
		if (dx == 0 && dy == 0) {
			if (endRunnable != null) {
				endRunnable.run();
			}
		} else {
			// Horizontal distances are also divided by the vertical slideRange.
			final int distance = dx != 0 ? dx : dy;
			final int range = slideRange;
			final int duration = (int) ((float) Math.abs(distance) / (float) range * 100);
			int delta = duration;
			int absVelocity = Math.abs(initialVelocity);
			if (absVelocity > 0) {
				final float velocityFactor = absVelocity / flingScale;
				delta = (int) (duration / velocityFactor * flingFactor + duration);
			} else {
				delta += 150;
			}
			delta = Math.min(delta, 600);
			scroller.startScroll(sx, sy, dx, dy, delta);
			invalidate();

			if (endRunnable != null) {
				// Posted for the computed duration, so it runs about when the scroll ends.
				handler.postDelayed(endRunnable, delta);
			}
		}
	}

	/**
	 * Mirrors the read boundary onto the reply side. For example, top 1200, bottom 1500 and
	 * collapse 1700 give a 200 px gap and an expandOffset of 1000, so either zone needs a 200 px
	 * move.
	 */
	public final void setCollapseOffset(final int offset) {
		if (lastTop != bubbleLayout.getTop()) {
			collapseOffset = offset;
			final int offset2 = collapseOffset - bubbleLayout.getBottom();
			expandOffset = bubbleLayout.getTop() - offset2;
			lastTop = bubbleLayout.getTop();
		}
	}

	/**
	 * The same mirroring, with the container's bottom edge as the boundary.
	 */
	public final int getBubbleOffset() {
		final int offset = getMeasuredHeight() - bubbleLayout.getBottom();
		return bubbleLayout.getTop() - offset;
	}

	/**
	 * Jumps to the origin without animation, makes the bubble opaque and replays its entry
	 * animation.
	 */
	public final void reset() {
		scrollTo(0, 0);
		bubbleLayout.setTranslucent(false);
		invalidate();
		playBubbleOutAnimation();
		isDragging = false;
	}

	public final void setContentClickListener(final OnClickListener onClickListener) {
		getChildAt(0).setOnClickListener(onClickListener);
	}

	public final void playBubbleOutAnimation() {
		final View bubble = bubbleLayout;
		// The 200 ms set in code replaces the resource's duration; setAnimation starts it on the
		// bubble's next draw.
		final Animation bubble_out = AnimationUtils.loadAnimation(getContext(), R.anim.bubble_out);
		bubble_out.setDuration(200);
		bubble.setAnimation(bubble_out);
		bubble.setVisibility(View.VISIBLE);
	}

	/**
	 * Callbacks for the downward read zone; BottomListener covers the upward reply zone and
	 * HorizontalListener the rightward trash zone.
	 */
	public static interface VerticalListener {
		public void onEnterRead();

		public void onLeaveRead();

		public void onDropToRead();
	}

	public static interface BottomListener {
		public void onEnterReply();

		public void onLeaveReply();

		public void onDropToReply();
	}

	public static interface HorizontalListener {
		public void onEnterTrash();

		public void onLeaveTrash();

		public void onDropToTrash();
	}

	public static interface DragListener {
		public void onBubbleReset();

		public void onBubbleReleased();
	}

	public static interface TouchListener {
		public void onTouch();
	}

	/**
	 * UNDEFINE marks a long press without movement, and INVALID marks a down outside the bubble.
	 */
	enum DragState {
		NORMAL, HORIZONTAL, VERTICAL, UNDEFINE, INVALID
	}

	private static final Interpolator easeOutCubic = new Interpolator() {
		public final float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t + 1.0f;
		}
	};

	/**
	 * One-shot callbacks for consume mode; each is cleared after it runs.
	 */
	Runnable onDownAction;

	Runnable onUpAction;

	boolean consumeTouch = false;

	/**
	 * 设置是否拦截全部触摸，拦截时只在按下和抬起/取消时执行对应的回调
	 * 
	 * @param consumeTouch
	 * @param onDownAction
	 * @param onUpAction
	 */
	public final void setConsumeTouch(final boolean consumeTouch, final Runnable onDownAction, final Runnable onUpAction) {
		this.consumeTouch = consumeTouch;
		this.onDownAction = onDownAction;
		this.onUpAction = onUpAction;
	}

	/**
	 * Read only by onInterceptTouchEvent; when false, touches on the bubble go to the child
	 * instead of dragging it.
	 */
	public final void setTouchEnabled(final boolean enable) {
		this.touchEnabled = enable;

	}

}
