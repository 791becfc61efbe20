package com.quararex.youni.widget.wheel;

/**
 * Told each time the wheel's current item changes.
 */
public interface OnWheelChangedListener {
	void onChanged();
}
