/*
 * Wheel adapter over a closed integer range. It maps index i to minValue + i and formats the value
 * with an optional format pattern.
 */
package com.quararex.youni.widget.wheel.adapter;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;

	private int maxValue;

	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public final CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			// Example: with minValue 5, index 0 gives "5", and with format "%02d", index 2 gives
			// "07".
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public final int getItemsCount() {
		// The range is inclusive at both ends, so min 1 and max 12 give 12 items.
		return maxValue - minValue + 1;
	}
}
