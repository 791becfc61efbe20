package com.quararex.recommend.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recommended app. type: 1 not installed (download), 2 installed, 0 an older version is
 * installed (update).
 */
public final class AppInfo {
	public String id;
	public String name;
	public String packageName;
	public int versionCode;
	public String version;
	public int type = 1;
	public String author;
	public String downloadCount;
	public String description = "";
	public String createTime;
	public String size;
	public String language;
	public String icon;
	public String iconPath;
	public String screenshots = "";
	public String downloadUrl;

	public static AppInfo fromJson(JSONObject json) {
		AppInfo info = new AppInfo();
		info.id = json.optString("id");
		info.name = json.optString("name");
		info.packageName = json.optString("packageName");
		info.versionCode = json.optInt("versionCode");
		info.version = json.optString("version");
		info.author = json.optString("author");
		info.downloadCount = json.optString("downloadCount");
		info.description = json.optString("description");
		info.createTime = json.optString("createTime");
		info.size = json.optString("size");
		info.language = json.optString("language");
		info.icon = json.optString("icon", null);
		info.iconPath = json.optString("iconPath");
		info.screenshots = json.optString("screenshots");
		info.downloadUrl = json.optString("downloadUrl");
		return info;
	}

	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("name", name).put("packageName", packageName)
				.put("versionCode", versionCode).put("version", version).put("author", author)
				.put("downloadCount", downloadCount).put("description", description)
				.put("createTime", createTime).put("size", size).put("language", language)
				.putOpt("icon", icon).put("iconPath", iconPath).put("screenshots", screenshots)
				.put("downloadUrl", downloadUrl);
		return json;
	}

	/**
	 * Sets type from what is installed now.
	 */
	public final void updateStatus(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			type = info.versionCode < versionCode ? 0 : 2;
		} catch (Exception e) {
			type = 1;
		}
	}
}
