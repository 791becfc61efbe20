package com.quararex.aamobile.device.info;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's id, and the id of this run of the app.
 */
public final class DeviceInfo {
	private static DeviceInfo instance;

	public final String deviceId;
	public final String sessionId;

	private DeviceInfo(Context context) {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sessionId = UUID.randomUUID().toString();
	}

	public static synchronized DeviceInfo get(Context context) {
		if (instance == null) {
			instance = new DeviceInfo(context.getApplicationContext());
		}
		return instance;
	}
}
