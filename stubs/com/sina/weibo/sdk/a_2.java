// Stand-in for the Weibo SDK's share API factory (obfuscated com.sina.weibo.sdk.a_2): a share API
// for an app key, which tells whether the Weibo client is on the device.
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public final class a_2 {
	private final Context context;

	private a_2(Context context) {
		this.context = context;
	}

	public static a_2 a(Context context, String appKey) {
		return a(context, appKey, true);
	}

	public static a_2 a(Context context, String appKey, boolean checkSignature) {
		return new a_2(context.getApplicationContext());
	}

	/** Whether the Weibo client is installed, so that a share can go to it. */
	public boolean b() {
		try {
			context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
