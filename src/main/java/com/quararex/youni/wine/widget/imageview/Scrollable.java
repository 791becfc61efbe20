package com.quararex.youni.wine.widget.imageview;

/**
 * Implemented by pages that may consume horizontal drags before the pager.
 */
public interface Scrollable {
    /**
     * dxMove is the signed X distance from the touch-down point.
     */
    boolean canScroll(int dxMove);
}
