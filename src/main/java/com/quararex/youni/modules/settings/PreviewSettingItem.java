/*
 * A switch item for "preview_name" using the base encoding of 0 for checked. When unset, it falls
 * back to the base's defaultValue, given here as 0, so it reads as checked.
 * NotificationSoundDefaults derives this key when it is missing.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;

public final class PreviewSettingItem extends SwitchSettingItem {

    public PreviewSettingItem(SettingsItemView itemView) {
        super(itemView,"preview_name",0);
    }
    
    @Override
    public final void setChecked(boolean cecked) {
        super.setChecked(cecked);
    }

    @Override
    public final void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }
    
    @Override
    protected final void writeValue(int value) {
        AppContext.putPreference("preview_name", String.valueOf(value));
    }

    @Override
    protected final int readValue() {
        return Integer.valueOf(AppContext.getPreference("preview_name", String.valueOf(defaultValue)));
    }
}
