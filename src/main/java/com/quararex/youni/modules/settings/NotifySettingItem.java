/*
 * A switch item for "notify_name" with 0 meaning checked and 0 as the fallback. Its helpers let
 * callers change the title color, checkbox style or clickability from outside.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;

public final class NotifySettingItem extends SwitchSettingItem {

    public NotifySettingItem(SettingsItemView itemView) {
        super(itemView,"notify_name",0);
    }

    @Override
    protected final void writeValue(int value) {
        AppContext.putPreference("notify_name", String.valueOf(value));
    }

    @Override
    protected final int readValue() {
        return Integer.valueOf(AppContext.getPreference("notify_name", String.valueOf(defaultValue)));
    }
    
    @Override
    public final void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }
    
    /**
     * Darker title color when on, lighter grey when off. Nothing is stored.
     */
    public final void setColorScheme(boolean on) {
        if (on) {
            itemView.setTitleColor(0xFF2D2D2D);
        } else {
            itemView.setTitleColor(0xFF929292);
        }
    }
    
    /**
     * Only restyles the checkbox. Unlike setChecked, it writes no preference.
     */
    public final void setItemState(boolean clickable, boolean checked) {
        itemView.setCheckBoxStyle(clickable, checked);
    }
    
    /**
     * Reports the view's clickability, which setItemClickable controls.
     */
    public final boolean isItemClickable() {
        return itemView.isClickable();
    }
}
