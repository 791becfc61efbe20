/*
 * Input filter that blocks a second decimal separator and more than two digits after the first '.'
 * or ','.
 */
package com.quararex.qp.util.check;

import android.text.InputFilter;
import android.text.Spanned;

public final class DecimalInputFilter implements InputFilter {
    private final int maxDecimals;

    public DecimalInputFilter(int decimals) {
        maxDecimals = 2;
    }

    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end,
                               final Spanned dest, final int dstart, final int dend) {
        int sepIndex = -1;
        for (int i = 0, len = dest.length(); i < len; i++) {
            final char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                sepIndex = i;
                break;
            }
        }

        if (sepIndex >= 0) {
            if (source.equals(".") || source.equals(",")) {
                return "";
            }

            if (dend > sepIndex) {
                // This count includes the separator. With "1.2" it is 2, so a third character is
                // allowed; with "1.23" it is 3 and the edit is rejected. Edits that end before the
                // separator pass unchecked.
                final int decimals = dest.length() - sepIndex;
                if (decimals > maxDecimals)
                    return "";
            }
        }

        return null;
    }
}
