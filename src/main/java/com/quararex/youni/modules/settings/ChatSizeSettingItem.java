/*
 * A chat font-size picker that stores the actual size (12, 16, 22 or 30) rather than the list
 * position, and converts between the two in saveValue and getColor. On construction it adopts the
 * size in the "server_fontsize" preference when that size is one of these four. It then shows the
 * label for the current position.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

public final class ChatSizeSettingItem extends ColorSettingPref {

    /**
     * The index into this array is the position shown in the list. The stored preference holds the
     * entry itself.
     */
    public static final int[] FONT_SIZES = {
        12, 16, 22, 30
    };
    
    public ChatSizeSettingItem(SettingsItemView itemView) {
        super(itemView, "chat_size_name", R.string.settings_message_size, R.array.size_details, NotificationSoundDefaults.DEFAULT_CHAT_SIZE);
        
        String server_size = AppContext.getPreference("server_fontsize", "");
        if (!TextUtils.isEmpty(server_size)) {
            // A non-numeric value throws NumberFormatException here. A number not in FONT_SIZES,
            // such as 18, leaves pos at 4, so nothing is saved.
            int real_size = Integer.parseInt(server_size);

            int pos = 0;
            final int len = FONT_SIZES.length;
            for (; pos < len; pos++) {
                if (FONT_SIZES[pos] == real_size)
                    break;
            }
            if (pos < len) {
                saveValue(pos);
            }
        }
        applyLabel(getColor());
    }

    /**
     * Returns the stored size itself, such as 16, not its position.
     */
    public final int getFontSize() {
        return readValue();
    }

    @Override
    public final int getColor() {
        int value = readValue();
        
        final int length = FONT_SIZES.length;
        for (int i=0; i<length; ++i) {
            if (FONT_SIZES[i] == value) {
                return i;
            }
        }
        
        // A stored size outside FONT_SIZES falls back to position 1, which matches the default of
        // 16.
        return 1;
    }

    @Override
    public final void saveValue(int position) {
        // An out-of-range position is ignored, leaving the stored size and the label unchanged.
        if (position < 0 || position > FONT_SIZES.length - 1)return;
        super.saveValue(FONT_SIZES[position]);
        applyLabel(position);
    }

    private void applyLabel(int position) {
        Context context = itemView.getContext();
        Resources r = context.getResources();
        TypedArray color = r.obtainTypedArray(colorsRes);
        itemView.setContentText(color.getString(position));
        itemView.setDefaultTextColor();
        itemView.showArrow(true);
        color.recycle();
    }
}
