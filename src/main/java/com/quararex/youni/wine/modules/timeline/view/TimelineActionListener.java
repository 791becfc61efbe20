/*
 * Callback contract for refreshing a timeline, selecting the item at a position, and releasing it.
 */
package com.quararex.youni.wine.modules.timeline.view;

public interface TimelineActionListener {
    void refresh();
    void selectItem(int position);
    void release();
}
