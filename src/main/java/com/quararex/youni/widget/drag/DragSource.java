/*
 * Empty type that DragController keeps as the source of a drag.
 */
package com.quararex.youni.widget.drag;

public interface DragSource
{
}
