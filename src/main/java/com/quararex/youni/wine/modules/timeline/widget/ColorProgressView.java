/*
 * Spinning refresh indicator that draws a bitmap rotated about its center. startSpin posts a
 * runnable that lowers the angle by 8 degrees every 20 ms, about 400 degrees per second, until
 * stopSpin or detach. The view always measures to the bitmap's size.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

public class ColorProgressView extends View {
	int spinAngle;
	Bitmap bitmap;
	Matrix matrix;
	Paint paint;
	float pivotX;
	float pivotY;

	/**
	 * Reposts itself after each step, so it runs on the view's UI thread until its callbacks are
	 * removed.
	 */
	Runnable spinner = new Runnable() {
		@Override
		public void run() {
			spinAngle -= 8;
			invalidate();
			postDelayed(this, 20);
		}
	};

	@SuppressLint("NewApi")
	public ColorProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		paint = new Paint();
		paint.setFilterBitmap(true);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.refresh);

		// The bitmap is drawn on a software layer only when the SDK level is above 10.
		if (Build.VERSION.SDK_INT > 10) {
			/**
			 * Draw the bitmap on a software layer
			 */
			setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		}
	}

	public final void setBitmap(Bitmap b) {
		bitmap = b;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.rotate(spinAngle, pivotX, pivotY);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored, and a bitmap must be set before measuring.
		setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
		// Integer division: a 45 px bitmap gives pivot 22.
		pivotX = bitmap.getWidth() / 2;
		pivotY = bitmap.getHeight() / 2;
	}

	public final void setSpinAngle(int angle) {
		spinAngle = angle;
		invalidate();
	}

	public final void startSpin() {
		// Removing first keeps repeated startSpin calls from stacking runnables and spinning
		// faster.
		removeCallbacks(spinner);
		post(spinner);
	}

	public final void stopSpin() {
		removeCallbacks(spinner);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopSpin();
		// The bitmap is kept on detach, so a reattached view draws the same bitmap again.
	}
}
