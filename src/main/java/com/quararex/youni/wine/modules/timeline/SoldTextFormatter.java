/*
 * Formats a sold amount through one of two string resource patterns, cached statically on the
 * first call, and strips every space from the result.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.Context;

import com.quararex.youni.R;

import java.util.Locale;

public final class SoldTextFormatter {
	static String noEndText, haveEndText;

	public static String formatSoldText(Context context, float sold) {
		if (noEndText == null)
			noEndText = context.getResources().getString(R.string.wine_sold_text_no_end);
		if (haveEndText == null)
			haveEndText = context.getResources().getString(R.string.wine_sold_text_have_end);
		// 3.002 rounds to 3 and is off by 0.002, so it uses noEndText; 2.5 is off by 0.5, so it
		// uses haveEndText.
		return (Math.abs(Math.round(sold) - sold) < 0.004f ? String.format(Locale.getDefault(), noEndText, sold)
				: String.format(Locale.getDefault(), haveEndText, sold)).replaceAll(" ", "");
	}
}
