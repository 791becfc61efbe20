/*
 * Shows an amount in a TextView and colors it by its sign. A null view is ignored.
 */
package com.quararex.qp.modules.sendmoney;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

public final class AmountTextHelper {
    private static String positiveColor = "#1BA3D8";
    private static String negativeColor = "#FC7651";

    public static void setAmountText(TextView textView, String amount) {
        if (textView != null) {
            // A null or empty amount becomes 0.00 with no sign, so it takes the positive color. An
            // unsigned value gets a plus, so 12.50 shows as +12.50.
            if (TextUtils.isEmpty(amount)) {
                amount = "0.00";
            } else if (!amount.startsWith("-") && !amount.startsWith("+")) {
                amount = "+" + amount;
            }

            if (amount.startsWith("-")) {
                textView.setTextColor(Color.parseColor(negativeColor));
            } else {
                textView.setTextColor(Color.parseColor(positiveColor));
            }

            textView.setText(amount);
        }
    }
}
