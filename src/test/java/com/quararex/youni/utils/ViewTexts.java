package com.quararex.youni.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the view showing a text, as a user finds a row or a button by its words. */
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
}
