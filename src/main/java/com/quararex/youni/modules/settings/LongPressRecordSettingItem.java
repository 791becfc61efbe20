/*
 * A switch item for long-press recording. It reads and writes "pref_record_way" with the base
 * encoding, where 0 means checked, and logs each state change.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;
import com.quararex.youni.stats.EventLogger;

public final class LongPressRecordSettingItem extends SwitchSettingItem {
	public LongPressRecordSettingItem(SettingsItemView itemView) {
		// RecordWaySettingItem uses the same key with inverted values, so for any stored value the
		// two items show opposite states.
		super(itemView, "pref_record_way", 0);
	}
	@Override
	public final void setChecked(boolean checked) {
	    // The event is logged before the value is persisted.
	    EventLogger.logEvent(itemView.getContext(), "record_long_press", null, "" + checked);
		super.setChecked(checked);
	}
	@Override
	protected final void writeValue(int value) {
		AppContext.putPreference("pref_record_way", String.valueOf(value));
	}
	@Override
	protected final int readValue() {
		return Integer.valueOf(AppContext.getPreference("pref_record_way", String.valueOf(0)));
	}
	
    @Override
    public final void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }
    
    public final void setItemColor(int color) {
        itemView.setImageBackground(color);
    }
}
