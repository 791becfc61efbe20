/*
 * A one-pixel-high dashed horizontal divider with 5 dp dashes and 2 dp gaps. It uses a software
 * layer when the SDK level is above 11.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * 时间线分割虚线
 * 
 * 
 */
public class DashView extends View {
    Paint dashPaint;

    public DashView(Context context) {
        super(context);
        initPaint();
    }

    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public DashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @TargetApi(11)
    private void initPaint() {
        if (Build.VERSION.SDK_INT > 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        dashPaint = new Paint();
        dashPaint.setColor(0xff2b2c30);
        dashPaint.setStyle(Paint.Style.STROKE);
        float scale = getResources().getDisplayMetrics().density;
        // At density 2.0 this draws 10 px dashes and 4 px gaps.
        DashPathEffect dash = new DashPathEffect(new float[] { 5 * scale, 2 * scale }, 0);
        dashPaint.setPathEffect(dash);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to 1 px, and the width follows the parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.EXACTLY | 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint's default stroke width of 0 draws a hairline along the top edge.
        canvas.drawLine(0, 0, getMeasuredWidth(), 0, dashPaint);
    }

    public final void setDimmed(int color) {
        if (dashPaint != null) {
            dashPaint.setColor(0xffd5d5d5);
        }
    }
}
