package com.quararex.youni.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as the lists and chats show them: the time of day for today, the date for
 * earlier days of this year, the full date for other years.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	private static String pattern(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	private static boolean sameDay(long a, long b) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(a);
		Calendar cb = Calendar.getInstance();
		cb.setTimeInMillis(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	private static boolean sameYear(long a, long b) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(a);
		Calendar cb = Calendar.getInstance();
		cb.setTimeInMillis(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
	}

	private static String timeOfDay(Context context, long time) {
		boolean h24 = context == null || DateFormat.is24HourFormat(context);
		return pattern(h24 ? "HH:mm" : "h:mm a", time);
	}

	public static boolean isToday(long time) {
		return sameDay(time, System.currentTimeMillis());
	}

	public static boolean isSameDay(long time) {
		return isToday(time);
	}

	/** The day of time as "yyyy-MM-dd", also used as a key for once-a-day work. */
	public static String formatDate(long time) {
		return pattern("yyyy-MM-dd", time);
	}

	/** The day of time: "MM-dd" this year, "yyyy-MM-dd" before. */
	public static String formatDate(long time, Context context) {
		return sameYear(time, System.currentTimeMillis()) ? pattern("MM-dd", time)
				: formatDate(time);
	}

	/** Today's time of day, else the day. */
	public static String format(long time, Context context) {
		return isToday(time) ? timeOfDay(context, time) : formatDate(time, context);
	}

	public static String format(long time) {
		return format(time, null);
	}

	/** Day and time of day; the day left out for today. */
	public static String formatTime(long time, Context context) {
		if (isToday(time)) {
			return timeOfDay(context, time);
		}
		return formatDate(time, context) + " " + timeOfDay(context, time);
	}

	public static String formatTime(long time) {
		return formatTime(time, null);
	}

	public static String formatTime(Context context, long time) {
		return formatTime(time, context);
	}

	public static String formatSendTime(Context context, long time) {
		return formatTime(time, context);
	}

	/** The date line between the messages of a chat: the day and its time. */
	public static String formatDividerDate(long time, Context context) {
		return formatTime(time, context);
	}

	/** A duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(long millis) {
		long seconds = millis / 1000;
		long h = seconds / 3600;
		long m = (seconds / 60) % 60;
		long s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
				: String.format(Locale.US, "%d:%02d", m, s);
	}
}
