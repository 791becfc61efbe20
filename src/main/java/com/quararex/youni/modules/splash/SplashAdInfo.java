/*
 * Holds one splash ad reply from the banner service, filled by parse and read field by field by
 * SplashAdFetcher.
 */
package com.quararex.youni.modules.splash;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SplashAdInfo {
	int errorCode;
	String errorMessage;

	long timestamp;
	long adId;
	String content;
	int position;
	int minVersion;
	int maxVersion;
	String resource;
	String server;
	String image;
	String displayMode;
	long startTime;
	long endTime;
	int showCounts;
	long showDuration;
	int urlType;
	String subsequentAction;
	String actionParams;
	int userClose;
	int stillDisplay;
	int order;
	
	/**
	 * Returns null for empty input, invalid JSON or a missing required key. When errorCode is
	 * nonzero, only errorCode and errorMessage are set.
	 */
	static SplashAdInfo parse(String infoStr) {
		SplashAdInfo splashInfo = null;
		
		if (!TextUtils.isEmpty(infoStr)) {
			try {
				JSONObject jobj = new JSONObject(infoStr);
				splashInfo = new SplashAdInfo();
				splashInfo.errorCode = jobj.getInt("errorCode");
				splashInfo.errorMessage = jobj.optString("errorMessage");

				if (splashInfo.errorCode == 0) {
					// With errorCode 0, timestamp and the result array are required. Only the
					// first array entry is read.
					splashInfo.timestamp = jobj.getLong("timestamp");
					JSONArray jsonArray = jobj.getJSONArray("result");
					// An empty array sets adId to -1, which SplashAdFetcher treats as a success
					// with nothing to download.
					if (jsonArray != null && jsonArray.length() != 0) {
						jobj = jsonArray.getJSONObject(0);
						splashInfo.adId = jobj.optLong("adId");
						splashInfo.content = jobj.optString("content");
						splashInfo.position = jobj.optInt("position");
						splashInfo.minVersion = jobj.optInt("minVersion");
						splashInfo.maxVersion = jobj.optInt("maxVersion");
						splashInfo.resource = jobj.optString("resource");
						// server, image, startTime, endTime, showCounts and showDuration use get
						// methods, so a missing one makes the whole parse return null. The other
						// keys use opt methods and fall back to defaults, e.g. a missing adId
						// gives 0.
						splashInfo.server = jobj.getString("server");
						splashInfo.image = jobj.getString("image");
						splashInfo.displayMode = jobj.optString("displayMode");
						splashInfo.startTime = jobj.getLong("startTime");
						splashInfo.endTime = jobj.getLong("endTime");
						splashInfo.showCounts = jobj.getInt("showCounts");
						splashInfo.showDuration = jobj.getLong("showDuration");
						splashInfo.urlType = jobj.optInt("urlType");
						splashInfo.subsequentAction = jobj.optString("subsequentAction");
						splashInfo.actionParams = jobj.optString("actionParams");
						splashInfo.userClose = jobj.optInt("userClose");
						splashInfo.stillDisplay = jobj.optInt("stillDisplay");
						splashInfo.order = jobj.optInt("order");
					} else {
						// no ad available
						splashInfo.adId = -1;
					}
				}
			} catch (JSONException e) {
				splashInfo = null;
			} catch (Exception e) {
				// Any other runtime failure during parsing also yields null instead of
				// propagating.
				splashInfo = null;
			}
		}

		return splashInfo;
	}
}
