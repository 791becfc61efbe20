/*
 * A counter setting for "unread_alarm_num" whose value is shown in the row through the
 * settings_unread_alarm_num_sub format string. It defaults to 3 when unset. setCount persists
 * first, then reformats the label with the same count.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

public final class UnreadAlarmNumSettingItem extends SettingsPref {

    public UnreadAlarmNumSettingItem(SettingsItemView itemView) {
        super(itemView, "unread_alarm_num");
        // Integer.valueOf throws NumberFormatException here if the stored value is not a number.
        itemView.setContentText(itemView.getContext().getString(R.string.settings_unread_alarm_num_sub, Integer.valueOf(readValue())));
        itemView.setDefaultTextColor();
        itemView.showArrow(true);
    }

    public final void setCount(int count) {
        writeValue(count);
        itemView.setContentText(itemView.getContext().getString(R.string.settings_unread_alarm_num_sub, Integer.valueOf(count)));
        itemView.setDefaultTextColor();
        itemView.showArrow(true);
    }

    public final void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }

    @Override
    protected final void writeValue(int value) {
        AppContext.putPreference("unread_alarm_num", String.valueOf(value));
    }

    @Override
    protected final int readValue() {
        return Integer.valueOf(AppContext.getPreference("unread_alarm_num", String.valueOf(3)));
    }
    
    /**
     * Darker title color when on, lighter grey when off. The stored count is untouched.
     */
    public final void setColorScheme(boolean on) {
        if (on) {
            itemView.setTitleColor(0xFF2D2D2D);
        } else {
            itemView.setTitleColor(0xFF929292);
        }
    }
}
