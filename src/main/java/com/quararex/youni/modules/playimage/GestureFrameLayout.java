/*
 * Runs a touch state machine in dispatchTouchEvent, tracked by touchMode. It reports gestures to a
 * GestureCallback and decides, for each event, whether its children get the real event or an
 * ACTION_CANCEL copy. While dragging, it reads the ImageGallery's overflow bits (1, 2, 4, 8) and
 * refreshes them through updateEdgeFlags, so drags the gallery cannot absorb go to the callback
 * instead. ACTION_UP after any non-tap gesture uses gallery without a null check, so setGallery
 * must be called before such touches arrive.
 */
package com.quararex.youni.modules.playimage;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.quararex.youni.utils.DebugLog;

/**
 * Frame layout that watches all touch events passing to its children to
 * detect drags and pinch zooms.
 */
public class GestureFrameLayout extends FrameLayout {

	/**
	 * The modes are 0 idle, 1 finger down, 2 second finger down, 3 dragging and 4 zooming. Only
	 * ACTION_DOWN (to 1) and ACTION_UP from 1 (to 0) reset it, so modes 3 and 4 last until the
	 * next touch.
	 */
	private int touchMode = 0;
	private PointF midPoint = new PointF();
	/**
	 * The per-axis distances between the two pointers, used as the baseline for the next zoom
	 * ratio.
	 */
	private float lastSpacingX = 0;
	private float lastSpacingY = 0;
	/**
	 * Holds the down point, and during a drag the point of the previous move, so each drag delta
	 * is incremental.
	 */
	private PointF startPoint = new PointF();

	private boolean touchEnabled = true;

	private GestureCallback callback;

	public interface GestureCallback {
		public void onTouchDown();

		public void onZoomStart();

		public void onZoom(float scale);

		public void onScroll2(float dx, float dy);

		public void onTouchUp();

	}

	ImageGallery gallery;

	public GestureFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setGallery(ImageGallery gallery) {
		this.gallery = gallery;
	}

	/**
	 * Direction 0 measures along x and 1 along y; any other value gives 0. If the event has fewer
	 * than two pointers, getX(1) or getY(1) throws, and the exception is printed and 0 is
	 * returned.
	 */
	private static float getPointerSpacing(MotionEvent event, int direction) {
		float spacing = 0;
		try {
			if (direction == 0) {
				spacing = Math.abs(event.getX(0) - event.getX(1));
			} else if (direction == 1) {
				spacing = Math.abs(event.getY(0) - event.getY(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spacing;
	}

	public final void setListener(GestureCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		String message = "dispatchTouchEvent in GestureFrameLayout with event = "
				+ event.getAction() + " " + event.getX() + " " + event.getY();
		DebugLog.debug();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchMode = 1;
			startPoint.set(event.getX(), event.getY());

			if (callback != null) {
				callback.onTouchDown();
			}
			break;

		case MotionEvent.ACTION_UP:
			// After a drag or zoom, refreshes the gallery's flags if any flag is set.
			if (touchMode != 1) {
				int flags = gallery.getOverflowFlags();
				if (flags != 0) {
					gallery.updateEdgeFlags();
				}
			}
			if (touchMode == 1) {
				touchMode = 0;
			}
			if (callback != null) {

				callback.onTouchUp();
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			lastSpacingX = getPointerSpacing(event, 0);
			lastSpacingY = getPointerSpacing(event, 1);

			// A second finger only counts when it is more than 20 px from the first on either
			// axis. If a drag was under way, the callback first gets the offset since startPoint.
			if (lastSpacingX > 20 || lastSpacingY > 20) {
				midPoint.set((event.getX(0) + event.getX(1)) / 2.0f,
						(event.getY(0) + event.getY(1)) / 2.0f);
				if (touchMode == 3) {
					if (callback != null) {
						callback.onScroll2(event.getX() - startPoint.x,
								event.getY() - startPoint.y);
					}
				}
				touchMode = 2;
			}
			// Whatever the mode, children receive a cancel copy of this pointer-down event, and
			// the copy is recycled after dispatch.
			MotionEvent cancelEvent = MotionEvent.obtain(event);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			// cancel the ImageGallery's action
			boolean handled = super.dispatchTouchEvent(cancelEvent);
			cancelEvent.recycle();
			return handled;
		}

		case MotionEvent.ACTION_MOVE:
			// Movements within 20 px of the down point are swallowed without reaching the
			// children. Crossing that distance starts a drag, measured from the point where it was
			// crossed.
			if (touchMode == 1) {
				if (Math.abs(event.getX() - startPoint.x) > 20
						|| Math.abs(event.getY() - startPoint.y) > 20) {
					touchMode = 3;
					startPoint.set(event.getX(), event.getY());
				}
				return false;
			} else if (touchMode == 3) {
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				startPoint.set(event.getX(), event.getY());
				if (gallery != null) {
					// Flags are refreshed when neither bit 1 nor bit 2 is set, or when the
					// movement matches the direction tested for a set bit. Otherwise the cached
					// flags are used.
					int flags = gallery.getOverflowFlags();
					boolean isLeft = ((flags & 1) == 1);
					boolean isRight = ((flags & 2) == 2);
					boolean isTop = ((flags & 4) == 4);
					boolean isBottom = ((flags & 8) == 8);

					if (!isLeft && !isRight) {
						flags = gallery.updateEdgeFlags();
					} else if (isRight && dx < 0) {
						flags = gallery.updateEdgeFlags();
					} else if (isLeft && dx > 0) {
						flags = gallery.updateEdgeFlags();
					} else if (isBottom && dy < 0) {
						flags = gallery.updateEdgeFlags();
					} else if (isTop && dy > 0) {
						flags = gallery.updateEdgeFlags();
					}

					isLeft = ((flags & 1) == 1);
					isRight = ((flags & 2) == 2);
					isTop = ((flags & 4) == 4);
					isBottom = ((flags & 8) == 8);
					// The callback takes the drag and the gallery gets a cancel when only bit 1 is
					// set and dx > 0, when only bit 2 is set and dx < 0, or when both are set. For
					// example, with flags of 1, dx = +6 goes to onScroll2(6, dy), while dx = -6
					// goes to the gallery.
					if (isLeft && !isRight) {
						if (dx > 0) {
							MotionEvent cancelEvent = MotionEvent
									.obtain(event);
							cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
							// cancel the ImageGallery's action
							if (callback != null) {
								callback.onScroll2(dx, dy);
							}
							boolean handled = super.dispatchTouchEvent(cancelEvent);
							cancelEvent.recycle();
							return handled;
						} else {
							return super.dispatchTouchEvent(event);
						}
					} else if (isRight && !isLeft) {
						if (dx < 0) {
							MotionEvent cancelEvent = MotionEvent
									.obtain(event);
							cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
							// cancel the ImageGallery's action
							if (callback != null) {
								callback.onScroll2(dx, dy);
							}
							boolean handled = super.dispatchTouchEvent(cancelEvent);
							cancelEvent.recycle();
							return handled;
						} else {
							return super.dispatchTouchEvent(event);
						}
					} else if (isLeft && isRight) {
						MotionEvent cancelEvent = MotionEvent.obtain(event);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						// cancel the ImageGallery's action
						if (callback != null) {
							callback.onScroll2(dx, dy);
						}
						boolean handled = super.dispatchTouchEvent(cancelEvent);
						cancelEvent.recycle();
						return handled;
					}

					// Both branches pass the real event on; bits 4 and 8 only add a vertical-only
					// callback.
					if (isTop || isBottom) {
						if (callback != null) {
							callback.onScroll2(0, dy);
						}
						return super.dispatchTouchEvent(event);
					} else {
						return super.dispatchTouchEvent(event);
					}
				}
				return super.dispatchTouchEvent(event);

			} else if (touchMode == 2) {

				float newSpacingX = getPointerSpacing(event, 0);
				float newSpacingY = getPointerSpacing(event, 1);

				// Zoom begins only after the spacing changes by more than 10 px on either axis,
				// and the spacing at that moment becomes the baseline.
				if (Math.abs(newSpacingX - lastSpacingX) > 10
						|| Math.abs(newSpacingY - lastSpacingY) > 10) {
					touchMode = 4;
					lastSpacingX = newSpacingX;
					lastSpacingY = newSpacingY;

					if (callback != null)
						callback.onZoomStart();
				}

			} else if (touchMode == 4) {

				float newSpacingX = getPointerSpacing(event, 0);
				float newSpacingY = getPointerSpacing(event, 1);
				// The scale is the average of the per-axis ratios. For example, x spacing going
				// from 100 to 110 and y from 50 to 55 gives (1.1 + 1.1) / 2 = 1.1.
				float scale = 0;
				if (lastSpacingX != 0)
					scale += newSpacingX / lastSpacingX;
				if (lastSpacingY != 0)
					scale += newSpacingY / lastSpacingY;
				scale = scale / 2.0f;

				// A ratio outside 0.25 to 4 is ignored and the baseline is kept, so each reported
				// scale is relative to the last accepted step. Zoom moves never reach children.
				if (scale > 0.25 && scale < 4.0) {
					lastSpacingX = newSpacingX;
					lastSpacingY = newSpacingY;
					if (callback != null)
						callback.onZoom(scale);
				}
				return true;

			}

			break;
		}
		return super.dispatchTouchEvent(event);
	}

}
