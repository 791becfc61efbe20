package com.quararex.youni.utils;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the view showing a text, as a user finds a row or a button by its words, and tells how well a text reads. */
public final class ViewTexts {
	private ViewTexts() {
	}

	/** The first text view under view (itself included) that shows text, or null. */
	public static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** How well a text reads on the picture behind it: the contrast ratio (1 to 21) of its colour, laid over that picture (or colour), to it. */
	public static double contrast(TextView text, View behind) {
		int back = behind.getBackground() instanceof ColorDrawable ? ((ColorDrawable) behind.getBackground()).getColor()
				: ((BitmapDrawable) behind.getBackground()).getBitmap().getPixel(0, 0);
		int fore = text.getCurrentTextColor();
		float a = Color.alpha(fore) / 255f;
		float shown = Color.luminance(Color.rgb(Math.round(Color.red(fore) * a + Color.red(back) * (1 - a)),
				Math.round(Color.green(fore) * a + Color.green(back) * (1 - a)), Math.round(Color.blue(fore) * a + Color.blue(back) * (1 - a))));
		return (Math.max(shown, Color.luminance(back)) + 0.05) / (Math.min(shown, Color.luminance(back)) + 0.05);
	}
}
