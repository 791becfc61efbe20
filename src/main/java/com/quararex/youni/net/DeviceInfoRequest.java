package com.quararex.youni.net;

import android.content.Context;
import android.os.Build;

/**
 * The phone's model, system and app version, sent once per app version.
 */
public final class DeviceInfoRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private final String model;
	private final String osVersion;
	private final int versionCode;

	public DeviceInfoRequest(Context context) {
		model = Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
		int code = 0;
		try {
			code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
		versionCode = code;
	}

	@Override
	public final String buildQuery() {
		return "model=" + java.net.URLEncoder.encode(String.valueOf(model)) + "&os=Android"
				+ java.net.URLEncoder.encode(" " + osVersion) + "&vc=" + versionCode;
	}
}
