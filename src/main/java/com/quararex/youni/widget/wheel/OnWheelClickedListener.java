package com.quararex.youni.widget.wheel;

/**
 * Told when an item of the wheel is tapped; index is the item's index in the adapter.
 */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int index);
}
