package com.quararex.login;

import android.content.Context;

public final class SdkFacade {
	private static boolean firstLaunch = true;

	public static void initSdk(Context ctx) {
		AnalyzeAgent2.flush(ctx);
	}

	/**
	 * Every call logs the event, but only the first call in the process flushes.
	 */
	public static void initSdkWithAccount(Context ctx, String key, String value) {
		AnalyzeAgent2.logEvent(ctx, key, value);
		if (firstLaunch) {
			firstLaunch = false;
			AnalyzeAgent2.flush(ctx);
		}
	}

	public static void recordEvent(String event) {
		AnalyzeAgent2.getHeaderProvider().recordEvent(event);
	}

	public static void removeEvent(String event) {
		AnalyzeAgent2.getHeaderProvider().removeEvent(event);
	}
}
