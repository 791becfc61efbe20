/*
 * Stores a switch setting's integer value as a string in AppContext's app-wide preference store
 * rather than in a SharedPreferences instance. It also passes title color, clickability and check
 * box style through to its SettingsItemView.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;

public final class AppContextPref extends SwitchSettingItem {
	
	public AppContextPref(final SettingsItemView itemView, final String key,
			final int checkedValue) {
		super(itemView, key, 0);
	}
	
	@Override
	protected final int readValue() {
		// The default goes in as its string form, so a missing key parses back to defaultValue. A
		// stored string that is not a number also ends at defaultValue through the empty catch.
		String value = AppContext.getPreference(getKey(), String.valueOf(defaultValue));
		int result = defaultValue;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// 不是数字时使用默认值
		}
		return result;
	}
	
	@Override
	protected final void writeValue(final int value) {
		AppContext.putPreference(getKey(), String.valueOf(value));
	}
	
	@Override
	public final void setItemClickable(boolean clickable) {
		itemView.setClickable(clickable);
	}
	
	/**
	 * Picks one of two fixed title colors for the active and inactive states.
	 */
	public final void setActiveColor(final boolean active){
		if(active)
			itemView.setTitleColor(0xff2d2d2d);
		else
			itemView.setTitleColor(0xff929292);
	}
	
	public final void setCheckStyle(final boolean clickable, final boolean checked) {
		itemView.setCheckBoxStyle(clickable, checked);
	}
}
