/*
 * Paints a shared top background bitmap behind the children of a linear layout. On each draw pass
 * the bitmap is fetched from TopBackgroundManager when none is held or the held one was recycled.
 * It is then stretched horizontally to the layout's measured width and drawn before
 * super.dispatchDraw, so children paint over it.
 */
package com.quararex.youni.modules.topbackground.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quararex.youni.modules.topbackground.TopBackgroundManager;

public class LinearLayoutWithTopBackground extends LinearLayout {

	private Matrix matrix = new Matrix();
	private Paint paint = new Paint();
	Bitmap background;

	public LinearLayoutWithTopBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutWithTopBackground(Context context) {
		super(context);
	}

	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	protected void dispatchDraw(Canvas canvas) {
		// The fetch uses the view's current height, and the bitmap is refetched only when it is
		// missing or recycled, so a bitmap fetched before layout is kept until it is recycled.
		if (background == null || background.isRecycled()) {
			background = TopBackgroundManager.getTopBackground(getContext(), getHeight());
		}
		if (background != null && !background.isRecycled()) {
			// Only the width is scaled: a 540-pixel bitmap in a 1080-pixel view gives sx 2, while
			// the height stays at the bitmap's own pixel rows.
			float sx = getMeasuredWidth() * 1.f / background.getWidth();
			float sy = 1;
			canvas.save();
			matrix.setScale(sx, sy);
			canvas.drawBitmap(background, matrix, paint);
			canvas.restore();
		}
		super.dispatchDraw(canvas);
	}

}
