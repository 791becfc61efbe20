/*
 * Paints a filled bar from the left edge, shouldBeWidth pixels wide and the view's full measured
 * height, in the progress colour; callers set the public width and must invalidate the view to see
 * it redrawn.
 */
package com.quararex.youni.wine.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

public class ProgressView extends View {

    private final Paint mPaint = new Paint();

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public int shouldBeWidth;

    private void init() {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.wine_record_progress_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width of zero or less draws nothing beyond what super.onDraw draws.
        if (shouldBeWidth > 0)
            canvas.drawRect(0, 0, shouldBeWidth, getMeasuredHeight(), mPaint);
    }

}
