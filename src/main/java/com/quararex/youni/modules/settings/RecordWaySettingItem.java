/*
 * A switch item for click-to-record that keeps "pref_record_way" inverted relative to the base
 * encoding. A checked switch stores 1, and an unset key reads as unchecked. Each change is logged
 * as "record_click" before it is persisted.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;
import com.quararex.youni.stats.EventLogger;

public final class RecordWaySettingItem extends SwitchSettingItem {

	public RecordWaySettingItem(SettingsItemView itemView) {
		super(itemView, "pref_record_way", 0);
	}

	@Override
	public final void setChecked(boolean checked) {
	    EventLogger.logEvent(itemView.getContext(), "record_click", null, "" + checked);
		super.setChecked(checked);
	}

	// stores the inverse of the switch value
	@Override
	protected final void writeValue(int value) {
		if (value == 0) {
			AppContext.putPreference("pref_record_way", String.valueOf(1));
		} else {
			AppContext.putPreference("pref_record_way", String.valueOf(0));
		}
	}

	@Override
	protected final int readValue() {
		int value = Integer.valueOf(AppContext.getPreference("pref_record_way", String.valueOf(0)));
		// Example: a stored "1" returns 0, which the base treats as checked. An unset key gives 0,
		// which returns 1.
		return value == 0 ? 1 : 0;
	}

    @Override
    public final void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }
    
    public final void setItemColor(int color) {
        itemView.setImageBackground(color);
    }
}
