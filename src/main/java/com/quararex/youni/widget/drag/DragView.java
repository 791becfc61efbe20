/*
 * Floating bitmap view that a WindowManager moves during a drag; it measures to the bitmap's size,
 * draws the bitmap shrunk when scale is below 0.999, and recycles the bitmap once detached, so it
 * cannot be shown again.
 */
package com.quararex.youni.widget.drag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;

public final class DragView extends View
{
	private Bitmap bitmap;
	private WindowManager windowManager;
	private int touchOffsetX;
	private int touchOffsetY;
	private WindowManager.LayoutParams layoutParams;
	private float scale;
	private Paint paint;

	DragView(android.content.Context context)
	{
		super(context);
	}

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
	}

	protected final void onDraw(Canvas canvas)
	{
		float scale = this.scale;
		// Example: width 100 and scale 0.9 give padding (100 - 90) / 2 = 5, and that width-based
		// padding is applied on both axes.
		if (scale < 0.999F)
		{
			float padding = (((float) bitmap.getWidth()) - ((float) bitmap.getWidth()) * scale) / 2.0F;
			canvas.translate(padding, padding);
			canvas.scale(scale, scale);
		}
		canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
	}

	protected final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		bitmap.recycle();
	}

	final void updatePosition(int x, int y)
	{
		WindowManager.LayoutParams layoutParams = this.layoutParams;
		// Places the window so the touch point keeps its offset inside the bitmap.
		layoutParams.x = x - touchOffsetX;
		layoutParams.y = y - touchOffsetY;
		windowManager.updateViewLayout(this, layoutParams);
	}

	final void removeFromWindow()
	{
		windowManager.removeView(this);
	}
}
