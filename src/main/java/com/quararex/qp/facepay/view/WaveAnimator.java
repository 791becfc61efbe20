package com.quararex.qp.facepay.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * The waves of FacePayView: circles that spread from the middle of the view and fade as they
 * grow, while idle; a fade dims them out.
 */
final class WaveAnimator {
	private static final long PERIOD_MS = 2400;
	private static final int WAVES = 3;

	private final View host;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int width, height;
	private boolean running;
	private long startTime;
	private float fraction = 1f;

	WaveAnimator(View host, float density) {
		this.host = host;
		this.density = density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
	}

	final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	final void start() {
		if (!running) {
			running = true;
			fraction = 1f;
			startTime = SystemClock.uptimeMillis();
			host.postInvalidateOnAnimation();
		}
	}

	final void stop() {
		running = false;
	}

	final void setFraction(float value) {
		fraction = value;
	}

	final void onFadeStart() {
		running = false;
	}

	final void onFadeEnd() {
		fraction = 0f;
	}

	final void draw(Canvas canvas) {
		if (width == 0 || fraction <= 0f) {
			return;
		}
		long elapsed = SystemClock.uptimeMillis() - startTime;
		float maxRadius = Math.min(width, height) / 2f;
		float minRadius = 60 * density;
		for (int i = 0; i < WAVES; i++) {
			float phase = ((elapsed + i * PERIOD_MS / WAVES) % PERIOD_MS) / (float) PERIOD_MS;
			float radius = minRadius + (maxRadius - minRadius) * phase;
			paint.setColor(0x3898F2 | ((int) (255 * (1 - phase) * fraction) << 24));
			canvas.drawCircle(width >> 1, height >> 1, radius, paint);
		}
		if (running) {
			host.postInvalidateOnAnimation();
		}
	}
}
