package com.quararex.login;

import android.content.Context;

/**
 * Timing of the SMS login poll, as the server configuration gives it.
 */
public final class TimeoutConfig {

	public static long getLoginTimeout(Context context) {
		return ConfigUtils.getLong(context, "login_timeout", 60000L);
	}

	public static long getRetryInterval(Context context) {
		return ConfigUtils.getLong(context, "retry_interval", 2000L);
	}

	public static long getStartDelay(Context context) {
		return ConfigUtils.getLong(context, "start_delay", 1000L);
	}
}
