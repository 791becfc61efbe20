/*
 * Declares two no-argument callbacks, onShow and onHide, with no return values.
 */
package com.quararex.youni.utils;

public interface EmotionListener {

	public void onShow();

	public void onHide();

}
