package com.quararex.youni.utils;

import android.util.Log;

/**
 * Debug trace points. Each call writes the calling class, method and line to the log at its
 * level, when that level is loggable for the tag "YouNi".
 */
public final class DebugLog {
	private static final String TAG = "YouNi";

	private DebugLog() {
	}

	public static boolean isEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	private static void here(int priority) {
		if (!Log.isLoggable(TAG, priority)) {
			return;
		}
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length > 2) {
			StackTraceElement caller = stack[2];
			Log.println(priority, TAG, caller.getClassName() + "." + caller.getMethodName() + ":"
					+ caller.getLineNumber());
		}
	}

	public static void log() {
		here(Log.DEBUG);
	}

	public static void log(String message) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, message);
		}
	}

	public static void debug() {
		here(Log.DEBUG);
	}

	public static void trace() {
		here(Log.VERBOSE);
	}

	public static void d() {
		here(Log.DEBUG);
	}

	public static void e() {
		here(Log.ERROR);
	}

	public static void error() {
		here(Log.ERROR);
	}

	public static void print() {
		here(Log.DEBUG);
	}

	public static void logError() {
		here(Log.ERROR);
	}

	public static void flush() {
		here(Log.DEBUG);
	}

	public static void logException() {
		here(Log.ERROR);
	}

	public static void logDebug() {
		here(Log.DEBUG);
	}

	public static void warn() {
		here(Log.WARN);
	}

	public static void verbose() {
		here(Log.VERBOSE);
	}

	public static void reportMissingPassword() {
		here(Log.WARN);
	}

	public static void recv() {
		here(Log.DEBUG);
	}

	public static void logRecordBlocked() {
		here(Log.WARN);
	}

	public static void logInfo() {
		here(Log.INFO);
	}
}
