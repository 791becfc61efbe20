package com.quararex.login;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One timing record of a login step: the flow type, the step, when it started, its result code
 * and how long it took, with the details the step adds.
 */
public final class ReportRecord {
	private int type;
	private String content;
	private final long startTime;
	private final int resultCode;
	private final long elapsed;
	private final int count;
	private final String detail;
	private final String[] extras;
	private final String appId;
	private final String imsi;

	public ReportRecord(Context context, int type, String content, long startTime, int resultCode,
			long elapsed) {
		this(context, type, content, startTime, resultCode, elapsed, 0, null);
	}

	public ReportRecord(Context context, int type, String content, long startTime, int resultCode,
			long elapsed, int count) {
		this(context, type, content, startTime, resultCode, elapsed, count, null);
	}

	public ReportRecord(Context context, int type, String content, long startTime, int resultCode,
			long elapsed, String detail) {
		this(context, type, content, startTime, resultCode, elapsed, 0, detail);
	}

	public ReportRecord(Context context, int type, String content, long startTime, int resultCode,
			long elapsed, int count, String detail, byte flag) {
		this(context, type, content, startTime, resultCode, elapsed, count, detail);
	}

	public ReportRecord(Context context, int type, String content, long startTime, int resultCode,
			long elapsed, int count, String detail, String... extras) {
		this.type = type;
		this.content = content;
		this.startTime = startTime;
		this.resultCode = resultCode;
		this.elapsed = elapsed;
		this.count = count;
		this.detail = detail;
		this.extras = extras;
		this.appId = AppInfo.getAppId();
		this.imsi = context == null ? null : NetworkStatus.getImsi(context);
	}

	public static ReportRecord create(Context context, int type, String content, long startTime,
			int resultCode, long elapsed, String detail) {
		return new ReportRecord(context, type, content, startTime, resultCode, elapsed, 0,
				StringUtils.truncate(detail));
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final int getResultCode() {
		return resultCode;
	}

	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("step", content);
		json.put("startTime", startTime);
		json.put("resultCode", resultCode);
		json.put("elapsed", elapsed);
		json.put("count", count);
		json.put("appId", appId);
		json.putOpt("imsi", imsi);
		json.putOpt("detail", detail);
		if (extras != null && extras.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < extras.length; i++) {
				sb.append(i > 0 ? "|" : "").append(extras[i] == null ? "" : extras[i]);
			}
			json.put("extra", sb.toString());
		}
		return json;
	}
}
