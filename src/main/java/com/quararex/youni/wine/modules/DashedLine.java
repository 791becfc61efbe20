/*
 * Draws one horizontal dashed line along the view's top edge, using a color and stroke width read
 * once from the DashedLine styleable attributes. Each onDraw builds a new stroke paint and a path
 * from the origin to the measured width, then applies a dash effect.
 */
package com.quararex.youni.wine.modules;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

public class DashedLine extends View {

	private int lineColor;
	private float lineWidth;

	public DashedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.DashedLine);
		// The indices 0 and 1 are positions within R.styleable.DashedLine; the defaults are white
		// and 1.
		lineColor = ta.getColor(0, Color.WHITE);
		lineWidth = ta.getDimension(1, 1f);
		ta.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(lineColor);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(lineWidth);

		Path path = new Path();
		path.lineTo(getMeasuredWidth(), 0);
		// Alternates 5-pixel dashes and gaps, with the pattern shifted by 1.
		PathEffect effects = new DashPathEffect(new float[] { 5, 5 }, 1);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);
	}
}
