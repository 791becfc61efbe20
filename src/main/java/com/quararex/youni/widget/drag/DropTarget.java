/*
 * Something a drag can land on: its left and top position, plus a drop hook.
 */
package com.quararex.youni.widget.drag;

public interface DropTarget
{
    public abstract int getLeft();
    public abstract int getTop();

    public abstract boolean acceptsDrop();
}
