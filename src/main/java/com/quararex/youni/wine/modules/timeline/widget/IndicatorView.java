/*
 * Page indicator that draws pageCount dots in a row. The current dot is fully opaque and the
 * others use alpha 77 of 255. The view measures exactly to the dots' bounds.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {
    private Paint paint;
    private int pageCount;
    private int currentPage;
    private int dotSpacing;
    private int dotRadius;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT > 10) {
            /**
             * Draw on a software layer
             */
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        float scale = getContext().getResources().getDisplayMetrics().density;
        dotSpacing = (int) (8 * scale + 0.5f);
        dotRadius = (int) (3 * scale + 0.5f);
    }

    public final void setPageCount(int pageCount) {
        // Layout is requested only on a real change, because the measured width depends on the
        // count.
        if (pageCount != this.pageCount) {
            this.pageCount = pageCount;
            requestLayout();
        }
    }

    /**
     * No bounds check is made; an index outside 0..pageCount-1 highlights no dot.
     */
    public final void setCurrentPage(int index) {
        currentPage = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cx = dotRadius;
        for (int i = 0; i < pageCount; i++) {
            if (i == currentPage) {
                paint.setAlpha(255);
            } else {
                paint.setAlpha(77);
            }
            // At density 2.0 the radius is 6 and the spacing 16, so dot i is centered at x = 6 + i
            // * 28.
            canvas.drawCircle(cx + i * (2 * dotRadius + dotSpacing), dotRadius, dotRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = dotRadius * 2;
        // Three pages give 2*6*3 + 2*16 = 68; zero pages give -16, clamped to 0 below.
        int width = 2 * dotRadius * pageCount + (pageCount - 1) * dotSpacing;
        width = width < 0 ? 0 : width;
        // Parent specs are ignored, so the view always wraps its dots.
        setMeasuredDimension(width, height);
    }

}
