package com.quararex.youni.modules.sprite.desktop;

import android.content.Context;
import android.text.TextUtils;

/**
 * Size conversions and name helpers for the desktop sprite's drawing.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** dp to whole pixels, rounded to the nearest. */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    public static int dipToPx(Context context, float dip) {
        return dpToPx(context, dip);
    }

    public static int toPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * The character a text portrait shows: the first letter or digit of the name, blanks and
     * punctuation skipped. A name with none is returned trimmed.
     */
    public static String sanitizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                return String.valueOf(ch);
            }
        }
        return name.trim();
    }

    /** The name with the characters a file name can't hold replaced by '_'. */
    public static String toSafeFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /**
     * Up to two initials: the first letter of each of the first two words, upper-cased, so
     * "ann lee" gives "AL" and a name without blanks its first character.
     */
    public static String initialsOf(String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length && sb.length() < 2; i++) {
            sb.append(Character.toUpperCase(words[i].charAt(0)));
        }
        return sb.toString();
    }
}
