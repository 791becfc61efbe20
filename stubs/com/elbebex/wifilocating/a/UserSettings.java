/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.a.UserSettings, which the app does not
 * carry: the SDK's settings in a preference file. The keys the one-key query hands out (ak, ai,
 * mk), the hotspot the SDK added a configuration for (pending SSID), whether the user is on such a
 * hotspot (enabled), and the checksum of the downloaded WiFi key app.
 */
package com.elbebex.wifilocating.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class UserSettings {
	private static UserSettings instance;
	private final Context context;
	private final SharedPreferences prefs;

	private UserSettings(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences("wifi_sdk", Context.MODE_PRIVATE);
	}

	public static synchronized UserSettings getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new UserSettings(context);
		}
		return instance;
	}

	private void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setAk(String ak) {
		put("ak", ak);
	}

	public String getAk() {
		return prefs.getString("ak", "");
	}

	public void setAi(String ai) {
		put("ai", ai);
	}

	public void setMk(String mk) {
		put("mk", mk);
	}

	public boolean isEnabled() {
		return prefs.getBoolean("enabled", false);
	}

	public void setEnabled(boolean enabled) {
		prefs.edit().putBoolean("enabled", enabled).commit();
	}

	public boolean hasPendingSsid() {
		return !TextUtils.isEmpty(getPendingSsid());
	}

	public String getPendingSsid() {
		return prefs.getString("pending_ssid", null);
	}

	public void setPendingSsid(String ssid) {
		put("pending_ssid", ssid);
	}

	public void setApkMd5(String md5) {
		put("apk_md5", md5);
	}
}
