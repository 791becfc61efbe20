/*
 * A switch persisted under the fixed key "received_screen_wakeup", whatever key is passed. Its
 * fallback of 1 means the switch reads as unchecked until set.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;

public final class ScreenWakeupSettingItem extends SwitchSettingItem {

	public ScreenWakeupSettingItem(SettingsItemView itemView, String key, int defaultValue) {
		// 不使用defaultValue参数
		super(itemView, key, 1);
	}

	@Override
	public final void toggle() {
		super.toggle();
	}
	
	@Override
	protected final void writeValue(int value) {
		AppContext.putPreference("received_screen_wakeup", String.valueOf(value));
	}

	@Override
	protected final int readValue() {
		return Integer.valueOf(AppContext.getPreference("received_screen_wakeup", String.valueOf(1)));
	}
}
