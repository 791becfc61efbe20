package com.quararex.youni.modules.topbackground.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

/**
 * The pull-down header of a RefreshableListView: holds one child and shows as much of it as the
 * current height allows. The list sets the height while the finger drags and animates it open
 * (to the child's full height) or shut.
 */
public final class HeaderView extends ViewGroup {

	private final RefreshableListView listView;
	private int currentHeight;
	private int childHeight;
	private int startHeight;
	private int distance;
	private Bitmap background;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public HeaderView(Context context, RefreshableListView listView) {
		super(context);
		this.listView = listView;
	}

	@Override
	public final void addView(View child) {
		if (getChildCount() > 0) {
			throw new IllegalStateException("HeaderView can only have one child view");
		}
		super.addView(child);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (currentHeight < 0) {
			currentHeight = 0;
		}
		setMeasuredDimension(width, currentHeight);
		if (getChildCount() == 1) {
			View child = getChildAt(0);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			childHeight = child.getMeasuredHeight();
		}
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 1) {
			View child = getChildAt(0);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	/** A picture drawn behind the child, scaled to the header's width; null for none. */
	public final void setBackgroundBitmap(Bitmap bitmap) {
		background = bitmap;
		setWillNotDraw(false);
		invalidate();
	}

	@Override
	protected final void dispatchDraw(Canvas canvas) {
		if (background != null && !background.isRecycled() && getWidth() > 0) {
			float scale = getWidth() / (float) background.getWidth();
			matrix.setScale(scale, scale);
			canvas.drawBitmap(background, matrix, paint);
		}
		super.dispatchDraw(canvas);
	}

	public final int getCurrentHeight() {
		return currentHeight;
	}

	/** The full height of the child, which the header opens to. */
	public final int getMaxHeight() {
		return childHeight;
	}

	public final void setHeight(int height) {
		if (height != currentHeight) {
			currentHeight = Math.max(0, height);
			requestLayout();
		}
	}

	/** Whether the header is pulled far enough, half its child's height, to open on release. */
	public final boolean canExpand() {
		return currentHeight >= childHeight / 2;
	}

	/** Opens the header to the child's full height; returns the animation's length in ms. */
	public final long getExpandDuration() {
		return animate(childHeight, 3);
	}

	/** Closes the header to the given height; returns the animation's length in ms. */
	public final long animateTo(int height) {
		return animate(height, 4);
	}

	private long animate(int target, int msPerPixel) {
		startHeight = currentHeight;
		distance = target - startHeight;
		// A few ms per pixel, at most 350 ms.
		final long duration = Math.min(350, Math.abs(distance) * msPerPixel);
		if (duration == 0) {
			setHeight(target);
			return 0;
		}
		final long startTime = AnimationUtils.currentAnimationTimeMillis();
		new CountDownTimer(duration, 15L) {
			@Override
			public void onTick(long millisUntilFinished) {
				float t = (AnimationUtils.currentAnimationTimeMillis() - startTime) / (float) duration;
				t -= 1.0f;
				// Ease out: fast first, slow at the end.
				setHeight((int) (startHeight + (1.0f + t * t * t) * distance));
			}

			@Override
			public void onFinish() {
				setHeight(startHeight + distance);
			}
		}.start();
		return duration;
	}
}
