/*
 * Runs a draggable floating icon in its own overlay window. Touches move the window, and on
 * release the icon snaps to the nearer side edge with an eased animation. The touch handler, the
 * snap animator and the show, hide and detach methods all read and write the same
 * WindowManager.LayoutParams, so window position, alpha and flags live there rather than in
 * fields. The attached flag gates window updates and touch handling, so show() or reattach() must
 * run first. Drag, snap and animation milestones go out through IconListener, while fade timing
 * and tip hiding are handed to the desktop.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.modules.sprite.desktop.SpriteDesktop;

public final class SpriteIcon extends SquareIcon {
    /**
     * Cubic ease-out: with t = input - 1 it returns 1 + t³, so 0 maps to 0, 1 maps to 1 and 0.5
     * maps to 1 - 0.125 = 0.875, moving fast at first and slowing near the end.
     */
    private static final Interpolator EASE_OUT_INTERPOLATOR = new Interpolator() {
        @Override
        public final float getInterpolation(float input) {
            float t = input - 1.0F;
            return 1.0F + t * (t * t);
        }
    };
    /**
     * True only between show() or reattach() and hide() or detach(); while it is false, touches
     * are ignored and window updates are skipped.
     */
    private boolean attached;
    private SpriteDesktop desktop;
    private IconListener listener;
    private WindowManager windowManager;
    /**
     * Touch point inside the view at ACTION_DOWN, subtracted from raw screen coordinates during a
     * drag so the icon keeps the same offset under the finger; reset to -1 after release.
     */
    private float downX;
    private float downY;
    /**
     * Set on the first drag move so onDragStart fires once per gesture; while it is true,
     * onTouchEvent consumes events instead of passing them to the superclass.
     */
    private boolean moved = false;
    /**
     * 25dp in pixels, subtracted from the raw Y while dragging and from the lower bound of the
     * vertical clamp.
     */
    private int inset;
    private int touchSlop;
    /**
     * Set while a snap animation runs and cleared in SnapAnimator.onFinish, so a new touch cannot
     * compete with the animator for the window position.
     */
    private boolean touchLocked = false;
    private boolean keyFocusable = false;
    /**
     * Layout params captured by detach() so that reattach() can put the window back at the same
     * place.
     */
    private WindowManager.LayoutParams savedParams;

    public SpriteIcon(Context context, SpriteDesktop desktop) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.desktop = desktop;
        ViewConfiguration vc = ViewConfiguration.get(context);
        this.touchSlop = vc.getScaledTouchSlop();
        this.inset = DisplayUtils.dpToPx(context, 25.0F);
    }

    public final int getInset() {
        return this.inset;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch fall through while a snap is animating or the icon is not
        // in a window.
        if (isTouchLocked() || !this.attached)
            return false;
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.downX = event.getX();
            this.downY = event.getY();
            // A touch on a faded icon brings it back to full opacity, and fading is cancelled for
            // as long as the finger is down.
            if (((WindowManager.LayoutParams) getLayoutParams()).alpha == 0.3F) {
                setWindowAlpha(1.0F);
            }
            if (this.desktop.tipShown) {
                this.desktop.hideTip();
            }
            this.desktop.cancelFade();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Computed before downX and downY are reset, since isDragGesture measures against
            // them.
            final boolean dragged = isDragGesture(event);
            moved = false;
            downX = -1.0F;
            downY = -1.0F;
            if (!dragged) {
                break;
            }

            // Already flush with an edge: no animation is needed, so listeners hear the snap and
            // the animation start immediately.
            if (getWindowX() == 0) {
                if (listener != null) {
                    listener.onSnapLeft();
                    listener.onAnimationStart();
                }
            } else if (getWindowX() == desktop.getScreenWidth() - getWidth()) {
                if (listener != null) {
                    listener.onSnapRight();
                    listener.onAnimationStart();
                }
            } else {
                // Locks touches until the animator's onFinish; the animation runs on its own timer
                // after this method returns.
                setTouchLocked(true);
                // The midpoint picks the edge. On a 1080px screen, an icon at x = 400 animates a
                // distance of 400 to reach x = 0. An icon at x = 700 with width 141 gets -(1080 -
                // 700 - 141) = -239 and moves right to 939.
                if (getWindowX() < desktop.getScreenWidth() / 2) {
                    new SnapAnimator(getWindowX()).animate();
                    if (listener != null) {
                        listener.onSnapLeft();
                    }
                } else {
                    final float animDistance = (float) (this.desktop.getScreenWidth() - getWindowX() - getWidth());
                    new SnapAnimator(-animDistance).animate();
                    if (this.listener != null) {
                        this.listener.onSnapRight();
                    }
                }

                // Re-arms the fade that ACTION_DOWN cancelled; the two already-at-an-edge branches
                // above do not re-arm it.
                this.desktop.scheduleFade();
            }

            // Keeps a drag release from also firing the long-press callback; returning true
            // consumes the release.
            cancelLongPress();
            return true;
        case MotionEvent.ACTION_OUTSIDE:
            if (this.desktop.tipShown) {
                this.desktop.hideTip();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isDragGesture(event)) {
                int y;
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
                // The window top follows the finger: raw Y minus the touch offset within the view,
                // minus the inset.
                y = (int) (event.getRawY() - downY - inset);

                // Keeps the icon titleOffset below the top and, at the bottom, titleOffset plus
                // its own height plus the inset above the screen edge. For example, screen height
                // 1920, titleOffset 100, height 141 and inset 75 give the range 100..1604. X is
                // not clamped.
                if (y < desktop.getTitleOffset()) {
                    y = desktop.getTitleOffset();
                } else if (y > desktop.getScreenHeight() - desktop.getTitleOffset() - getHeight() - inset) {
                    y = desktop.getScreenHeight() - desktop.getTitleOffset() - getHeight() - inset;
                }

                lp.x = (int) (event.getRawX() - downX);
                lp.y = y;
                windowManager.updateViewLayout(this, lp);

                if (!moved) {
                    cancelLongPress();
                    if (listener != null) {
                        listener.onDragStart();
                    }
                    moved = true;
                }
            }

            break;
        }

        // While dragging, the event is consumed; otherwise the superclass handles it, which drives
        // clicks and long presses on the view.
        return moved || super.onTouchEvent(event);
    }

    public final void setListener(IconListener listener) {
        this.listener = listener;
    }

    // Away from the screen edges every touch counts as a drag; at an edge only movement beyond the touch slop does.
    private boolean isDragGesture(MotionEvent event) {
        if (getWindowX() == 0
                || getWindowX() == this.desktop.getScreenWidth()
                        - getWidth()) {
            final int dragX = (int) Math.abs(event.getX() - downX);
            final int dragY = (int) Math.abs(event.getY() - downY);
            return dragX > touchSlop || dragY > touchSlop;
        }
        return true;
    }

    /**
     * Writes the new position into the layout params even when not attached, but pushes it to the
     * window manager only while attached.
     */
    public final void moveTo(int x, int y) {
        final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        lp.x = x;
        lp.y = y;
        if (this.attached) {
            this.windowManager.updateViewLayout(this, lp);
        }
    }

    /**
     * Read straight from the window layout params, so these need the view to have been added by
     * show() or reattach() first.
     */
    public final int getWindowX() {
        return ((WindowManager.LayoutParams) getLayoutParams()).x;
    }

    public final int getWindowY() {
        return ((WindowManager.LayoutParams) getLayoutParams()).y;
    }

    /**
     * Synchronized because the lock is set from the touch handler and cleared from the timer
     * callback.
     */
    private synchronized boolean isTouchLocked() {
        return touchLocked;
    }

    private synchronized void setTouchLocked(boolean locked) {
        touchLocked = locked;
    }

    /**
     * Drives the snap by sampling elapsed time every 15ms for 400ms and moving the window by
     * distance times the eased fraction; a positive distance moves left and a negative one moves
     * right.
     */
    final class SnapAnimator extends CountDownTimer {
        /**
         * Fraction of the distance per elapsed millisecond: 400ms × 0.0025 = 1.0, so the eased
         * fraction reaches the full distance when the timer ends.
         */
        private float step = 0.0025F;
        private float distance;
        private float startX;
        private long startTime;
        private boolean finished = false;

        public SnapAnimator(float animDistance) {
            super(400L, 15L);
            distance = animDistance;
        }

        public final void animate() {
            startTime = AnimationUtils.currentAnimationTimeMillis();
            // The start position is captured here, not in the constructor, so it matches the
            // window position when the timer actually starts.
            startX = getWindowX();
            start();
        }

        @Override
        public final void onFinish() {
            // Places the window at exactly the full distance, since the last tick may stop short
            // of it, then lets touches through again.
            moveBy(1.0F);
            setTouchLocked(false);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // Fires onAnimationStart once, on the first tick with under 250ms left, about 150ms
            // into the 400ms snap.
            if (millisUntilFinished < 250L && !finished && listener != null) {
                listener.onAnimationStart();
                finished = true;
            }

            // Example: 200ms after start, i = 200 × 0.0025 = 0.5 and the interpolator gives 0.875,
            // so the window is 87.5% of the way there.
            final float i = (int) (AnimationUtils
                    .currentAnimationTimeMillis() - startTime) * step;
            final float d = EASE_OUT_INTERPOLATOR.getInterpolation(i);
            moveBy(d);
        }

        private void moveBy(float percent) {
            final float posX = startX - distance * percent;
            moveTo((int) posX, getWindowY());
        }
    }

    /**
     * Marks the icon attached before adding the window so touch and update methods work at once;
     * the window starts at the desktop's default position and the fade is scheduled right away.
     */
    public final void show() {
        attached = true;
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = -2;
        lp.height = -2;
        lp.x = desktop.getDefaultX();
        lp.y = desktop.getDefaultY();
        lp.flags = getFlags();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.format = 1;
        windowManager.addView(this, lp);
        desktop.scheduleFade();
    }

    /**
     * Unlike detach(), this cancels the pending fade and does not save the layout params.
     */
    public final void hide() {
        if (attached) {
            attached = false;
            desktop.cancelFade();
            windowManager.removeView(this);
        }
    }

    public final void setWindowAlpha(float alpha) {
        if (attached) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.alpha = alpha;
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * The flag set depends on keyFocusable; makeUntouchable replaces it, and restoreFlags,
     * makeOpaque and the key-focus methods reapply it.
     */
    private int getFlags() {
        return keyFocusable ? 262184 : 40;
    }

    /**
     * Swaps in a fixed flag value until restoreFlags() or makeOpaque() reapplies getFlags().
     */
    public final void makeUntouchable() {
        if (attached) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.flags = 24;
            windowManager.updateViewLayout(this, params);
        }
    }

    public final void restoreFlags() {
        if (attached) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.flags = getFlags();
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * Alpha 0 hides the icon while keeping its window and flags; makeOpaque() reverses it.
     */
    public final void makeTransparent() {
        if (attached) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.alpha = 0;
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * Besides restoring alpha and flags, this re-arms the fade and, if the desktop enables it,
     * shows the drag tip.
     */
    public final void makeOpaque() {
        if (attached) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.alpha = 1;
            params.flags = getFlags();
            windowManager.updateViewLayout(this, params);
            desktop.scheduleFade();
            if (desktop.dragTipEnabled) {
                desktop.showDragTip();
            }
        }
    }

    public final float getWindowAlpha() {
        return ((WindowManager.LayoutParams) getLayoutParams()).alpha;
    }

    public final void enableKeyFocus() {
        if (attached) {
            // keyFocusable changes only while attached, so calling this on a detached icon leaves
            // the flag as it was.
            keyFocusable = true;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.flags = getFlags();
            windowManager.updateViewLayout(this, params);
        }
    }

    public final void disableKeyFocus() {
        if (attached) {
            keyFocusable = false;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.flags = getFlags();
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * Keeps the window params so reattach() can restore position, alpha and flags; unlike hide(),
     * it leaves the fade timer alone.
     */
    public final void detach() {
        if (attached) {
            attached = false;
            savedParams = (WindowManager.LayoutParams) getLayoutParams();
            windowManager.removeView(this);
        }
    }

    /**
     * Needs an earlier detach(); until then savedParams is null and nothing happens.
     */
    public final void reattach() {
        if (!attached && savedParams != null) {
            attached = true;
            windowManager.addView(this, savedParams);
        }
    }

    /**
     * Fired from onTouchEvent and SnapAnimator. onAnimationStart follows a snap either at once,
     * when the icon is already at an edge, or partway through the animation.
     */
    public static interface IconListener {
        public void onDragStart();

        public void onSnapLeft();

        public void onSnapRight();

        public void onAnimationStart();
    }
}
