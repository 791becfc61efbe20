/*
 * An ImageView that pans with one finger and zooms with two by changing its image matrix,
 * switching to MATRIX scale type at the first change. onTouchEvent runs a state machine in
 * touchMode. A 20-pixel slop tells a tap, reported through the overridable onClick, from a drag. A
 * 10-pixel slop tells a resting pinch from an active one.
 */
package com.quararex.youni.modules.backpicture.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、缩放的ImageView
 */
public class ZoomableImageView extends ImageView {

	private Matrix imageMatrix;
	/**
	 * Only ACTION_DOWN and a tap's ACTION_UP reset this, so after a drag or pinch the last state
	 * stays until the next ACTION_DOWN.
	 */
	private int touchMode = 0;// 1:down 2:pointer 3:move 4:pointer move
	private PointF midPoint = new PointF();
	private float lastDistanceX = 0;
	private float lastDistanceY = 0;
	private PointF lastTouch = new PointF();

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the signed x (i == 0) or y (i == 1) gap between the first two pointers. Any other i,
	 * or an exception from the event, gives 0.
	 */
	private static float pointerDelta(MotionEvent event, int i) {
		float result = 0.0f;
		try {
			if (i == 0) {
				result = event.getX(0) - event.getX(1);
			} else if (i == 1) {
				result = event.getY(0) - event.getY(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * postTranslate adds the shift after the existing transform, so earlier pans and zooms are
	 * kept.
	 */
	private void translateImage(float x, float y) {
		this.setScaleType(ScaleType.MATRIX);
		float m[] = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		imageMatrix = this.getImageMatrix();
		imageMatrix.getValues(m);
		imageMatrix.postTranslate(x, y);
		imageMatrix.getValues(m);
		this.setImageMatrix(imageMatrix);
		imageMatrix = this.getImageMatrix();
		imageMatrix.getValues(m);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int touchType = event.getAction();
		switch (touchType & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchMode = 1;
			lastTouch.set(event.getX(), event.getY());
			imageMatrix = this.getImageMatrix();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistanceX = pointerDelta(event, 0);
			lastDistanceY = pointerDelta(event, 1);
			// A pinch starts only when the fingers are more than 20 px apart on an axis. If a drag
			// was running, the first finger's movement since the last MOVE is applied first.
			if (Math.abs(lastDistanceX) > 20f || Math.abs(lastDistanceY) > 20f) {
				midPoint.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
				if (touchMode == 3) {
					float x = event.getX() - lastTouch.x;
					float y = event.getY() - lastTouch.y;
					translateImage(x, y);
				}
				touchMode = 2;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				if (Math.abs(event.getX() - lastTouch.x) > 20f || Math.abs(event.getY() - lastTouch.y) > 20f) {
					touchMode = 3;
					lastTouch.set(event.getX(), event.getY());
				}
			} else if (touchMode == 3) {
				float x = event.getX() - lastTouch.x;
				float y = event.getY() - lastTouch.y;
				translateImage(x, y);
				lastTouch.set(event.getX(), event.getY());
			} else if (touchMode == 2) {
				float distanceX = pointerDelta(event, 0);
				float distanceY = pointerDelta(event, 1);
				if (Math.abs(distanceX - lastDistanceX) > 10f || Math.abs(distanceY - lastDistanceY) > 10f) {
					touchMode = 4;
					lastDistanceX = distanceX;
					lastDistanceY = distanceY;
				}
			} else if (touchMode == 4) {
				float distanceX = pointerDelta(event, 0);
				float distanceY = pointerDelta(event, 1);
				// The scale is the ratio of the current finger distance to the previous one: 300
				// px growing to 330 px gives 1.1. Ratios outside (0.8, 1.5) are skipped as jumps,
				// but the distances above still advance.
				float scaleX = (float) (Math.hypot(distanceX, distanceY) / Math.hypot(lastDistanceX, lastDistanceY));
				float scaleY = scaleX;
				lastDistanceX = distanceX;
				lastDistanceY = distanceY;
				if (!(scaleX > 0.8 && scaleX < 1.5 && scaleY > 0.8 && scaleY < 1.5)) {
					break;
				}

				setScaleType(ScaleType.MATRIX);
				float m[] = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
				imageMatrix = this.getImageMatrix();
				imageMatrix.getValues(m);
				// The zoom pivots on the view centre, not on the fingers.
				imageMatrix.postScale((scaleX + scaleY) / 2, (scaleX + scaleY) / 2, this.getWidth() / 2, this.getHeight() / 2);
				imageMatrix.getValues(m);

				this.setImageMatrix(imageMatrix);
				imageMatrix = this.getImageMatrix();
				imageMatrix.getValues(m);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Counts as a click only when the finger went down and up without passing the 20-pixel
			// slop.
			if (touchMode == 1) {
				touchMode = 0;
				onClick();
			}
			break;
		}
		return true;
	}

	/**
	 * Empty hook; subclasses override it to react to a tap.
	 */
	public void onClick() {
	}
}
