/*
 * Checks a wine name in order: non-empty, 2 to 20 characters, not starting with a digit, made only
 * of ASCII letters, digits, underscores or CJK ideographs, and free of sensitive words. It shows a
 * short toast for the failure found and returns true only when every check passes.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.utils.ViewUtils;

public final class WineNameValidator {
    public static boolean validateWineName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, R.string.wine_name_can_not_be_null, Toast.LENGTH_SHORT).show();
        } else if (name.length() < 2) {
            Toast.makeText(context, R.string.name_length_less_than_2, Toast.LENGTH_SHORT).show();
        } else if (name.length() > 20) {
            Toast.makeText(context, R.string.wine_name_len_not_valid, Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtils.isDigitsOnly(name.subSequence(0, 1))) {
                Toast.makeText(context, R.string.wine_name_first_invalid, Toast.LENGTH_SHORT).show();
            } else {
                // A name failing this pattern still goes through the sensitive-word check, so it
                // can raise two toasts, and the result stays false either way.
                boolean match = name.matches("^[a-zA-Z0-9\u4e00-\u9fa5_]+$");
                if (!match) {
                    Toast.makeText(context, R.string.wine_name_invalid, Toast.LENGTH_SHORT).show();
                }

                if (ViewUtils.containsSensitiveWord((CharSequence) name)) {
                    Toast.makeText(context, R.string.wine_name_senstive, Toast.LENGTH_SHORT).show();
                } else {
                    return match;
                }
            }
        }
        return false;
    }
}
