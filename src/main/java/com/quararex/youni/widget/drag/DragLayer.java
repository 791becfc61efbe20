/*
 * Frame layout that hands touch interception, touch handling and unhandled focus moves to its
 * DragController, and swallows every key event while a drag is active. The controller field must
 * be set before any event reaches the layer.
 */
package com.quararex.youni.widget.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragLayer extends FrameLayout
{
    DragController dragController;

    public DragLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return dragController.isDragging() || super.dispatchKeyEvent(event);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return dragController.interceptTouch(ev);
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        return dragController.handleTouch(ev);
    }

    public boolean dispatchUnhandledMove(View focused, int direction)
    {
        return dragController.forwardUnhandledMove(focused, direction);
    }
}
