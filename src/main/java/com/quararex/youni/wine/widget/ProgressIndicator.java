/*
 * Draws a horizontal bar: a faint track over the whole view, then an opaque fill from the left
 * edge whose width is progress times the view width.
 */
package com.quararex.youni.wine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressIndicator extends View {
	private Paint paint;
	private float progress;

	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
	}
	
	/**
	 * 0.5 on a 200 px wide view fills 100 px.
	 */
	public final void setProgress(float p) {
			progress = p;
			invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setColor(0x1f3b9fc9);
		
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		
		paint.setColor(0xff3b9fc9);

		canvas.drawRect(0, 0, progress * getWidth(), getHeight(), paint);
	}

}
