/*
 * A switch item that stores checked as 1 and unchecked as 0, the reverse of SwitchSettingItem's
 * encoding.
 */
package com.quararex.youni.modules.settings;

public final class AlternateToggleSettingItem extends SwitchSettingItem {

	public AlternateToggleSettingItem(SettingsItemView itemView, String key, int defaultValue, boolean clickable) {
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
		// Any stored value other than 1, including an unset fallback of 0, reads as unchecked.
		return (readValue() == 1);
	}
}
