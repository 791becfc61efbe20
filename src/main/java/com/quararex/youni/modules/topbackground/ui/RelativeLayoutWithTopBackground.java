/*
 * Relative layout that can paint a shared top background bitmap, optionally blurred, behind its
 * children. On each draw pass while enabled, it fetches the bitmap from TopBackgroundManager when
 * none is held or the held one was recycled. It stretches the bitmap to the measured width at
 * native height and draws it before the children.
 */
package com.quararex.youni.modules.topbackground.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quararex.youni.modules.minipage.BitmapUtils;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;

public class RelativeLayoutWithTopBackground extends RelativeLayout {

	private Matrix matrix = new Matrix();
	private Paint paint = new Paint();
	private Bitmap background;
	/**
	 * Read on every draw; because the setter does not invalidate, a change shows on the next draw
	 * pass, and disabling keeps the held bitmap.
	 */
	private boolean topBackgroundEnabled = true;
	/**
	 * When true, each newly fetched bitmap is replaced by the result of BitmapUtils.blur before it
	 * is kept.
	 */
	private boolean blurBackground = false;

	public RelativeLayoutWithTopBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutWithTopBackground(Context context) {
		super(context);
	}

	public RelativeLayoutWithTopBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
	
	public final void setTopBackgroundEnabled(boolean enabled) {
		this.topBackgroundEnabled = enabled;
	}

	protected void dispatchDraw(Canvas canvas) {
		if (topBackgroundEnabled) {
			// Refetch and blur happen only when the bitmap is missing or recycled, so later draws
			// reuse the held, already blurred bitmap.
			if (background == null || background.isRecycled()) {
				background = TopBackgroundManager.getTopBackground(getContext(), getHeight());
				if (blurBackground) {
					background = BitmapUtils.blur(background, 2, true);
				}
			}
			if (background != null && !background.isRecycled()) {
				// Width scale only: a 720-pixel bitmap in a 1440-pixel layout gives sx 2, with sy
				// fixed at 1.
				float sx = getMeasuredWidth()*1.f/background.getWidth();
				float sy = 1;
				canvas.save();
				matrix.setScale(sx, sy);
				canvas.drawBitmap(background, matrix, paint);
				canvas.restore();
			}
		}
		super.dispatchDraw(canvas);
	}

}
