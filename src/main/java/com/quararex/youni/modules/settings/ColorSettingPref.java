/*
 * Holds a color choice as an int preference, together with the string and array resource ids a
 * color picker needs. A value staged with setPendingValue reaches storage only when applyPending
 * runs, and -1 marks the slot as empty.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.R;

public class ColorSettingPref extends SettingsPref {
	
	
	protected int titleRes;
	protected int colorsRes;
	
	protected int pendingValue = -1;
	
	public ColorSettingPref(final SettingsItemView itemView, final String key,
			final int titleRes, final int colorsRes, final int defaultValue) {
		super(itemView, key, defaultValue);
		this.titleRes = titleRes;
		this.colorsRes = colorsRes;
	}
	
	public ColorSettingPref(final SettingsItemView itemView, final String key, final int defaultValue,
			int i) {
		super(itemView, key);
		this.titleRes = R.string.settings_message_color;
		this.colorsRes = R.array.color_details;
	}
	
	public int getColor() {
		return readValue();
	}
	
	public final int getTitleRes() {
		return titleRes;
	}

	public final int getColorsRes() {
		return colorsRes;
	}
	
	protected void saveValue(final int value){
		writeValue(value);
		// Clearing the slot after the write means a second applyPending does nothing until a new
		// value is staged.
		pendingValue = -1;
	}

	public final void setPendingValue(final int pendingValue) {
		this.pendingValue = pendingValue;
	}

	public final int getPendingValue() {
		return pendingValue;
	}
	
	public final void applyPending() {
		// Because -1 means nothing is staged, a real value of -1 can never be saved through this
		// path.
		if (pendingValue != -1) { 
			saveValue(pendingValue);
		}
	}
}
