package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

/**
 * Page indicator: dotCount dots, with the one at selectedIndex drawn as current.
 */
public class DotView extends View {
    private Bitmap currentBitmap;
    private Bitmap noneBitmap;
    private int dotCount = 3;
    private int dotSpacing;
    private int selectedIndex;
    private Paint paint = new Paint();

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp rounded to pixels, for example 6 px at density 1.5.
        this.dotSpacing = (int)(4.0F * getResources().getDisplayMetrics().density + 0.5F);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bitmaps are freed on detach and decoded again on attach, so the view can be reattached.
        super.onDetachedFromWindow();

        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }

        if (noneBitmap != null) {
            noneBitmap.recycle();
            noneBitmap = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (currentBitmap == null) {
            currentBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.dot_current);
        }

        if (noneBitmap == null) {
            noneBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.dot_none);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size depends on currentBitmap, which exists only while attached.
        if (dotCount != 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    currentBitmap.getHeight(), MeasureSpec.EXACTLY);
            // With 3 dots of width 10 and spacing 6, the width is 3*10 + 2*6 = 42 px.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(currentBitmap
                    .getWidth() * dotCount + dotSpacing * (dotCount - 1),
                    MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dotMargin = 0;
        
        for (int i = 0; i < dotCount; i++) {
            Bitmap bitmap;
            
            if (selectedIndex == i) {
                bitmap = currentBitmap;
            } else {
                bitmap = noneBitmap;
            }
            
            canvas.drawBitmap(bitmap, dotMargin, 0.0f, paint);
            // Advances by the width of the bitmap just drawn, so current and none images may
            // differ in size.
            dotMargin += bitmap.getWidth() + dotSpacing;
        }
    }

}
