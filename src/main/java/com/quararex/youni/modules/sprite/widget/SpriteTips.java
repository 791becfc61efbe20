/*
 * Provides a screen-sized overlay window that stays invisible until enableTouch() makes it opaque,
 * and intercepts the back key to ask the desktop to refresh its bubbles. Its enabled state is kept
 * only in the window's alpha, which isTouchEnabled() reads back; detach() and reattach() save and
 * restore those params.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.quararex.youni.modules.sprite.desktop.SpriteDesktop;

public final class SpriteTips extends View {
    private WindowManager windowManager;
    private SpriteDesktop desktop;
    private boolean attached;
    private WindowManager.LayoutParams savedParams;

    public SpriteTips(Context context, SpriteDesktop dest) {
        super(context);
        windowManager = (WindowManager) context.getSystemService("window");
        this.desktop = dest;
    }

    @Override
    protected final void onMeasure(int w, int h) {
        // Ignores the measure spec and always takes the desktop's full screen size, so the overlay
        // covers everything.
        setMeasuredDimension(this.desktop.getScreenWidth(),
                this.desktop.getScreenHeight());
    }

    public final void show() {
        this.attached = true;
        setBackgroundColor(Color.parseColor("#99000000"));
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = -2;
        lp.height = -2;
        lp.x = 0;
        lp.y = 0;
        // Added with alpha 0 and the same flags disableTouch() uses, so it starts in the disabled
        // state.
        lp.alpha = 0;
        lp.flags = 16777752;
        lp.type = 2003;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.format = PixelFormat.TRANSLUCENT;
        windowManager.addView(this, lp);
    }

    public final void hide() {
        if (this.attached) {
            this.attached = false;
            this.windowManager.removeView(this);
        }
    }

    public final void enableTouch() {
        if (this.attached) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
            lp.alpha = (float) 1;
            lp.flags = 16777760;
            this.windowManager.updateViewLayout(this, lp);
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Both the press and the release of the back key are consumed so the key goes no further;
        // the refresh happens once, on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                this.desktop.refreshBubbles();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final void disableTouch() {
        // Updates the params even when detached, so the disabled state is kept in them; the params
        // come from the window, so show() must have run.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        lp.alpha = (float) 0;
        lp.flags = 16777752;
        if (this.attached) {
            this.windowManager.updateViewLayout(this, lp);
        }
    }

    public final boolean isTouchEnabled() {
        WindowManager.LayoutParams param = (WindowManager.LayoutParams) getLayoutParams();
        // Alpha 1 is set only by enableTouch(), so it serves as the enabled flag; null params
        // before show() count as disabled.
        return param == null ? false : param.alpha == 1.0F;
    }

    public final void detach() {
        if (this.attached) {
            this.attached = false;
            this.savedParams = (WindowManager.LayoutParams) getLayoutParams();
            windowManager.removeView(this);
        }
    }

    public final void reattach() {
        if (!this.attached && this.savedParams != null) {
            this.attached = true;
            windowManager.addView(this, this.savedParams);
        }
    }
}
