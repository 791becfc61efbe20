/*
 * A picker for the unread-alarm interval that stores the chosen position's INTERVALS entry under
 * the base's key. It shows the label from unread_alarm_interval_on_menu, a different array from
 * the one passed to the base constructor. Reading parses the stored string and treats a non-number
 * as 0.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

public final class UnreadAlarmIntervalSettingItem extends ColorSettingPref {

	/**
	 * Entries equal their positions, so position 2 stores 2. saveValue and getColor still convert
	 * both ways.
	 */
	private static final int[] INTERVALS = {
	    0,
    	1,
    	2,
    	3,
	};

	@Override
	public final int getColor() {
		int value = readValue();
		for (int i = 0; i < INTERVALS.length; i++) {
			if (INTERVALS[i] == value) {
				return i;
			}
		}
		// A stored value outside INTERVALS shows the first entry.
		return 0;
	}

	@Override
	public final void saveValue(int position) {
		// There is no range check: a position outside 0 to 3 throws before anything is stored.
		super.saveValue(INTERVALS[position]);
		applyLabel(position);
	}

	public UnreadAlarmIntervalSettingItem(SettingsItemView itemView) {
		super(itemView, "unread_alarm_interval", R.string.settings_unread_alarm_interval, R.array.unread_alarm_interval, 0);
		applyLabel(getColor());
	}

	private void applyLabel(int position) {
		Context context = itemView.getContext();
		Resources r = context.getResources();
		TypedArray color = r.obtainTypedArray(R.array.unread_alarm_interval_on_menu);
		itemView.setContentText(color.getString(position));
		itemView.setDefaultTextColor();
		itemView.showArrow(true);
		color.recycle();
	}

	@Override
	protected final int readValue() {
		String value = AppContext.getPreference(getKey(), "0");
		int value1 = 0;
		try {
            value1 = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            value1 = 0;
        }
		return value1;
	}
	
	@Override
	protected final void writeValue(int value) {
		AppContext.putPreference(getKey(), String.valueOf(value));
	}
}
