package com.quararex.qp.facepay.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Turns a plain view into a dashed horizontal line across its middle.
 */
public final class DashLineStyler {
	private static final int LINE_COLOR = 0xFFCCCCCC;

	private DashLineStyler() {
	}

	public static void style(View line) {
		if (line == null) {
			return;
		}
		// Dash effects are drawn only by the software renderer.
		line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		float density = line.getResources().getDisplayMetrics().density;
		line.setBackgroundDrawable(new DashDrawable(density));
	}

	private static final class DashDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DashDrawable(float density) {
			paint.setColor(LINE_COLOR);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1f, density));
			paint.setPathEffect(new DashPathEffect(new float[] { 4 * density, 3 * density }, 0));
		}

		@Override
		public void draw(Canvas canvas) {
			float y = getBounds().exactCenterY();
			canvas.drawLine(getBounds().left, y, getBounds().right, y, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
