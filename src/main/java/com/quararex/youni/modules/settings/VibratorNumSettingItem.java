/*
 * A counter setting for "vibrator_num" that defaults to 2 and is shown through
 * settings_message_vib_sub. Construction formats the stored count. setCount writes the new count
 * and then formats it, so the label and the preference match.
 */
package com.quararex.youni.modules.settings;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

public final class VibratorNumSettingItem extends SettingsPref {

    public VibratorNumSettingItem(SettingsItemView itemView) {
        super(itemView, "vibrator_num");
        // Integer.valueOf throws NumberFormatException if the stored value is not a number.
        itemView.setContentText(itemView.getContext().getString(R.string.settings_message_vib_sub, Integer.valueOf(readValue())));
        itemView.setDefaultTextColor();
        itemView.showArrow(true);
    }

    public final void setCount(int count) {
        writeValue(count);
        itemView.setContentText(itemView.getContext().getString(R.string.settings_message_vib_sub, Integer.valueOf(count)));
        itemView.setDefaultTextColor();
        itemView.showArrow(true);
    }

    public final void setItemClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }

    @Override
    protected final void writeValue(int value) {
        AppContext.putPreference("vibrator_num", String.valueOf(value));
    }

    @Override
    protected final int readValue() {
        return Integer.valueOf(AppContext.getPreference("vibrator_num", String.valueOf(2)));
    }
    
    /**
     * Only the title color changes: darker when on, lighter grey when off.
     */
    public final void setColorScheme(boolean on) {
        if (on) {
            itemView.setTitleColor(0xFF2D2D2D);
        } else {
            itemView.setTitleColor(0xFF929292);
        }
    }
}
