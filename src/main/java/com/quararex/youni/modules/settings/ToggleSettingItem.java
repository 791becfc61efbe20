/*
 * A switch item that reverses the base encoding, storing 1 for checked and 0 for unchecked. Any
 * other stored value reads as unchecked.
 */
package com.quararex.youni.modules.settings;

public final class ToggleSettingItem extends SwitchSettingItem {

	public ToggleSettingItem(SettingsItemView itemView, String key, int defaultValue, boolean clickable) {
		// 不使用defaultValue和clickable参数
		super(itemView, key, 0, true);
	}

	@Override
	public final void setChecked(boolean checked) {
		if (checked) {
			writeValue(1);
			itemView.setChecked(true);
		} else {
			writeValue(0);
			itemView.setChecked(false);
		}
	}

	@Override
	public final boolean isChecked() {
		return (readValue() == 1);
	}
}
