package com.quararex.qp.facepay.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * The ring of FacePayView: it sits at the middle of the view and breathes while idle; dragging
 * moves it up (pay) or down (receive), and a fade turns the breathing off.
 */
final class RingAnimator {
	private static final long PERIOD_MS = 1600;

	private final View host;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** The y of the ring's centre, in pixels from the top of the view. */
	int position;
	private int width, height;
	private float centerY;
	private boolean running;
	private long startTime;
	private float fraction = 1f;

	RingAnimator(View host, float density) {
		this.host = host;
		this.density = density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * density);
		paint.setColor(0xFF3898F2);
	}

	final void setSize(int w, int h) {
		width = w;
		height = h;
		position = h >> 1;
		applyPosition();
	}

	/** Takes position as the ring's place, kept inside the view. */
	final void applyPosition() {
		if (position < 0) {
			position = 0;
		} else if (height > 0 && position > height) {
			position = height;
		}
		centerY = position;
	}

	final void moveBy(float dy) {
		position += (int) dy;
		applyPosition();
		host.invalidate();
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

	/** How much of the breathing still shows while the fade runs, from 1 down to 0. */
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
		if (width == 0) {
			return;
		}
		float base = 60 * density;
		float breath = 0f;
		if (running) {
			long t = (SystemClock.uptimeMillis() - startTime) % PERIOD_MS;
			breath = (float) Math.sin(Math.PI * t / PERIOD_MS);
			host.postInvalidateOnAnimation();
		}
		float radius = base + 8 * density * breath * fraction;
		canvas.drawCircle(width >> 1, centerY, radius, paint);
	}
}
