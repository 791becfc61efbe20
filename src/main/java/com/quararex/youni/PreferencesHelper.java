package com.quararex.youni;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The same activity list and preference files as ActivityStack, under the name some callers use.
 */
public final class PreferencesHelper extends ActivityStack {
	private PreferencesHelper() {
	}

	public static SharedPreferences getPreferences(Context context) {
		return getUiPreferences(context);
	}

	public static void addActivity(Activity activity) {
		registerActivity(activity);
	}

	public static void removeActivity(Activity activity) {
		unregisterActivity(activity);
	}
}
