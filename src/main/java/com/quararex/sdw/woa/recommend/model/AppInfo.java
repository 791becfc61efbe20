package com.quararex.sdw.woa.recommend.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One recommended app as the recommendation server lists it.
 */
public final class AppInfo {
	public String id;
	public String name;
	public String packageName;
	public int versionCode;
	public String versionName;
	public String iconUrl;
	public String description;
	public String downloadCount;
	public String author;
	public String createTime;
	public String size;
	public String language;
	public String downloadUrl;
	public String tag;
	public String[] screenshots = new String[0];

	public static AppInfo fromJson(JSONObject json) {
		AppInfo info = new AppInfo();
		info.id = json.optString("id");
		info.name = json.optString("name");
		info.packageName = json.optString("packageName");
		info.versionCode = json.optInt("versionCode");
		info.versionName = json.optString("versionName");
		info.iconUrl = json.optString("iconUrl");
		info.description = json.optString("description");
		info.downloadCount = json.optString("downloadCount");
		info.author = json.optString("author");
		info.createTime = json.optString("createTime");
		info.size = json.optString("size");
		info.language = json.optString("language");
		info.downloadUrl = json.optString("downloadUrl");
		info.tag = json.optString("tag");
		JSONArray shots = json.optJSONArray("screenshots");
		if (shots != null) {
			info.screenshots = new String[shots.length()];
			for (int i = 0; i < shots.length(); i++) {
				info.screenshots[i] = shots.optString(i);
			}
		}
		return info;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final int getVersionCode() {
		return versionCode;
	}
}
