/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.util.ResourceUtil, which the app does not
 * carry: the SDK's resources looked up by name in the host app.
 */
package com.elbebex.wifilocating.sdk.util;

import android.content.Context;

public class ResourceUtil {

	private static int get(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getDrawableId(Context context, String name) {
		return get(context, name, "drawable");
	}

	public static int getStringId(Context context, String name) {
		return get(context, name, "string");
	}

	public static int getId(Context context, String name) {
		return get(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return get(context, name, "layout");
	}

	public static int getStyleId(Context context, String name) {
		return get(context, name, "style");
	}
}
