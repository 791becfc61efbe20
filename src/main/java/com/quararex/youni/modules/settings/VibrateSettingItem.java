/*
 * A vibration switch stored under "vibrate_name", where 0, which is also the fallback, means on.
 * Turning it on through toggle triggers a vibration as feedback.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;
import com.quararex.youni.utils.VibrateUtil;

public final class VibrateSettingItem extends SwitchSettingItem {

	public VibrateSettingItem(SettingsItemView itemView) {
		super(itemView, "vibrate_name");
	}

	@Override
	public final void toggle() {
		super.toggle();
		// The state is checked only after toggling, so the vibration happens when the switch ends
		// up on, not when it is turned off.
		if(isChecked()) {
		    VibrateUtil vibrateUtil = new VibrateUtil(itemView.getContext());
	        vibrateUtil.vibrate(0, false);
		}
	}
	
	@Override
	protected final void writeValue(int value) {
		AppContext.putPreference("vibrate_name", String.valueOf(value));
	}

	@Override
	protected final int readValue() {
		return Integer.valueOf(AppContext.getPreference("vibrate_name", String.valueOf(0)));
	}
}
