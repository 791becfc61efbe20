package com.quararex.youni.wine.widget.imageview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineMedia;

/**
 * A gallery page with one image that can be zoomed with two fingers (up to three times) and then
 * moved with one. While zoomed it keeps horizontal drags until its edge is reached.
 */
public final class ScaleableImageView extends BasicLazyLoadImageView implements Scrollable {
	private static final float MAX_SCALE = 3f;

	private final ScaleGestureDetector scaleDetector;
	private float scale = 1f;
	private float lastX;
	private float lastY;

	public ScaleableImageView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setScale(scale * detector.getScaleFactor());
				return true;
			}
		});
	}

	/**
	 * Shows the cached thumbnail at once, then the full image once loaded.
	 */
	public final void setMedia(WineMedia media, boolean selected) {
		setTag(media);
		loadCached(media.contentThumbnailUrl);
		loadUrl(media.contentResourceUrl);
	}

	public final void setOnImageClickListener(View.OnClickListener listener) {
		setOnClickListener(listener);
	}

	public final void setOnImageLongClickListener(View.OnLongClickListener listener) {
		setOnLongClickListener(listener);
	}

	public final void resetScale() {
		setScale(1f);
	}

	private void setScale(float newScale) {
		scale = Math.max(1f, Math.min(MAX_SCALE, newScale));
		setScaleX(scale);
		setScaleY(scale);
		moveBy(0, 0);
	}

	/** Moves the zoomed image, keeping its edges outside the view. */
	private void moveBy(float dx, float dy) {
		float maxX = (scale - 1f) * getWidth() / 2f;
		float maxY = (scale - 1f) * getHeight() / 2f;
		setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
		setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
	}

	@Override
	public final boolean canScroll(int dxMove) {
		if (scale <= 1f) {
			return false;
		}
		float maxX = (scale - 1f) * getWidth() / 2f;
		return dxMove > 0 ? getTranslationX() < maxX : getTranslationX() > -maxX;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Raw coordinates, as the view itself moves under the finger.
		float x = event.getRawX();
		float y = event.getRawY();
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && scale > 1f) {
			moveBy(x - lastX, y - lastY);
		}
		lastX = x;
		lastY = y;
		return super.onTouchEvent(event) || scale > 1f;
	}
}
