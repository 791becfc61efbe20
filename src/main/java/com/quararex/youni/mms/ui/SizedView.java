/*
 * Contract for a view that reports its size and can lay itself out again.
 */
package com.quararex.youni.mms.ui;

public interface SizedView {
    
    public void relayout();
    public int getHeight();
    public int getWidth();
}
