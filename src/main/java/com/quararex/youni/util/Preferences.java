package com.quararex.youni.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Plain values kept in the app's default preference file.
 */
public final class Preferences {

	private Preferences() {
	}

	public static void saveString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
