/*
 * Lays out every child so it spans from about one sixth of this view's width to its right edge,
 * over its full height; measuring is left to FrameLayout.
 */
package com.quararex.youni.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RightFixWidthFrameLayout extends FrameLayout {

    public RightFixWidthFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 该方法是定位用的。
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // For a 600-pixel-wide view, (600 + 1) / 6 gives 100, so each child spans x 100 to 600.
        int specWidth = right - left + 1;
        
        specWidth = specWidth/6;
        
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Coordinates are relative to this view, so they are zero-based.
            child.layout(specWidth, 0, right - left, bottom - top);
        }
    }

}
