package com.quararex.youni.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quararex.youni.AppContext;

/**
 * The app and device as the requests name them (header "User-Agent-YN").
 */
public final class UserAgentUtils {
	public static final String manufacturer = Build.MANUFACTURER;
	public static final String model = Build.MODEL;
	public static final String osVersion = Build.VERSION.RELEASE;
	public static final int versionCode;
	public static final String versionName;
	public static final String appVersion;

	static {
		int code = 0;
		String name = "";
		Context context = AppContext.getInstance();
		if (context != null) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				code = info.versionCode;
				name = info.versionName == null ? "" : info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// keeps 0 and ""
			}
		}
		versionCode = code;
		versionName = name;
		appVersion = name;
	}

	private UserAgentUtils() {
	}

	/** "manufacturer model". */
	public static String getDevice() {
		return manufacturer + " " + model;
	}

	/** "Android/release (manufacturer model)". */
	public static String getBaseAgent() {
		return "Android/" + osVersion + " (" + getDevice() + ")";
	}

	/** "YouNi/versionName/versionCode Android/release (manufacturer model)". */
	public static String getUserAgent() {
		return "YouNi/" + versionName + "/" + versionCode + " " + getBaseAgent();
	}
}
