/*
 * A container that drags its first child upward by changing its own vertical scroll offset, kept
 * between -overScrollLimit (0 as built) and maxScrollY (300 px). onInterceptTouchEvent decides
 * from the early movement whether a gesture is a vertical drag to take or a horizontal one to
 * leave to the child. onTouchEvent then moves the content with scrollBy while the finger moves. On
 * release it animates to maxScrollY or back to 0 through smoothScrollTo, which drives the
 * Scroller. computeScroll steps that animation on each draw and, once it ends with scrollPending
 * set, runs onSlideEnd and collapses 140 ms later. The touch methods share the pointer, drag and
 * velocity fields, and resetTouch clears them at the end of a drag.
 */
package com.quararex.youni.chat;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class UpSlideLayout extends ViewGroup
{
    /**
     * A cubic ease-out curve, 1 + (input - 1)^3. It maps 0 to 0, 0.5 to 0.875 and 1 to 1, so the
     * animation starts fast and slows near its target.
     */
    private static final Interpolator sInterpolator;
    private int activePointerId;
    private boolean canDragUp;
    private int contentHeight;
    private VelocityTracker velocityTracker;
    private float initialMotionX;
    private float lastMotionY;
    private int maxFlingVelocity;
    private int maxScrollY;
    private int overScrollLimit;
    private Runnable onSlideEnd;
    private int touchSlop;
    private boolean touchEnabled;
    private boolean isDragging;
    private boolean isHorizontalScroll;
    private Scroller scroller;
    private boolean scrollPending;
    private float velocityDamping;
    private float velocitySum;
    
    static
    {
        sInterpolator = new Interpolator() {
            @Override
            public final float getInterpolation(final float input) {
                final float t = input - 1.0f;
                return 1.0f + t * (t * t);
            }
        };
    }
    
    public UpSlideLayout(final Context context, final AttributeSet set) {
        super(context, set);
        this.touchEnabled = true;
        this.isHorizontalScroll = false;
        this.isDragging = false;
        this.maxScrollY = 300;
        final Context viewContext = this.getContext();
        this.scroller = new Scroller(viewContext, UpSlideLayout.sInterpolator);
        final float density = viewContext.getResources().getDisplayMetrics().density;
        // (int)(0 * density + 0.5) is always 0, so the offset can never go below 0 and the content
        // cannot be pulled downward past its rest position.
        this.overScrollLimit = (int)(0.0f * density + 0.5f);
        // This is the reference fling speed in pixels per second used to scale the animation
        // length in smoothScrollTo. With a density of 2 it is 5000.
        this.velocitySum = 2500.0f * density;
        this.velocityDamping = 0.4f;
        final ViewConfiguration configuration = ViewConfiguration.get(viewContext);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }
    
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        final int action = motionEvent.getAction() & 0xFF;
        // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL. They end the gesture, so the flags are
        // cleared before either switch reads them.
        if (action == 3 || action == 1) {
            this.activePointerId = -1;
            this.isDragging = false;
            this.isHorizontalScroll = false;
        }
        switch (action) {
            case 0: {
                if (!this.touchEnabled) {
                    return false;
                }
                break;
            }
            default: {
                // Once a drag has started, every later event is stolen from the child. Once a
                // horizontal scroll has been seen, this returns false so the child keeps the whole
                // gesture.
                if (!this.isDragging) {
                    if (!this.isHorizontalScroll) {
                        break;
                    }
                    return this.isDragging;
                }
                return true;
            }
        }
        switch (action) {
            case 0: {
                this.activePointerId = MotionEventCompat.getPointerId(motionEvent, 0);
                this.initialMotionX = motionEvent.getX();
                this.lastMotionY = motionEvent.getY();
                this.isHorizontalScroll = false;
                // When canDragUp is set, the gesture is taken at once on ACTION_DOWN without
                // waiting for the slop test.
                this.isDragging = this.canDragUp;
                break;
            }
            case 2: {
                if (!this.isDragging && this.activePointerId != -1) {
                    final int pointerIndex = MotionEventCompat.findPointerIndex(motionEvent, this.activePointerId);
                    final float x = MotionEventCompat.getX(motionEvent, pointerIndex);
                    final float y = MotionEventCompat.getY(motionEvent, pointerIndex);
                    final float xDiff = Math.abs(x - this.initialMotionX);
                    final float yDiff = Math.abs(y - this.lastMotionY);
                    // The gesture counts as a drag only if vertical movement is more than 1.5
                    // times the horizontal movement and also beyond the touch slop. For example,
                    // with xDiff 10, yDiff 20 and a slop of 16, 20 > 15 and 20 > 16, so dragging
                    // starts. lastMotionY is reset so the first scroll step starts from here.
                    if (yDiff > xDiff * 1.5f && yDiff > this.touchSlop) {
                        this.isDragging = true;
                        this.lastMotionY = y;
                        break;
                    }
                    // Sideways movement past the slop marks the gesture as horizontal, and later
                    // events in this gesture are then not intercepted.
                    if (xDiff > this.touchSlop) {
                        this.isHorizontalScroll = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                this.handlePointerUp(motionEvent);
                break;
            }
        }
        return this.isDragging;
    }
    
    /**
     * If the lifted pointer was the one being tracked, tracking moves to the other of the first
     * two pointers, and lastMotionY is taken from it so the next delta does not jump.
     */
    private void handlePointerUp(final MotionEvent motionEvent) {
        final int actionIndex = MotionEventCompat.getActionIndex(motionEvent);
        if (MotionEventCompat.getPointerId(motionEvent, actionIndex) == this.activePointerId) {
            final int newPointerIndex = (actionIndex == 0) ? 1 : 0;
            this.lastMotionY = MotionEventCompat.getY(motionEvent, newPointerIndex);
            this.activePointerId = MotionEventCompat.getPointerId(motionEvent, newPointerIndex);
        }
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // Every event goes into the tracker so the velocity on release covers the whole gesture.
        // resetTouch recycles the tracker, and it is created again here on the next event.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(motionEvent);
        switch (motionEvent.getAction() & 0xFF) {
            case 0: {
                if (!this.touchEnabled) {
                    return false;
                }
                this.activePointerId = MotionEventCompat.getPointerId(motionEvent, 0);
                this.lastMotionY = motionEvent.getY();
                if (this.canDragUp) {
                    final float y = motionEvent.getY();
                    final int abs = Math.abs(this.getScrollY());
                    // contentHeight is set from the view's width in onLayout. A press below
                    // contentHeight minus the current offset is refused, so only a press on the
                    // raised content starts a drag.
                    if (y > this.contentHeight - abs) {
                        return false;
                    }
                    this.isDragging = true;
                    return true;
                }
                break;
            }
            case 1: {
                if (!this.isDragging) {
                    break;
                }
                final VelocityTracker velocityTracker = this.velocityTracker;
                // The velocity is in pixels per second and capped at the system maximum fling
                // speed. A negative Y velocity means the finger was moving up.
                velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                final int velocityY = (int)VelocityTrackerCompat.getYVelocity(velocityTracker, this.activePointerId);
                final int scrollY = this.getScrollY();
                this.activePointerId = -1;
                this.resetTouch();
                // The content settles at maxScrollY only if it is already raised and the finger
                // was moving up at release. Otherwise it animates back to 0, with the same
                // velocity deciding how long that takes.
                if (scrollY > 0) {
                    if (velocityY < 0) {
                        this.smoothScrollTo(this.getScrollX(), this.maxScrollY, velocityY);
                        break;
                    }
                    this.smoothScrollTo(this.getScrollX(), 0, velocityY);
                    break;
                }
                else {
                    this.smoothScrollTo(this.getScrollX(), 0, velocityY);
                    break;
                }
            }
            case 2: {
                if (!this.isDragging) {
                    final int pointerIndex = MotionEventCompat.findPointerIndex(motionEvent, this.activePointerId);
                    final float x = MotionEventCompat.getX(motionEvent, pointerIndex);
                    final float xDiff = Math.abs(x - this.initialMotionX);
                    final float y = MotionEventCompat.getY(motionEvent, pointerIndex);
                    final float yDiff = Math.abs(y - this.lastMotionY);
                    if (yDiff > xDiff * 1.5f && yDiff > this.touchSlop) {
                        this.isDragging = true;
                        this.lastMotionY = y;
                    }
                }
                if (this.isDragging) {
                    final float y = MotionEventCompat.getY(motionEvent, MotionEventCompat.findPointerIndex(motionEvent, this.activePointerId));
                    // A positive delta means the finger moved up, which raises the content. The
                    // clamp keeps the offset inside its range. For example, at offset 280 a delta
                    // of 40 becomes 20, stopping at 300. At offset 0 a delta of -10 becomes 0.
                    float deltaY = this.lastMotionY - y;
                    this.lastMotionY = y;
                    if (this.getScrollY() + deltaY > this.maxScrollY) {
                        deltaY = (float)(this.maxScrollY - this.getScrollY());
                    }
                    else if (this.getScrollY() + deltaY < -this.overScrollLimit) {
                        deltaY = (float)(-this.overScrollLimit - this.getScrollY());
                    }
                    this.scrollBy(this.getScrollX(), (int)deltaY);
                    break;
                }
                break;
            }
            case 3: {
                if (!this.isDragging) {
                    break;
                }
                this.activePointerId = -1;
                this.resetTouch();
                break;
            }
            // Action 5 is a secondary pointer going down. The new finger takes over tracking, and
            // lastMotionY is taken from it so the drag continues smoothly.
            case 5: {
                final int actionIndex = MotionEventCompat.getActionIndex(motionEvent);
                this.lastMotionY = MotionEventCompat.getY(motionEvent, actionIndex);
                this.activePointerId = MotionEventCompat.getPointerId(motionEvent, actionIndex);
                break;
            }
            case 6: {
                this.handlePointerUp(motionEvent);
                break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this view, except for the refused
        // ACTION_DOWN cases above.
        return true;
    }
    
    private void smoothScrollTo(final int x, final int y, final int velocity) {
        final int scrollX = this.getScrollX();
        final int scrollY = this.getScrollY();
        final int dx = x - scrollX;
        final int dy = y - scrollY;
        if (dx != 0 || dy != 0) {
            // Base duration is 100 ms per maxScrollY of vertical distance.
            int duration = (int)(100.0f * ((float)Math.abs(dy) / this.maxScrollY));
            final int abs = Math.abs(velocity);
            if (abs > 0) {
                // A faster fling gives a shorter animation. With a base of 50 ms (dy 150 of 300),
                // velocity 2500 and velocitySum 5000: 50 / 0.5 * 0.4 + 50 = 90 ms. A slow fling of
                // 100 gives 1050, which is capped to 600.
                duration = (int)(duration / (abs / this.velocitySum) * this.velocityDamping + duration);
            }
            else {
                // With no velocity, such as from collapse, a fixed 150 ms is added. A full 300 px
                // return then takes 100 + 150 = 250 ms.
                duration += 150;
            }
            final int min = Math.min(duration, 600);
            this.scroller.startScroll(scrollX, scrollY, dx, dy, min);
            // startScroll only records the animation. invalidate causes a redraw, and that redraw
            // calls computeScroll, which applies each step.
            this.invalidate();
        }
    }
    
    private void resetTouch() {
        this.isDragging = false;
        this.isHorizontalScroll = false;
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }
    
    public final void collapse() {
        this.smoothScrollTo(0, 0, 0);
    }
    
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
    
    @Override
    public void computeScroll() {
        // The end-of-slide callback fires only once per pending flag, and the content is collapsed
        // back to 0 after 140 ms.
        if (this.scroller.isFinished() && this.scrollPending) {
            this.scrollPending = false;
            if (this.onSlideEnd != null) {
                this.onSlideEnd.run();
                this.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        UpSlideLayout.this.collapse();
                    }
                }, 140L);
            }
        }
        // Each frame moves the view to the Scroller's current position. The call to invalidate
        // then requests the next frame until the Scroller reports it has finished.
        if (!this.scroller.isFinished() && this.scroller.computeScrollOffset()) {
            this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            this.invalidate();
        }
    }
    
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Only the first child is laid out, at the origin with its measured size. The view must
        // have at least one child, or getChildAt(0) returns null and the layout fails.
        this.contentHeight = right - left;
        final View child = this.getChildAt(0);
        child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        final int mode2 = MeasureSpec.getMode(heightMeasureSpec);
        // 1073741824 is MeasureSpec.EXACTLY. The exception is thrown only when neither width nor
        // height is exact, despite what the message says. The child is then measured with the same
        // specs as this view.
        if (mode != 1073741824 && mode2 != 1073741824) {
            throw new IllegalArgumentException("The width and height spec mode should be exactly.");
        }
        this.getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
    }
}
