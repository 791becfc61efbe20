/*
 * InputFilter that drops an insertion when the inserted text is exactly a newline, a carriage
 * return, CRLF, a tab or a backspace.
 */
package com.quararex.youni.utils;

import android.text.InputFilter;
import android.text.Spanned;

public final class SingleLineFilter implements InputFilter {
    private static final String[] BLOCKED_SEQUENCES = new String[] { "\n", "\r", "\r\n", "\t", "\b" };

    public SingleLineFilter() {
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        for (int i = 0; i < BLOCKED_SEQUENCES.length; ++i) {
            // contentEquals compares the whole source, so pasted text that mixes a newline with
            // other characters is kept. Returning "" rejects the edit and returning null accepts
            // it.
            if (BLOCKED_SEQUENCES[i].contentEquals(source)) {
                return "";
            }
        }

        return null;
    }
}
