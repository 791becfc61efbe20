/*
 * Draws a glow bitmap centred in the view, enlarged according to setLevel. setLevel maps a level
 * to level * 2 - 40 and redraws only when that value changes. onDraw draws the bitmap only when
 * the value is positive, growing it on every side by scale times the value. The bitmap is recycled
 * on detach and decoded again on reattach.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

public class LightView extends View {
	private Bitmap lightBitmap;
	private Paint paint;
	private Rect srcRect;
	private Rect lightRect;
	private Rect glowRect;
	private float scale;
	private int level;

	public LightView(Context context) {
		this(context, null);
	}

	public LightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		lightBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_audio_record_light);
		paint = new Paint();
		srcRect = new Rect(0, 0, lightBitmap.getWidth(),
				lightBitmap.getHeight());

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Decodes again only when an earlier detach recycled the bitmap.
		if (lightBitmap != null && lightBitmap.isRecycled()) {
			lightBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_audio_record_light);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (lightBitmap != null) {
			lightBitmap.recycle();
		}
	}

	public final void setLevel(int level) {
		// For example, level 20 gives 0 and draws nothing, while level 35 gives 30.
		int lightRadio = level * 2 - 40;
		if (lightRadio != this.level) {
			this.level = lightRadio;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The geometry is computed on the first draw, after measuring, and then reused.
		if (lightRect == null) {
			int left = (getMeasuredWidth() - lightBitmap.getWidth()) / 2;
			int top = (getMeasuredHeight() - lightBitmap.getHeight()) / 2;
			lightRect = new Rect(left, top, left + lightBitmap.getWidth(), top
					+ lightBitmap.getHeight());
			glowRect = new Rect();
			// Scale is the left margin divided by 300, so a value of 300 grows the bitmap by the
			// full left margin; for example, left 60 gives scale 0.2, and a value of 30 gives an
			// offset of 6.
			scale = (float) (1.0d * left / 300);
		}
		if (level > 0) {
			int offset = (int) (scale * level);
			glowRect.left = lightRect.left - offset;
			glowRect.top = lightRect.top - offset;
			glowRect.right = lightRect.right + offset;
			glowRect.bottom = lightRect.bottom + offset;
			canvas.drawBitmap(lightBitmap, srcRect, glowRect, paint);
		}
	}

}
