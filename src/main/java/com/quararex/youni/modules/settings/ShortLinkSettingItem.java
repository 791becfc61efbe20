/*
 * A switch for "short_link" with default 1. Every toggle, on or off, also sets the
 * "choose_short_url" flag to true in the UI preferences.
 */
package com.quararex.youni.modules.settings;

import android.content.SharedPreferences;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;

public final class ShortLinkSettingItem extends SwitchSettingItem {

    protected SettingsItemView itemView2;
    
    public ShortLinkSettingItem(SettingsItemView itemView) {
        super(itemView,"short_link",1);
        // Assigned only after the base constructor has already run setChecked, so it is null
        // during that call.
        itemView2 = itemView;
    }

    @Override
    public final void toggle() {
        super.toggle();
        SharedPreferences sp = PreferencesHelper.getUiPreferences(AppContext.getInstance());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("choose_short_url", true);
        editor.commit();
    }
}
