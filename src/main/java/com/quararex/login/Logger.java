package com.quararex.login;

import android.util.Log;

/**
 * Log output of the login SDK; nothing is written, and no self-check record is sent, while enabled
 * is false.
 */
public final class Logger {
	public static boolean enabled = false;

	public static void verbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg, Throwable e) {
		if (enabled) {
			Log.d(tag, msg, e);
		}
	}

	public static void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void error(String tag, String msg, Throwable e) {
		if (enabled) {
			Log.e(tag, msg, e);
		}
	}

	public static void logException(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}

	public static void debugException(String tag, String msg, Throwable e) {
		debug(tag, msg, e);
	}
}
