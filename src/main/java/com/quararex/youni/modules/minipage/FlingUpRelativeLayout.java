/*
 * A RelativeLayout whose content the user drags vertically between scrollY 0 (collapsed) and
 * maxScroll (expanded); on release a Scroller animation settles it. onInterceptTouchEvent decides
 * whether a gesture is a vertical drag to take from the children. onTouchEvent moves the scroll
 * and, on ACTION_UP, animates to maxScroll or 0 depending on the fling direction; computeScroll
 * advances that animation each frame. Both touch paths share dragging, horizontalDrag,
 * activePointerId and lastY. onScrollChanged keeps atTop up to date and reports to a
 * ScrollStateListener.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class FlingUpRelativeLayout extends RelativeLayout {

    private Scroller scroller;
    private Runnable endAction;
    private boolean touchEnabled = true;
    private int activePointerId;
    private boolean dragging = false;
    private boolean horizontalDrag = false;
    private float lastY;
    private int layoutHeight;
    /**
     * True while scrollY is above 0, as maintained by onScrollChanged; an ACTION_DOWN in that
     * state starts dragging at once.
     */
    private boolean atTop;
    private int touchSlop;
    private int maxFlingVelocity;
    /**
     * The lowest scroll allowed while dragging is -overScrollLimit.
     */
    private int overScrollLimit;
    /**
     * Both tune the release animation length in animateScroll.
     */
    private float velocityScale;
    private float velocityFactor;
    private VelocityTracker velocityTracker;
    private boolean flingEnabled = true;
    private float downX;

    private ScrollListener scrollListener;
    private ScrollStateListener scrollStateListener;
    /**
     * Scroll offset in pixels for the expanded state; it is also the divisor for the animation
     * duration.
     */
    private int maxScroll = 300;

    /**
     * Cubic ease-out, (t-1)^3 + 1: at t = 0.5 it returns 0.875, so most of the movement happens
     * early.
     */
    private static final Interpolator scrollInterpolator = new Interpolator() {
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };

    public FlingUpRelativeLayout(Context context, AttributeSet atts) {
        super(context, atts);

        context = getContext();

        scroller = new Scroller(context, scrollInterpolator);
        final float density = context.getResources().getDisplayMetrics().density;
        // 0 times density plus .5 truncates to 0, so a drag cannot go below scrollY 0.
        overScrollLimit = (int) (0 * density + .5f);
        velocityScale = 2500 * density;
        velocityFactor = .4f;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

    }

    public final void setMaxScroll(int maxScroll) {
        this.maxScroll = maxScroll;
    }

    /**
     * Returning true hands the rest of the gesture to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // The end of a gesture clears the drag state, so the next gesture is classified afresh.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            activePointerId = -1;
            dragging = false;
            horizontalDrag = false;
        }

        // Once dragging, every later event is claimed. After a horizontal drag, or once fling is
        // disabled, non-DOWN events stay with the children until the next DOWN.
        if (action != MotionEvent.ACTION_DOWN && dragging) {
            return true;
        } else if (action != MotionEvent.ACTION_DOWN && (!flingEnabled || horizontalDrag)) {
            return false;
        } else if (action == MotionEvent.ACTION_DOWN && !touchEnabled) {
            return false;
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            activePointerId = MotionEventCompat.getPointerId(event, 0);
            downX = event.getX();
            lastY = event.getY();
            horizontalDrag = false;
            // Already scrolled up: the gesture is claimed from its first event.
            dragging = atTop;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (!dragging && activePointerId != -1) {
                final int activePointerIndex = MotionEventCompat.findPointerIndex(event,
                        activePointerId);
                final float x = MotionEventCompat.getX(event, activePointerIndex);
                final float y = MotionEventCompat.getY(event, activePointerIndex);
                final float dx = Math.abs(x - downX);
                final float dy = Math.abs(y - lastY);
                // A drag is vertical only if dy exceeds 1.5 times dx and the touch slop. With slop
                // 16, dx 10 and dy 20 it qualifies (20 > 15 and 20 > 16); with dx 10 and dy 14 it
                // stays undecided. lastY is still the down point here, so dy is the total
                // movement.
                if (dy > dx * 1.5f && dy > touchSlop) {
                    dragging = true;
                    lastY = y;
                } else if (dx > touchSlop) {
                    // A horizontal gesture stops interception until the gesture ends.
                    horizontalDrag = true;
                }
            }
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            updateActivePointer(event);
            break;
        }
        }

        return dragging;
    }

    /**
     * When the tracked finger lifts, tracking moves to the other of the first two pointers, and
     * lastY is reset to that finger so the scroll does not jump.
     */
    private void updateActivePointer(MotionEvent event) {
        final int pointerIndex = MotionEventCompat.getActionIndex(event);
        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastY = MotionEventCompat.getY(event, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
        }
    }

    /**
     * Returns true only for a DOWN accepted while atTop; every other path returns false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Every event is fed to the tracker so the velocity at ACTION_UP covers the whole gesture.
        velocityTracker.addMovement(event);

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            if (!touchEnabled)
                return false;
            activePointerId = MotionEventCompat.getPointerId(event, 0);
            lastY = event.getY();
            if (atTop) {
                // touches below the visible part of the layout are not handled
                if (event.getY() > layoutHeight - Math.abs(getScrollY()))
                    return false;
                // Stopping a running animation lets the finger take over the content where it is.
                scroller.abortAnimation();
                dragging = true;
                return true;
            }
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (!dragging) {
                final int activePointerIndex = MotionEventCompat.findPointerIndex(event,
                        activePointerId);
                final float dx = Math
                        .abs(MotionEventCompat.getX(event, activePointerIndex) - downX);
                final float y = MotionEventCompat.getY(event, activePointerIndex);
                final float dy = Math.abs(y - lastY);
                if (dy > dx * 1.5f && dy > touchSlop) {
                    dragging = true;
                    lastY = y;
                }
            }
            if (dragging) {
                final int activePointerIndex = MotionEventCompat.findPointerIndex(event,
                        activePointerId);
                final float y = MotionEventCompat.getY(event, activePointerIndex);
                // A finger moving up gives a positive dy, which scrolls the content up. Clamping:
                // with maxScroll 300, scrollY 290 and dy 25, dy becomes 10 and lands on 300; with
                // scrollY 5 and dy -20, dy becomes -5 and lands on 0.
                float dy = lastY - y;
                lastY = y;
                if (getScrollY() + dy > maxScroll) {
                    dy = maxScroll - getScrollY();
                } else if (getScrollY() + dy < -overScrollLimit) {
                    dy = -overScrollLimit - getScrollY();
                }
                scrollBy(getScrollX(), (int) dy);
            }
            break;
        }

        case MotionEvent.ACTION_UP: {
            if (dragging) {
                final VelocityTracker scrollVelocityTracker = velocityTracker;
                // Velocity in pixels per second, capped at the system maximum fling velocity; a
                // negative y velocity means the finger was moving up.
                scrollVelocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int initialVelocity = (int) VelocityTrackerCompat.getYVelocity(
                        scrollVelocityTracker, activePointerId);

                final int scrollY = getScrollY();
                activePointerId = -1;
                // Must follow the velocity read, since resetTouch recycles the tracker and sets it
                // to null.
                resetTouch();
                // Released above 0, an upward fling expands to maxScroll; zero or downward
                // velocity collapses to 0. Released at 0 or below, it always settles at 0.
                if (scrollY > 0) {
                    if (initialVelocity < 0) {
                        animateScroll(getScrollX(), maxScroll, initialVelocity);
                    } else {
                        animateScroll(getScrollX(), 0, initialVelocity);
                    }
                } else {
                    animateScroll(getScrollX(), 0, initialVelocity);
                }
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL: {
            if (dragging) {
                activePointerId = -1;
                resetTouch();
            }
            break;
        }
        // The newest finger becomes the tracked one, with lastY reset so the scroll continues from
        // its position.
        case MotionEvent.ACTION_POINTER_DOWN: {
            int pointerIndex = MotionEventCompat.getActionIndex(event);
            lastY = MotionEventCompat.getY(event, pointerIndex);
            activePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            updateActivePointer(event);
            break;
        }
        }

        return false;
    }

    /**
     * Base duration is |dy|/maxScroll*200 ms. With a velocity v it adds
     * base/(v/velocityScale)*0.4, otherwise 300 ms, and the total is capped at 1200. Example at
     * density 2 (velocityScale 5000), maxScroll 300, dy 150: base 100; v 5000 gives 140 ms, v 1000
     * gives 300 ms, and v 0 gives 400 ms. A slower fling therefore settles more slowly.
     */
    private void animateScroll(int finalX, int finalY, int initialVelocity) {
        final int sx = getScrollX();
        final int sy = getScrollY();
        final int dx = finalX - sx;
        final int dy = finalY - sy;
        if (dx != 0 || dy != 0) {
            int duration = (int) ((float) Math.abs(dy) / maxScroll * 200f);
            final int velocity = Math.abs(initialVelocity);
            if (velocity > 0) {
                duration += (duration / (velocity / velocityScale)) * velocityFactor;
            } else {
                duration += 300;
            }
            duration = Math.min(duration, 1200);
            // invalidate() makes the next draw call computeScroll, which drives the animation.
            scroller.startScroll(sx, sy, dx, dy, duration);
            invalidate();
        }
    }

    private void resetTouch() {
        dragging = false;
        horizontalDrag = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Programmatic moves pass velocity 0, so they get the extra 300 ms.
     */
    public final void expand() {
        animateScroll(getScrollX(), maxScroll, 0);
    }

    public final void collapse() {
        animateScroll(getScrollX(), 0, 0);
    }

    public final boolean isAtTop() {
        return atTop;
    }

    /**
     * onCollapsed fires on returning to 0, and onExpanded on reaching exactly maxScroll from
     * below. onMovedUp and onMovedDown fire on every step that moves up while past 10, or down
     * while under 10, not only once.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t > 0 && oldt == 0) {
            atTop = true;
        } else if (t == 0 && oldt > 0) {
            atTop = false;
            if (scrollStateListener != null) {
                scrollStateListener.onCollapsed();
            }
        } else if (t == maxScroll && oldt < maxScroll) {
            if (scrollStateListener != null) {
                scrollStateListener.onExpanded();
            }
        }
        if (t > oldt && getScrollY() > 10) {
            if (scrollStateListener != null) {
                scrollStateListener.onMovedUp();
            }
        } else if (t < oldt && getScrollY() < 10) {
            if (scrollStateListener != null) {
                scrollStateListener.onMovedDown();
            }
        }
    }

    /**
     * While the scroller runs, each frame applies its position and invalidates to ask for the next
     * frame. If an endAction is set, it runs whenever the scroller has finished, and a collapse is
     * posted 140 ms later.
     */
    public void computeScroll() {
        if (scroller.isFinished() && endAction != null) {
            endAction.run();
            postDelayed(new Runnable() {
                public void run() {
                    collapse();
                }
            }, 140);
        }

        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                invalidate();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Stored for the ACTION_DOWN test that ignores touches below the visible part.
        layoutHeight = b - t;
        super.onLayout(changed, l, t, r, b);
    }

    public interface ScrollListener {
    }

    public static interface ScrollStateListener {

        void onExpanded();

        void onCollapsed();

        void onMovedUp();

        void onMovedDown();
    }

    public final void setScrollStateListener(ScrollStateListener scrollListener) {
        this.scrollStateListener = scrollListener;
    }

    /**
     * flingEnabled is cleared and nothing in this class sets it back to true. From then on,
     * interception only continues drags already in progress.
     */
    public final void disableFling(boolean videoPlaying) {
        flingEnabled = false;

    }

}
