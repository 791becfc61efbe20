package com.quararex.login;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyzeAgent {

	protected final String tag = "SDOAnalyzeAgent";

	protected final int version = 8;

	protected String appKey;

	protected String sdkName;

	protected String channel;

	protected String userId;

	protected String extra = "";

	/**
	 * These put helpers log JSON errors instead of throwing, so a single bad value does not abort
	 * buildJson.
	 */
	protected static void putDouble(JSONObject json, String key, double value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			Logger.warn("SDOAnalyzeAgent", e.getMessage());
		}
	}

	protected static void putInt(JSONObject json, String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			Logger.warn("SDOAnalyzeAgent", e.getMessage());
		}
	}

	protected static void putString(JSONObject json, String key, String value) {
		// Null and empty strings are left out of the JSON entirely rather than written as empty
		// values.
		if (value == null || TextUtils.isEmpty(value)) {
			return;
		}
		try {
			json.put(key, value);
		} catch (JSONException e) {
			Logger.warn("SDOAnalyzeAgent", e.getMessage());
		}
	}

	public abstract JSONObject buildJson(Context context);

	public final void setChannel(String channel) {
		this.channel = channel;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}
}
