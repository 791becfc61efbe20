/*
 * Turns raw touches into clicks, one-finger drags and two-finger scales for a GestureCallback
 * through a small state machine. A press that moves no more than 20 px before lifting is a click;
 * moving further switches to dragging with per-move deltas. A second finger more than 20 px away
 * on either axis enters multi-touch, and a later span change above 10 px starts scaling with
 * per-move ratios.
 */
package com.quararex.youni.attachment;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class GestureListener implements View.OnTouchListener {

    private final static int NONE = 0;
    private final static int SINGNAL = 1;
    private final static int MULTI = 2;
    private final static int DRAG = 3;
    private final static int SCALE = 4;

    /**
     * Moves through NONE, SINGNAL (pressed, not moved), DRAG, MULTI (two fingers, not yet scaling)
     * and SCALE; after a drag or scale it stays set until the next ACTION_DOWN.
     */
    private int mode = NONE;
    
    private PointF midPoint = new PointF();
    private float spanX = 0;
    private float spanY = 0;
    private PointF lastPoint = new PointF();
    private GestureCallback listener;
    public GestureListener(GestureCallback cb) {
        listener = cb;
    }
    
    /**
     * Signed distance between pointers 0 and 1 on x (type 0) or y (type 1); any exception, such as
     * a missing second pointer, yields 0.
     */
    private static float getSpan(final MotionEvent event, int type) {
        float spanVal = 0;
        try {
            if (type == 0) {
                    spanVal = event.getX(0) - event.getX(1);
            }
            else if (type == 1) {
                    spanVal = event.getY(0) - event.getY(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spanVal;
    }
    
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: 
            mode = SINGNAL;
            lastPoint.set(event.getX(), event.getY());
            listener.onPress();
            break;
        case MotionEvent.ACTION_POINTER_DOWN: 
            spanX = getSpan(event, 0);
            spanY = getSpan(event, 1);
            if(Math.abs(spanX) > 20 || Math.abs(spanY) > 20) {
                midPoint.set((event.getX(0) + event.getX(1)) / 2,(event.getY(0) + event.getY(1)) / 2);
                if(mode == DRAG) {
                    // A drag that a second finger interrupts reports its last movement before
                    // switching to multi-touch.
                    listener.onDrag(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                }
                mode = MULTI;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP: 
            break;
        case MotionEvent.ACTION_UP: 
            {
                // Only an unmoved press counts as a click; lifting after a drag or scale fires
                // nothing.
                if(mode == SINGNAL) {
                    mode = NONE;
                    listener.onClick();
                }
            }
            break;
        case MotionEvent.ACTION_MOVE: 
            if (mode == SINGNAL) {
                float moveX = Math.abs(event.getX() - lastPoint.x);
                float moveY = Math.abs(event.getY() - lastPoint.y);
                if (moveX > 20 || moveY > 20) {
                    mode = DRAG;
                    lastPoint.set(event.getX(), event.getY());
                }
            }
            else if (mode == DRAG) {
                listener.onDrag(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                lastPoint.set(event.getX(), event.getY());
            } else if (mode == MULTI) {
                float newSpanX = getSpan(event, 0);
                float newSpanY = getSpan(event, 1);
                float dx = Math.abs(newSpanX - spanX);
                float dy = Math.abs(newSpanY - spanY);
                if(dx > 10 || dy > 10) {
                    mode = SCALE;
                    spanX = newSpanX;
                    spanY = newSpanY;
                    listener.onScaleStart();
                }
            } else if (mode == SCALE) {
                float newSpanX = getSpan(event, 0);
                float newSpanY = getSpan(event, 1);
                // Ratio of the new span to the previous one, e.g. 100 px to 120 px gives 1.2;
                // spans are updated on every move, so each ratio covers one move.
                float scaleX = newSpanX / spanX;
                float scaleY = newSpanY / spanY;
                spanX = newSpanX;
                spanY = newSpanY;
                // Ratios outside 0.8 to 1.5 on either axis are dropped, including sign flips when
                // fingers cross; the mean of both ratios is passed as both scale factors.
                if(scaleX > 0.8 && scaleX < 1.5 && scaleY > 0.8 && scaleY < 1.5)
                    listener.onScale((scaleX + scaleY) / 2, (scaleX + scaleY) / 2);
            }
            break;
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }


    public interface GestureCallback {
        public void onPress();
        public void onDrag(float x, float y);
        public void onScaleStart();
        public void onScale(float x, float y);
        public void onClick();
    }
}
