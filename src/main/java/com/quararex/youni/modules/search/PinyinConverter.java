/*
 * Builds a searchable string by lowercasing the input and placing a fixed-width pinyin reading in
 * front of every CJK ideograph, leaving other characters as they are.
 */
package com.quararex.youni.modules.search;

import android.text.TextUtils;

import com.quararex.youni.jni.contacts.PinyinTool;

public final class PinyinConverter {

    public static String convertToPinyin(String s) {
        // Null or empty input returns an empty string rather than null.
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        
        char[] vals = s.toLowerCase().toCharArray();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            // True only for characters from U+4E00 to U+9FA5; each such character is emitted as
            // its padded reading followed by the character itself.
            boolean hasNext = (vals[i] >= 0x4E00 && vals[i] <= 0x9FA5);
            if (hasNext) {
                String val = getPinyin(Character.toString(vals[i]));
                sb.append(val).append(vals[i]);
            } else {
                sb.append(vals[i]);
            }
        }

        return sb.toString();
    }

    private static String getPinyin(String character) {
        String[] vals = PinyinTool.getPinyinArray(character);
        // A character the pinyin tool has no reading for gets an empty prefix, so only the
        // character itself is appended.
        if (vals == null || vals.length == 0) {
            return "";
        }

        // Only the first reading is used, padded with trailing spaces to seven characters; for
        // example, a two-letter reading gets five spaces. Readings longer than seven characters
        // yield null.
        String result = vals[0];
        switch (result.length()) {
            case 0:
                result = "      ";
                break;
            case 1:
                result = String.format("%s      ", result);
                break;
            case 2:
                result = String.format("%s     ", result);
                break;
            case 3:
                result = String.format("%s    ", result);
                break;
            case 4:
                result = String.format("%s   ", result);
                break;
            case 5:
                result = String.format("%s  ", result);
                break;
            case 6:
                result = String.format("%s ", result);
                break;
            case 7:
                break;
            default:
                result = null;
                break;
        }
        return result;
    }
}
