package com.quararex.sdw.woa.util;

import android.util.Log;

/**
 * Debug log of the sdw code.
 */
public final class DebugLogger {
	private DebugLogger() {
	}

	/** Writes the message under the tag when debug logging is on for it. */
	public static void debug(String tag, String msg) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}
}
