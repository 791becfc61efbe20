/*
 * Tracks a drag for a layer view: interceptTouch watches every gesture and claims it once dragging
 * is set, then handleTouch moves a floating DragView with the finger, looks up the DropTarget
 * under it and arms delayed scrolling. Two Runnables share the Handler: an edge task posted 600 ms
 * after the finger enters a 20 px side band, tracked by scrollState, and an auto-scroll task
 * posted 300 ms after the finger settles and cancelled if it moves 30 px or more. On lift the
 * target under the finger gets acceptsDrop, and endDrag tears down the drag state.
 */
package com.quararex.youni.widget.drag;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public final class DragController
{
    public static interface AutoScrollListener
    {
        /**
         * Receives the position stored when the auto-scroll task was posted.
         */
        public abstract void onAutoScroll(float x, float y);
    }

    private final class AutoScrollTask
        implements Runnable
    {

        /**
         * Position the task reports; (-1, -1) marks that no auto-scroll is pending, as set by
         * endDrag and by cancellation in handleTouch.
         */
        private float x;
        private float y;

        public final float getX()
        {
            return x;
        }

        public final void setX(float x1)
        {
            x = x1;
        }

        public final float getY()
        {
            return y;
        }

        public final void setY(float y1)
        {
            y = y1;
        }

        public final void run()
        {
            if(scrollListener != null)
                scrollListener.onAutoScroll(x, y);
        }

    }

    private final class EdgeScrollTask
        implements Runnable
    {

        private int direction;

        /**
         * Clears scrollState so the next move inside an edge band can post the task again; this
         * only happens while a DragListener is set.
         */
        public final void run()
        {
            if(dragListener != null)
            {
                scrollState = 0;
            }
        }

        final void setDirection(int i)
        {
            direction = i;
        }

    }


    private Context context;
    private Handler handler;
    private Object dragData;
    private int offsets[];
    private float offsetX;
    private float offsetY;
    private float downX;
    private float downY;
    private boolean dragging;
    private DisplayMetrics metrics;
    private DragView dragView;
    private View hiddenView;
    private AutoScrollListener scrollListener;
    private DragListener dragListener;
    private View container;
    private View parentLayer;
    private RectF scrollZone;
    private DragSource source;
    private Rect hitRect;
    private ArrayList<DropTarget> dropTargets;
    private DropTarget currentTarget;
    private AutoScrollTask autoScrollTask;
    private EdgeScrollTask edgeScrollTask;
    /**
     * 1 while an edge-scroll task is pending, 0 otherwise.
     */
    private int scrollState;
    public static int MODE_NORMAL = 0;
    public static int MODE_SCROLL = 1;

    public final boolean isDragging()
    {
        return dragging;
    }

    /**
     * Does nothing unless dragging, so a second call on the same gesture has no effect. Shows the
     * hidden source view again, cancels any pending auto-scroll and resets its sentinel, and
     * removes the floating view from the window.
     */
    private void endDrag(float x, float y)
    {
        if(dragging)
        {
            dragging = false;
            if(hiddenView != null)
                hiddenView.setVisibility(View.VISIBLE);
            if(scrollListener != null)
            {
                handler.removeCallbacks(autoScrollTask);
                autoScrollTask.setX(-1F);
                autoScrollTask.setY(-1F);
            }
            if(dragView != null)
            {
                dragView.removeFromWindow();
                dragView = null;
            }
        }
    }

    public final boolean interceptTouch(MotionEvent ev)
    {
        int action;
        int x;
        int y;

        action = ev.getAction();
        // Screen metrics are refreshed at each gesture start and reused for clamping until the
        // next down.
        if(action == MotionEvent.ACTION_DOWN)
            ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
        // Raw screen coordinates are clamped to 0..width-1 and 0..height-1.
        x = clamp((int)ev.getRawX(), 0, metrics.widthPixels);
        y = clamp((int)ev.getRawY(), 0, metrics.heightPixels);
        switch(action)
        {
        case 0: // '\0'
            downX = x;
            downY = y;
            currentTarget = null;
            break;

        case 2: // '\002'
            break;

        // Up (1) and cancel (3) both check for a drop while dragging, then end the drag.
        case 1: // '\001'
        case 3: // '\003'
            if(dragging)
                checkDropTarget(x, y);
            endDrag(x, y);
            break;
        }
        // Returning true makes the layer take the rest of the gesture through handleTouch.
        return dragging;
    }

    public final boolean forwardUnhandledMove(View focused, int direction)
    {
        return parentLayer != null && parentLayer.dispatchUnhandledMove(focused, direction);
    }

    public final boolean handleTouch(MotionEvent ev)
    {
        boolean grabbed;
        grabbed = false;
        // Outside a drag every event is left unhandled.
        if(dragging)
        {
            int action;
            int x;
            int y;
            action = ev.getAction();
            x = clamp((int)ev.getRawX(), 0, metrics.widthPixels);
            y = clamp((int)ev.getRawY(), 0, metrics.heightPixels);
            switch(action)
            {
            case 0: // '\0'
                downX = x;
                downY = y;
                // A down within 20 px of either side of the container arms the edge-scroll task at
                // once.
                if(x < 20 || x > -20 + container.getWidth())
                {
                    scrollState = 1;
                    handler.postDelayed(edgeScrollTask, 600L);
                    break;
                }
                scrollState = 0;
                break;

            case 2: // '\002'
                // The floating view follows the unclamped raw position, while the target lookup
                // uses the clamped one.
                dragView.updatePosition((int)ev.getRawX(), (int)ev.getRawY());
                DropTarget dropTarget = findDropTarget(x, y, offsets);
                currentTarget = dropTarget;
                // a 20px band at either side edge starts a delayed edge scroll
                boolean scroll = false;
                if(scrollZone != null)
                    scroll = scrollZone.contains(x, y);
                // Inside scrollZone the edge bands are ignored; the task is posted only when none
                // is pending, so staying at an edge does not post it again on each move.
                if(!scroll && x < 20)
                {
                    if(scrollState == 0)
                    {
                        scrollState = 1;
                        edgeScrollTask.setDirection(0);
                        handler.postDelayed(edgeScrollTask, 600L);
                    }
                } else
                if(!scroll && x > -20 + container.getWidth())
                {
                    if(scrollState == 0)
                    {
                        scrollState = 1;
                        edgeScrollTask.setDirection(1);
                        handler.postDelayed(edgeScrollTask, 600L);
                    }
                } else
                if(scrollState == 1)
                {
                    // Leaving both edge bands cancels a pending edge scroll.
                    scrollState = 0;
                    edgeScrollTask.setDirection(1);
                    handler.removeCallbacks(edgeScrollTask);
                }
                if(dragging && scrollListener != null)
                {
                    float scrollX = autoScrollTask.getX();
                    float scrollY = autoScrollTask.getY();
                    // Example: a first move at (100, 200) stores it and posts the task; a move to
                    // (125, 229) leaves it pending, while (130, 200) is 30 px away and cancels it,
                    // so the next move arms it again from the new spot.
                    if(scrollX == -1F && scrollY == -1F)
                    {
                        autoScrollTask.setX(x);
                        autoScrollTask.setY(y);
                        handler.postDelayed(autoScrollTask, 300L);
                    } else
                    if(Math.abs(x - scrollX) >= 30F || Math.abs(y - scrollY) >= 30F)
                    {
                        handler.removeCallbacks(autoScrollTask);
                        autoScrollTask.setX(-1F);
                        autoScrollTask.setY(-1F);
                    }
                }
                break;

            case 1: // '\001'
                // The pending edge task is dropped on lift; cancel goes straight to endDrag with
                // no drop check.
                handler.removeCallbacks(edgeScrollTask);
                if(dragging)
                    checkDropTarget(x, y);
                endDrag(x, y);
                break;

            case 3: // '\003'
                endDrag(x, y);
                break;
            }
            grabbed = true;
        }
        return grabbed;
    }

    /**
     * Returns whether a target lies under the point; the result of acceptsDrop is not used.
     */
    private boolean checkDropTarget(float fx, float fy)
    {
        boolean found = false;
        int x = (int)fx;
        int y = (int)fy;
        DropTarget dropTarget = findDropTarget(x, y, offsets);
        if(dropTarget != null)
        {
            dropTarget.acceptsDrop();
            found = true;
        }
        return found;
    }

    /**
     * Walks targets from the last registered to the first, so a later one wins where they overlap.
     * On a hit it overwrites offsets with the point relative to the previous offsets and returns
     * that target; returns null when none contains the point.
     */
    private DropTarget findDropTarget(int x, int y, int offsets[])
    {
        DropTarget result;
        Rect rect = hitRect;
        ArrayList<DropTarget> dropTargets = this.dropTargets;
        int i = -1 + dropTargets.size();
        result = null;
        DropTarget dropTarget;
        for(; i >= 0; i--)
        {
            dropTarget = dropTargets.get(i);
            rect.offset(offsets[0] - dropTarget.getLeft(), offsets[1] - dropTarget.getTop());
            if(!rect.contains(x, y))
                continue;
            offsets[0] = x - offsets[0];
            offsets[1] = y - offsets[1];
            result = dropTarget;
            break;
        }

        return result;
    }

    /**
     * Keeps x in min..max-1: with max 1080, 1080 becomes 1079 and -5 becomes 0.
     */
    private static int clamp(int x, int min, int max)
    {
        if(x < min)
            x = min;
        else
        if(x >= max)
            x = max - 1;
        return x;
    }

}
