package com.quararex.sdw.woa.a;

import android.util.Log;

/**
 * Debug log of the sdw code.
 */
public final class a_2 {
	private a_2() {
	}

	/** Writes the message under the tag when debug logging is on for it. */
	public static void a(String tag, String msg) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}
}
