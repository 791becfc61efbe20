package com.quararex.youni.widget.wheel;

/**
 * Told when a drag on the wheel starts and when it ends.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted();

	void onScrollingFinished();
}
