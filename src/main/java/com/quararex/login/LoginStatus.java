package com.quararex.login;

import android.content.Context;

/**
 * Process-wide login flags; all fields are static, so every caller shares one state and nothing
 * resets it except the setters below.
 */
public final class LoginStatus {
	private static boolean ready = false;
	private static boolean loggingIn = false;
	private static boolean closed = false;
	private static boolean strongLogin = false;
	private static long strongLoginTime = -1;
	private static String strongLoginUserId;
	private static String strongLoginToken;

	public static KeyValueRecord getConfig(Context context) {
		return ConfigUtils.getLoginRecord(context);
	}

	public static void markReady() {
		ready = true;
	}

	public static void markClosed() {
		closed = true;
	}

	public static void setLoggingIn(boolean loggingIn) {
		LoginStatus.loggingIn = loggingIn;
	}

	public static boolean isLoggingIn() {
		return loggingIn;
	}

	public static boolean isStrongLogin() {
		return strongLogin;
	}
	
	public static void setStrongLogin(boolean isStrongLogin, String userId, String token)
	{
		strongLogin = isStrongLogin;
		if(isStrongLogin)
		{
			strongLoginUserId = userId;
			strongLoginToken = token;
			strongLoginTime = System.currentTimeMillis();
			Logger.info("ExpLoginService", "doingStrong");
		}
		else
		{
			// Clearing only resets the time to -1; the stored user id and token from the last
			// strong login are kept.
			strongLoginTime = -1;
		}
	}

}
