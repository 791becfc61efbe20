package com.quararex.youni.mms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar under a voice message: its background drawable, covered from the left up to the
 * playing position (a percentage, 0 to 100).
 */
public class UserProgressBar extends View {
	private final Paint paint = new Paint();
	private int playProgress;

	public UserProgressBar(Context context) {
		this(context, null);
	}

	public UserProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x5533b5e5);
	}

	public void setProgressBackground(int drawableId) {
		setBackgroundResource(drawableId);
	}

	/** Values outside 0..100 are held at the nearer end. */
	public void setPlayProgress(int percent) {
		playProgress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	public int getPlayProgress() {
		return playProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (playProgress > 0) {
			canvas.drawRect(0, 0, getWidth() * playProgress / 100f, getHeight(), paint);
		}
	}
}
