package com.quararex.youni;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The activity list and "ui" preferences of ActivityStack, under the names some screens use.
 */
public final class ActivityTracker extends ActivityStack {
	private ActivityTracker() {
	}

	public static void register(Activity activity) {
		registerActivity(activity);
	}

	public static void unregister(Activity activity) {
		unregisterActivity(activity);
	}

	public static void onActivityStart(Activity activity) {
		registerActivity(activity);
	}

	public static void onActivityStarted(Activity activity) {
		registerActivity(activity);
	}

	public static void onActivityDestroy(Activity activity) {
		unregisterActivity(activity);
	}

	public static void onActivityDestroyed(Activity activity) {
		unregisterActivity(activity);
	}

	public static SharedPreferences getPreferences(Context context) {
		return getUiPreferences(context);
	}
}
