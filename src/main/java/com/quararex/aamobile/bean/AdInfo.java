package com.quararex.aamobile.bean;

import org.json.JSONObject;

/**
 * One ad of the ad server, and the state of its app's download.
 */
public final class AdInfo {
	/** 0 downloading, 1 downloaded, 2 paused, 3 not started or failed. */
	public int status = 3;
	public String cookie;
	public String adId;
	public String appId;
	public String adType;
	public String appName;
	public String channel;
	public String title;
	public String imageUrl;
	public String clickUrl;
	public String packageName;
	public String downloadUrl;
	public String downloadDir = android.os.Environment.DIRECTORY_DOWNLOADS;
	public String fileName;
	public long downloadId = -1;

	public static AdInfo fromJson(JSONObject json) {
		AdInfo info = new AdInfo();
		info.adId = json.optString("adId");
		info.appId = json.optString("appId");
		info.adType = json.optString("adType", "banner");
		info.appName = json.optString("appName");
		info.channel = json.optString("channel");
		info.title = json.optString("title");
		info.imageUrl = json.optString("imageUrl");
		info.clickUrl = json.optString("clickUrl", null);
		info.packageName = json.optString("packageName", null);
		info.downloadUrl = json.optString("downloadUrl", null);
		info.cookie = json.optString("cookie");
		info.fileName = info.appId + ".apk";
		return info;
	}

	/** The key the registry and the download screen know the ad by. */
	public final String getKey() {
		return adId;
	}
}
