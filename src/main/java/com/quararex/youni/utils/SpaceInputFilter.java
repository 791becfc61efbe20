/*
 * Blocks a lone space: an edit whose new text is exactly " " becomes "", and returning null keeps
 * all other input unchanged.
 */
package com.quararex.youni.utils;

import android.text.InputFilter;
import android.text.Spanned;

// 禁止输入单个空格
public final class SpaceInputFilter implements InputFilter {
	@Override
	public final CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		if (" ".equals(source.toString()))
			return "";
		return null;
	}
}
