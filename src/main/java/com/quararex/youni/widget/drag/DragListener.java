/*
 * Empty listener type; DragController only tests its instance for null.
 */
package com.quararex.youni.widget.drag;

public interface DragListener
{
}
