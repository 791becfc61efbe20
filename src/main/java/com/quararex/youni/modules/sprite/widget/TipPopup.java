/*
 * Shows a tip bubble in its own overlay window. A layout inflated once holds the text view, and
 * show() picks one of four bubble backgrounds and adds the window at given screen coordinates. The
 * popup measures and lays itself out exactly around that single child.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.sprite.desktop.SpriteDesktop;

public final class TipPopup extends ViewGroup {
    /**
     * Indexes into BACKGROUNDS, in the same order as the drawables listed there.
     */
    public static int POS_LEFT = 0;
    public static int POS_BOTTOM_LEFT = 1;
    public static int POS_RIGHT = 2;
    public static int POS_BOTTOM_RIGHT = 3;
    private SpriteDesktop desktop;
    private WindowManager windowManager;
    private boolean shown;
    private TextView textView;
    static final int[] BACKGROUNDS = { R.drawable.desktop_tips_l,
            R.drawable.desktop_tips_bottom_l, R.drawable.desktop_tips_r,
            R.drawable.desktop_tips_bottom_r };

    public TipPopup(Context context, SpriteDesktop dest) {
        super(context);

        desktop = dest;
        windowManager = (WindowManager) context.getSystemService("window");
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.desktop_tips, this, false);
        textView = (TextView) view.findViewById(R.id.text);
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0)
            return;
        getChildAt(0).layout(
                l,
                t,
                l + getChildAt(0).getMeasuredWidth(),
                t + getChildAt(0).getMeasuredHeight());
    }

    public final void setMessage(int resId) {
        textView.setText(resId);
    }

    /**
     * Measures the text view on demand so a caller can learn its width, for example to place the
     * bubble, before the popup is shown.
     */
    public final int getTextWidth() {
        measureChild(textView, MeasureSpec.makeMeasureSpec(-2,
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                -2, MeasureSpec.AT_MOST));
        return textView.getMeasuredWidth();
    }

    @Override
    protected final void onMeasure(int w, int h) {
        if (getChildCount() == 0) {
            super.onMeasure(w, h);
            return;
        }
        View child = getChildAt(0);
        measureChild(child, w, h);
        setMeasuredDimension(child.getMeasuredWidth(),
                child.getMeasuredHeight());
    }

    public final void show(int x, int y, int position) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = -2;
        lp.height = -2;
        // position must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException before
        // the window is added.
        textView.setBackgroundResource(BACKGROUNDS[position]);
        lp.x = x;
        lp.y = y;
        lp.flags = 56;
        lp.type = 2003;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.format = 1;
        // Each show() adds the window anew, so it must be followed by hide() before the next
        // show().
        windowManager.addView(this, lp);
        shown = true;
    }

    public final void hide() {
        // Removes the window at once rather than on a later pass; it must only be called after
        // show() has added the window.
        this.windowManager.removeViewImmediate(this);
        this.shown = false;
    }

    public static void reset() {}
}
