/*
 * A switch item stored under "mutable_name" with the base encoding of 0 for checked. When the key
 * is unset, reading falls back to the defaultValue field of the base class.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;

public final class MutableSettingItem extends SwitchSettingItem {
    public MutableSettingItem(SettingsItemView itemView) {
        super(itemView, "mutable_name");
    }

    @Override
    protected final void writeValue(int value) {
        AppContext.putPreference("mutable_name", String.valueOf(value));
    }

    @Override
    protected final int readValue() {
        return Integer.valueOf(AppContext.getPreference("mutable_name", String.valueOf(defaultValue)));
    }
}
