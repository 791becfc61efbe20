package com.quararex.youni.wine.recorder;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/*
 * Used to handle multi-touch event
 */
public class WineImageTouchListener implements View.OnTouchListener {
    //constants for Action
    private static final int ACTION_IDLE = 0;
    /**
     * A drag only becomes a translation (ACTION_TRANS) after the finger moves more than 20 px;
     * likewise ZOOM becomes SCALE after a 10 px distance change.
     */
    private static final int ACTION_DRAG = 1; // drag and translate is two-steps gesture
    private static final int ACTION_ZOOM = 2;
    private static final int ACTION_TRANS = 3;
    private static final int ACTION_SCALE = 4;

    private int mAction = ACTION_IDLE;
    private PointF mFingerCenter = new PointF();
    private float mFingerDistance_x = 0;
    private float mFingerDistance_y = 0;
    private PointF mFingerStart = new PointF();

    private static final boolean DEBUG = false;
    private static final String TAG = "WineImageTouchListener";

    private ImageView imageView;

    /*
     * Get distance between two fingers
     */
    private float fingerDistance(MotionEvent event, int xy) {
        float x = 0;
        try {
            if (xy == 0) {
                // Requires two pointers; with one pointer the exception is logged and 0 is
                // returned.
                x = event.getX(0) - event.getX(1);
            } else if (xy == 1) {
                x = event.getY(0) - event.getY(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    /**
     * Calculate the center position of finger
     */
    private void fingerCenter(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /*
     * For notification of multi-touch event to its container.
     */
    public interface WineImageTouchResponser {
        /**
         * Called when first finger is down. 
         */
        void onFirstFingerDown();

        /**
         * Called when first finger is up after a drag or a scale.
         */
        void onFirstFingerUp();

        /**
         * Called when dragging by first finger.
         * 
         * @param offsetHorizontal horizontal movement since the last reported position.
         * @param offsetVertical vertical movement since the last reported position.
         */
        void onTranslate(float offsetHorizontal, float offsetVertical);

        /**
         * Called when the second finger starts scaling.
         */
        void onSecondFingerDown();

        /**
         * Used to scale one or several elements.
         * 
         * @param scaleHorizontal the horizontal scale value.
         * @param scaleVertical the vertical scale value.
         */
        void onScale(float scaleHorizontal, float scaleVertical);
    }

    private WineImageTouchResponser mTouchResponser;

    public void setTouchResponser(WineImageTouchResponser tr) {
        mTouchResponser = tr;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mAction = ACTION_DRAG;
            mFingerStart.set(event.getX(), event.getY());

            mTouchResponser.onFirstFingerDown();
            break;
        case MotionEvent.ACTION_UP:
            // onFirstFingerUp fires only for a tap-drag or a finished scale, not after
            // ACTION_TRANS or ACTION_ZOOM.
            if (mAction == ACTION_DRAG || mAction == ACTION_SCALE) {
                mAction = ACTION_IDLE;

                mTouchResponser.onFirstFingerUp();

            }

            break;

        /*
         * When two finger down. Two finger down will trigger this
         * function to set initial values.
         */
        case MotionEvent.ACTION_POINTER_DOWN:
            mFingerDistance_x = fingerDistance(event, 0);
            mFingerDistance_y = fingerDistance(event, 1);

            // The absolute difference is tested, so the second finger may be on either side of the
            // first.
            if (Math.abs(mFingerDistance_x) > 20 || Math.abs(mFingerDistance_y) > 20) {
                fingerCenter(mFingerCenter, event);
                if (mAction == ACTION_TRANS) {
                    mTouchResponser.onTranslate(
                            event.getX() - mFingerStart.x, 
                            event.getY() - mFingerStart.y);
                }
                mAction = ACTION_ZOOM;
            } else { // we think two fingers are too closed, we just ignore.
                break;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (mAction == ACTION_ZOOM || mAction == ACTION_SCALE) {
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mAction = ACTION_DRAG;
                mFingerStart.set(event.getX(remaining), event.getY(remaining));
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mAction == ACTION_DRAG) {
                if ((Math.abs(event.getX() - mFingerStart.x) > 20)
                        || (Math.abs(event.getY() - mFingerStart.y) > 20)) {
                    mAction = ACTION_TRANS;
                    mFingerStart.set(event.getX(), event.getY());
                }
            } else if (mAction == ACTION_TRANS) {
                mTouchResponser.onTranslate(
                        event.getX() - mFingerStart.x, 
                        event.getY() - mFingerStart.y);
                // The start point moves with each event, so onTranslate receives incremental
                // offsets.
                mFingerStart.set(event.getX(), event.getY());

            } else if (mAction == ACTION_ZOOM) {

                float offset_x = fingerDistance(event, 0);
                float offset_y = fingerDistance(event, 1);

                if ((Math.abs(offset_x - mFingerDistance_x) > 10)
                        || (Math.abs(offset_y - mFingerDistance_y) > 10)) {
                    mAction = ACTION_SCALE;
                    mFingerDistance_x = offset_x;
                    mFingerDistance_y = offset_y;

                    mTouchResponser.onSecondFingerDown();

                }
            } else if (mAction == ACTION_SCALE) {

                float x = fingerDistance(event, 0);
                float y = fingerDistance(event, 1);

                // Scale is the ratio to the previous event's distance, so it is incremental; a
                // zero previous distance gives infinity or NaN, which the range check rejects.
                float sx = (float) (Math.hypot(x, y) / Math.hypot(mFingerDistance_x, mFingerDistance_y));
                float sy = sx;
                mFingerDistance_x = x;
                mFingerDistance_y = y;

                // Jumps outside 0.8–1.5 are dropped; the stored distance is still updated, so the
                // next step measures from here.
                if (sx > 0.8 && sx < 1.5 && sy > 0.8 && sy < 1.5) {

                    mTouchResponser.onScale(
                            (sx + sy) / 2, 
                            (sx + sy) / 2);
                }
            }
            break;
        }

        return true;
    }
}
