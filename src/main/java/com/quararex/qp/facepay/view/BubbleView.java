/*
 * Draws three translucent circles that rise one after another from the bottom edge, bowing
 * sideways, swelling then shrinking, and fading out near the top. While running, a posted runnable
 * ticks every 50 ms. Each tick advances each bubble's progress, starts the next bubble once the
 * previous one passes a threshold, hands the values to the Bubble objects and invalidates, so
 * onDraw only paints their current state. The bubbles are placed once, on the first measure pass
 * with a nonzero size, and start only begins ticking while the view is visible.
 */
package com.quararex.qp.facepay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class BubbleView extends View{

	private int width, height;	
	private Bubble bubble1, bubble2, bubble3;
	private boolean running;
	/**
	 * Progress runs from 0 to 1 over one rise, and -1 marks a bubble as idle and hidden, so only
	 * bubble1 is active at first.
	 */
	private float progress1 = 0f, progress2 = -1f, progress3 = -1f;


	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Radius of each bubble, 15 dp in pixels, for example 30 px at density 2.
		final int viewSize = (int)(15 * dm.density);
		final float alpha = 0.25f;
		final int color = 0xFFFFFFFF;
		bubble1 = new Bubble(viewSize, alpha, color);
		bubble2 = new Bubble(viewSize, alpha, color);
		bubble3 = new Bubble(viewSize, alpha, color);
		Interpolator interpolator = new DecelerateInterpolator();
		bubble1.setInterpolator(interpolator);
		bubble2.setInterpolator(interpolator);
		bubble3.setInterpolator(interpolator);
	}

	public final void setColorAlpha(int color, float alpha) {
		bubble1.setColor(color, alpha);
		bubble2.setColor(color, alpha);
		bubble3.setColor(color, alpha);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
		// Later measure passes keep the first size. The bases sit on the bottom edge at a quarter,
		// a half and three quarters of the width.
		if (width == 0 || height == 0) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			width = w;
			height = h;
			bubble1.layout(width >> 2, height, w, h);
			bubble2.layout(width >> 1, height, w, h);
			bubble3.layout((width >> 1) + (width >> 2), height, w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bubble1.draw(canvas);
		bubble2.draw(canvas);
		bubble3.draw(canvas);
	}

	public final void start() {
		if (getVisibility() == VISIBLE) {
			running = true;
			// Removing before posting keeps a single tick chain even when start is called
			// repeatedly.
			removeCallbacks(mTick);
			postDelayed(mTick, 50);
		}
	}

	public final void stop() {
		running = false;
		removeCallbacks(mTick);
	}

	private Runnable mTick = new Runnable() {
		@Override
		public final void run() {
			// Nothing is reposted on this path, so the chain ends once running is cleared.
			if (!running) {
				return;
			}
			if (progress1 >= 0) {
				// Each 50 ms tick adds 1/60, so a full rise takes 60 ticks, about 3 seconds.
				progress1 += (float)1 / (float)60;				
				if (progress1 > 1) {
					progress1 = -1;					
				}
			} else {
				// The restarts form a cycle: bubble1 restarts after bubble3 passes 0.5, bubble2
				// after bubble1 passes 0.3, and bubble3 after bubble2 passes 0.5.
				if (progress3 > 0.5f) {
					progress1 = 0;
				}
			}
			if (progress2 >= 0) {
				progress2 += (float)1 / (float)60;				
				if (progress2 > 1) {					
					progress2 = -1;
				}
			} else {
				if (progress1 > 0.3f) {
					progress2 = 0;					
				} 
			}
			if (progress3 >= 0) {
				progress3 += (float)1 / (float)60;				
				if (progress3 > 1) {					
					progress3 = -1;
				}
			} else {
				if (progress2 > 0.5f) {
					progress3 = 0;					
				} 
			}
			bubble1.update(progress1);
			bubble2.update(progress2);
			bubble3.update(progress3);
			invalidate();
			removeCallbacks(mTick);
			postDelayed(mTick, 50);
		}
	};	

	static final class Bubble {

		private int baseX, baseY, centerX, centerY, radius;
		private int alpha, viewWidth, viewHeight;
		private Paint paint;		
		private boolean visible = true;
		private Interpolator interpolator;
		private float scale;

		Bubble(int radius, float alpha, int color) {
			this.radius = radius;
			// Stored on the 0 to 255 scale so update can scale it; 0.25 becomes 63.
			this.alpha = (int)(alpha * 255);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xffffffff);
			paint.setAlpha(this.alpha);
		}

		final void layout(int x, int y, int w, int h) {
			viewWidth = w;
			viewHeight = h;
			baseX = x;
			baseY = y;
			centerX = baseX;
			centerY = baseY;
		}

		final void setColor(int color, float alpha) {
			paint.setColor(color);
			this.alpha = (int)(alpha * 255);
			paint.setAlpha(this.alpha);
		}

		final void update(float animatedFraction) {
			if (animatedFraction < 0) {
				visible = false;
				return;
			}
			visible = true;
			if (interpolator != null) {
				animatedFraction = interpolator.getInterpolation(animatedFraction);
			}
			// k is how far the bubble has risen in pixels. With f = k / viewHeight, the x offset
			// is s * f * (f - 1), which is zero at both ends and -s/4 at f = 0.5, so the bubble
			// bows left by viewWidth/4 - radius. For example, width 400 and radius 30 give s = 280
			// and a 70 px swing.
			final float k = animatedFraction * viewHeight;
			final int s = ((viewWidth >> 2) - radius) * 4;
			centerX = (int)(s * k * k / (viewHeight * viewHeight) - s * k / viewHeight + baseX);
			centerY = (int)(baseY - k);
			// Scale grows from 0.5 to 1 over the first half and shrinks back to 0.5 after it.
			// Alpha rises from 0.7 to full over the first half, then falls linearly to 0 at the
			// end.
			if (animatedFraction > 0.5) {
				scale = 0.5f * (1 - animatedFraction) * 2 + 0.5f;  
				paint.setAlpha((int)(alpha * 2 * (1 - animatedFraction)));
			} else {
				scale = 0.5f * animatedFraction * 2 + 0.5f;  
				paint.setAlpha((int)(alpha * (0.7f + 2 * animatedFraction * 0.3f)));
			}
		}

		final void draw(Canvas canvas) {
			if (visible) {
				canvas.drawCircle(centerX, centerY, radius * scale, paint);
			}
		}

		final void setInterpolator(Interpolator i) {
			interpolator = i;
		}
	}
}
