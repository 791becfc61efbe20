/*
 * A switch item for "popup_name" whose fallback is 1, so under the base encoding it reads as
 * unchecked until set. Each setChecked call logs a "popup_window" event before persisting. The
 * remaining helpers restyle the row without touching the preference.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;
import com.quararex.youni.stats.EventLogger;

public final class PopupSettingItem extends SwitchSettingItem {

    public PopupSettingItem(SettingsItemView itemView) {
        // The readValue override hardcodes the same fallback of 1.
        super(itemView,"popup_name",1);
    }
    
    @Override
    public final void setChecked(boolean checked) {
        EventLogger.logEvent(itemView.getContext(), "popup_window", null, "" + checked);
        super.setChecked(checked);
    }

    @Override
    protected final void writeValue(int value) {
        AppContext.putPreference("popup_name", String.valueOf(value));
    }

    @Override
    protected final int readValue() {
        return Integer.valueOf(AppContext.getPreference("popup_name", String.valueOf(1)));
    }

    @Override
    public final void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }
    
    public final void setColorScheme(boolean on) {
        if (on) {
            itemView.setTitleColor(0xFF2D2D2D);
        } else {
            itemView.setTitleColor(0xFF929292);
        }
    }
    
    public final void setItemState(boolean clickable, boolean checked) {
        // Changes the checkbox look only; the stored value stays as it was.
        itemView.setCheckBoxStyle(clickable,checked);
    }
    
    public final boolean isItemClickable() {
        return itemView.isClickable();
    }
}
