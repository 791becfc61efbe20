package com.quararex.youni;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * The open activities of the app, newest last, and the app's two preference files: "ui" for what
 * the screens remember, "pref_service" for what the services and AppContext keep.
 */
public class ActivityStack {
	private static final long THROTTLE_INTERVAL = 200;

	private static final ArrayList<Activity> activities = new ArrayList<Activity>();
	private static Activity currentActivity;
	private static long lastThrottle;

	ActivityStack() {
	}

	public static void registerActivity(Activity activity) {
		synchronized (activities) {
			activities.remove(activity);
			activities.add(activity);
		}
	}

	public static void unregisterActivity(Activity activity) {
		synchronized (activities) {
			activities.remove(activity);
		}
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	public static void add(Activity activity) {
		registerActivity(activity);
	}

	public static void remove(Activity activity) {
		unregisterActivity(activity);
	}

	/** Finishes every registered activity. */
	public static void finishAll() {
		ArrayList<Activity> open;
		synchronized (activities) {
			open = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity activity : open) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		currentActivity = null;
	}

	/** The activity set as current, else the newest registered one, else null. */
	public static Activity getCurrentActivity() {
		if (currentActivity != null) {
			return currentActivity;
		}
		synchronized (activities) {
			return activities.isEmpty() ? null : activities.get(activities.size() - 1);
		}
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static void clearCurrentActivity() {
		currentActivity = null;
	}

	/** Waits until THROTTLE_INTERVAL has passed since the previous call, spacing out sends. */
	public static void throttle() {
		long wait;
		synchronized (ActivityStack.class) {
			long now = SystemClock.uptimeMillis();
			long next = Math.max(now, lastThrottle + THROTTLE_INTERVAL);
			lastThrottle = next;
			wait = next - now;
		}
		if (wait > 0) {
			SystemClock.sleep(wait);
		}
	}

	public static SharedPreferences getPreferencesNamed(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getUiPreferences(Context context) {
		return getPreferencesNamed(context, "ui");
	}

	@SuppressWarnings("deprecation")
	public static SharedPreferences getServicesPreferences(Context context) {
		return context.getSharedPreferences("pref_service", Context.MODE_MULTI_PROCESS);
	}
}
