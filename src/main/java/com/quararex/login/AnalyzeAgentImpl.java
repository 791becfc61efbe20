package com.quararex.login;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message header of the data collection: app, SDK, device and the events recorded so far.
 */
final class AnalyzeAgentImpl extends AnalyzeAgent {
	private final Set<String> events = new LinkedHashSet<String>();

	AnalyzeAgentImpl() {
		sdkName = "woa";
	}

	public final synchronized void recordEvent(String event) {
		events.add(event);
	}

	public final synchronized void removeEvent(String event) {
		events.remove(event);
	}

	@Override
	public final synchronized JSONObject buildJson(Context context) {
		if (context == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		putInt(json, LogConstants.eventCode1, version);
		putString(json, LogConstants.eventCode2, AppInfo.getAppId());
		putString(json, LogConstants.eventCode5, sdkName);
		putString(json, LogConstants.eventCode6, channel);
		putString(json, LogConstants.eventCode8, userId);
		putString(json, LogConstants.eventCode9, context.getPackageName());
		putString(json, LogConstants.eventCode10, LogConstants.androidValue);
		putString(json, LogConstants.eventCode11, Build.VERSION.RELEASE);
		putString(json, LogConstants.eventCode13, Build.MODEL);
		putString(json, LogConstants.eventCode14, NetworkStatus.getNetworkType(context));
		putString(json, LogConstants.eventCode67, extra);
		if (!events.isEmpty()) {
			try {
				json.put(LogConstants.eventCode68, new JSONArray(events));
			} catch (Exception e) {
				Logger.warn(tag, e.getMessage());
			}
		}
		return json;
	}
}
