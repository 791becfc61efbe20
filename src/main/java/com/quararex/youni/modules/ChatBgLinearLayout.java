/*
 * A LinearLayout that paints a caller-supplied bitmap behind its children. The bitmap is scaled to
 * fill the whole view and cropped evenly on its longer side, so its aspect ratio is kept. The view
 * takes ownership of the bitmap and recycles it when detached from the window; after that, drawing
 * skips it. Each layout pass is also reported to an optional size listener with the current width
 * and height.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChatBgLinearLayout extends LinearLayout {

    private Bitmap background;

    public ChatBgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SizeChangeListener sizeListener;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (sizeListener != null) {
            // Called after every layout pass, even when changed is false.
            sizeListener.onSizeChanged(changed, getWidth(), getHeight());
        }
    }

    public interface SizeChangeListener {
        public void onSizeChanged(boolean changed, int width, int height);
    }

    public final void setSizeListener(SizeChangeListener listener) {
        sizeListener = listener;
    }

    public final void setBackground(Bitmap newBackground) {
        // Passing the same bitmap again neither stores nor redraws anything; null clears the
        // background.
        if (this.background != newBackground) {
            this.background = newBackground;
            invalidate();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Once recycled, the bitmap is skipped by dispatchDraw, and a reattached view shows no
        // background until a different bitmap is set.
        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (background != null && !background.isRecycled()) {
            Bitmap bitmap = background;
            int width = getWidth();
            int height = getHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            if (bitmapWidth != 0 && bitmapHeight != 0) {
                int bitmapScaleWidth = bitmapWidth;
                int bitmapScaleHeight = bitmapHeight;
                // Aspect ratios are compared by cross-multiplying. A 1080x1920 view over a
                // 1000x1000 bitmap keeps the full height and crops the width to 1000*1080/1920 =
                // 562, centred from 219 to 781.
                if (height * bitmapWidth > bitmapHeight * width) { // 撑满高，两侧剪切
                    bitmapScaleWidth = bitmapHeight * width / height;
                } else { // 撑满宽，上下剪切
                    bitmapScaleHeight = bitmapWidth * height / width;
                }

                try {
                    Rect bitmapRect = new Rect((bitmapWidth - bitmapScaleWidth) / 2,
                            (bitmapHeight - bitmapScaleHeight) / 2,
                            (bitmapWidth - bitmapScaleWidth) / 2 + bitmapScaleWidth,
                            (bitmapHeight - bitmapScaleHeight) / 2 + bitmapScaleHeight);
                    Rect layoutRect = new Rect(0, 0, width, height);

                    Paint mPaint = new Paint();
                    mPaint.setAntiAlias(true);

                    // The background is drawn before super.dispatchDraw so that the children paint
                    // over it.
                    canvas.drawBitmap(bitmap, bitmapRect, layoutRect, mPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            super.dispatchDraw(canvas);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
