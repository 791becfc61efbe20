/*
 * Shows a slide-out panel handle in its own overlay window, wrapped in a FrameLayout container
 * that owns the window params. The handle is measured wider than the view, and horizontal scroll
 * offsets decide how much of it is visible, while the container's x puts the panel at the left or
 * right screen edge. slideTo and slideOut jump straight to a state; toggle() animates the handle
 * in and flip() animates it out through a Scroller stepped by computeScroll(). attach() must run
 * first, since it creates the container that every other window method reads.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.quararex.youni.R;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.modules.sprite.desktop.SpriteDesktop;

public final class SpriteTitle extends ViewGroup {
    private boolean attached;
    private View handle;
    private Scroller scroller;
    private WindowManager windowManager;
    /**
     * Set by slideTo (true) and slideOut (false); toggle() and flip() read it to choose the scroll
     * direction.
     */
    private boolean rightSide = true;
    private FrameLayout container;
    /**
     * 50dp of extra handle width beyond the view; it is also the scroll position at which the
     * handle fills the view when the container sits at x = 0.
     */
    private int panelOffset;
    private SpriteDesktop desktop;
    private WindowManager.LayoutParams savedParams;

    public SpriteTitle(Context context, SpriteDesktop dest) {
        super(context);
        desktop = dest;
        windowManager = (WindowManager) context.getSystemService("window");
        handle = new View(context);
        handle.setBackgroundResource(R.drawable.action_view);
        addView(handle);
        panelOffset = DisplayUtils.dpToPx(context, 50.0F);
        scroller = new Scroller(context);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = DisplayUtils.dpToPx(getContext(), 60.0F);
        int h = DisplayUtils.dpToPx(getContext(), 66.5F);
        // The handle gets exactly the view's width plus panelOffset, so part of it always lies
        // outside the view and the scroll offset picks the visible slice; with a width of 180px
        // and panelOffset of 150px, the handle is 330px wide.
        int atLeastW = MeasureSpec.makeMeasureSpec(w + panelOffset, MeasureSpec.EXACTLY);
        int atLeastH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        setMeasuredDimension(w, h);
        handle.measure(atLeastW, atLeastH);
    }

    public final int getPanelHeight() {
        return DisplayUtils.dpToPx(getContext(), 66.5F);
    }

    public final void slideTo(int y, boolean slideHandle) {
        WindowManager.LayoutParams lp = getContainerParams();
        lp.x = 0;
        lp.y = y;
        if (slideHandle) {
            // With scrollX = width + panelOffset, the handle lies entirely left of the view,
            // hidden and ready for toggle(); with panelOffset, its last width pixels fill the
            // view.
            scrollTo(getWidth() + panelOffset, getScrollY());
        } else {
            scrollTo(panelOffset, getScrollY());
        }
        invalidate();
        rightSide = true;
        if (attached) {
            windowManager.updateViewLayout(container, lp);
        }
    }

    public final void showAt(int top) {
        slideTo(top, true);
    }

    public final void slideOut(int y, boolean slideHandle) {
        WindowManager.LayoutParams lp = getContainerParams();
        // The container is pinned to the right edge; scrollX = -width pushes the handle fully
        // right of the view, and 0 shows its first width pixels.
        lp.x = desktop.getScreenWidth() - getWidth();
        lp.y = y;
        if (slideHandle) {
            scrollTo(-getWidth(), getScrollY());
        } else {
            scrollTo(0, getScrollY());
        }
        rightSide = false;
        if (attached) {
            windowManager.updateViewLayout(container, lp);
        }
    }

    public final void hideAt(int top) {
        slideOut(top, true);
    }

    public final void toggle() {
        if (rightSide) {
            scrollTo(getWidth() + panelOffset, getScrollY());
            // Jumps to the hidden position, then scrolls back by the width over 250ms; with width
            // 180 and panelOffset 150 it goes from 330 to 150, ending in the shown state of
            // slideTo(y, false).
            scroller.startScroll(getScrollX(), getScrollY(), -getWidth(),
                    getScrollY(), 250);
        } else {
            // On the right side it goes from -width to 0, ending as slideOut(y, false) shows it.
            scrollTo(-getWidth(), getScrollY());
            scroller.startScroll(getScrollX(), getScrollY(), getWidth(),
                    getScrollY(), 250);
        }
        invalidate();
    }

    public final void flip() {
        if (rightSide) {
            // The reverse of toggle(): from the shown position it scrolls the handle out by its
            // width, for example from 150 to 330 on the left side or from 0 to -180 on the right.
            scrollTo(panelOffset, getScrollY());
            scroller.startScroll(getScrollX(), getScrollY(), getWidth(),
                    getScrollY(), 250);
        } else {
            scrollTo(0, getScrollY());
            scroller.startScroll(getScrollX(), getScrollY(), -getWidth(),
                    getScrollY(), 250);
        }
        invalidate();
    }

    public final void attach() {
        this.attached = true;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = -2;
        lp.height = -2;
        lp.alpha = 1.0F;
        lp.x = 0;
        lp.y = 100;

        scrollTo(-(getWidth() + panelOffset), getScrollY());
        invalidate();
        lp.flags = 24;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.format = 1;
        lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        // The view reaches the window through a FrameLayout, and that container's params, not this
        // view's, hold the window position and alpha.
        container = new FrameLayout(getContext());
        container.addView(this, -2, -2);
        windowManager.addView(container, lp);
        // The vertical start is the icon's default Y shifted by half of -19.5dp; the side follows
        // the icon, with a default X of 0 meaning the left edge.
        final int ceilingTop = (int) (this.desktop.getDefaultY()
                + DisplayUtils.dpToPx(getContext(), -19.5F) / 2.0F);
        if (desktop.getDefaultX() == 0) {
            showAt(ceilingTop);
        } else {
            hideAt(ceilingTop);
        }
    }

    public final void detach() {
        if (attached) {
            attached = false;
            // Also removes the handle child from this view, which suspend() leaves in place.
            removeAllViews();
            windowManager.removeView(container);
        }
    }

    public final void suspend() {
        if (attached) {
            attached = false;
            // Saves the container params so resume() adds the window back with the same position
            // and alpha.
            savedParams = getContainerParams();
            windowManager.removeView(container);
        }
    }

    public final void resume() {
        if (!attached && savedParams != null) {
            attached = true;
            windowManager.addView(container, savedParams);
        }
    }

    private WindowManager.LayoutParams getContainerParams() {
        return (WindowManager.LayoutParams) container.getLayoutParams();
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        handle.layout(0, 0, handle.getMeasuredWidth(),
                handle.getMeasuredHeight());
    }

    @Override
    public final void computeScroll() {
        // Each frame moves to the Scroller's current offset and invalidates to request the next
        // frame, so the animation advances only while the view keeps being drawn.
        if (scroller.isFinished()) {
            return;
        } else if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * Alpha is set on the container window, so it fades the whole panel.
     */
    public final void dim(float amount) {
        if (attached) {
            WindowManager.LayoutParams params = getContainerParams();
            params.alpha = amount;
            windowManager.updateViewLayout(container, params);
        }
    }

    public final void makeTransparent() {
        if (attached) {
            WindowManager.LayoutParams lp = getContainerParams();
            lp.alpha = 0;
            lp.flags = 24;
            windowManager.updateViewLayout(container, lp);
        }
    }

    /**
     * Alpha is restored without changing the flags, and postInvalidate redraws the handle at its
     * current scroll.
     */
    public final void makeVisible() {
        if (attached) {
            WindowManager.LayoutParams lp = getContainerParams();
            lp.alpha = 1;
            lp.flags = 24;
            windowManager.updateViewLayout(container, lp);
            postInvalidate();
        }
    }

    public final float getContainerAlpha() {
        return getContainerParams().alpha;
    }

    public final int getContainerY() {
        return getContainerParams().y;
    }
}
