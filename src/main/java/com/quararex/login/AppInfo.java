package com.quararex.login;

import android.content.Context;

/**
 * Identity of the app that uses the login SDK, sent with its requests.
 */
public final class AppInfo {
	private static String appId = "";
	private static String productId = "";
	private static String packageName = "";

	public static void setAppId(String id) {
		appId = id;
	}

	public static String getAppId() {
		return appId;
	}

	public static void setProductId(String id) {
		productId = id;
	}

	public static String getProductId() {
		return productId;
	}

	public static void refresh(Context context) {
		packageName = context.getPackageName();
	}

	public static String getPackageName() {
		return packageName;
	}
}
