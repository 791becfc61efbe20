package com.quararex.youni.stats;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Counts the app's usage events in the "Statistics" preference file, which StatsUploader sends
 * and clears. Each event counts under its id, and once more under "id|label" when it has a label
 * (the label's parts joined with "|"; a map's entries as "key=value").
 */
public final class EventLogger {
	private static final String STATS_FILE = "Statistics";
	private static Context appContext;

	private EventLogger() {
	}

	private static void count(Context context, String eventId, String label, int times) {
		if (context == null || eventId == null) {
			return;
		}
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		SharedPreferences prefs = appContext.getSharedPreferences(STATS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(eventId, prefs.getInt(eventId, 0) + times);
		if (label != null) {
			String key = eventId + "|" + label;
			editor.putInt(key, prefs.getInt(key, 0) + times);
		}
		editor.apply();
	}

	private static String join(String first, String second) {
		if (first == null) {
			return second;
		}
		return second == null ? first : first + "|" + second;
	}

	private static String join(Map<String, String> map) {
		if (map == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	public static void logEvent(Context context, String eventId, String label) {
		count(context, eventId, label, 1);
	}

	public static void logEvent(Context context, String eventId, String label, String value) {
		count(context, eventId, join(label, value), 1);
	}

	public static void logEvent(Context context, String eventId, String label, int times) {
		count(context, eventId, label, times);
	}

	public static void logEvent(Context context, String eventId, String label, Map<String, String> map) {
		count(context, eventId, join(label, join(map)), 1);
	}

	public static void trackEvent(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void trackEvent(Context context, String eventId, String label, Map<String, String> map) {
		logEvent(context, eventId, label, map);
	}

	public static void logEventCount(Context context, String eventId, String label, int times) {
		count(context, eventId, label, times);
	}

	public static void log(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void log(Context context, String eventId, String label, String value) {
		logEvent(context, eventId, label, value);
	}

	public static void logAction(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void logClick(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void logSetting(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void logSummary(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void logFailure(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void logEventWithParam(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void onEvent(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void onError(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void reportEvent(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void logDetail(Context context, String eventId, String label) {
		logEvent(context, eventId, label);
	}

	public static void logDetail(Context context, String eventId, String label, String value) {
		logEvent(context, eventId, label, value);
	}

	public static void logEventDetail(Context context, String eventId, String label, String value) {
		logEvent(context, eventId, label, value);
	}

	public static void logEventWithLabel(Context context, String eventId, String label, String value) {
		logEvent(context, eventId, label, value);
	}

	public static void logEventValue(Context context, String eventId, String label, String value) {
		logEvent(context, eventId, label, value);
	}

	public static void logEventWithValue(Context context, String eventId, String label, String value) {
		logEvent(context, eventId, label, value);
	}

	public static void logMessage(Context context, String eventId, String label, String value) {
		logEvent(context, eventId, label, value);
	}

	public static void onPageResume(Context context) {
		logEvent(context, "page_resume", null);
	}

	public static void onSessionResume(Context context) {
		logEvent(context, "session_resume", null);
	}

	/** Writes the counts out now. */
	public static void flush() {
		if (appContext != null) {
			appContext.getSharedPreferences(STATS_FILE, Context.MODE_PRIVATE).edit().commit();
		}
	}
}
