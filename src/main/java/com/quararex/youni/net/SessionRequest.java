package com.quararex.youni.net;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.utils.AccountUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SessionRequest extends ApiMessage {
	private int vcode;// 版本号
	private String sessionId;
	private String appVersion;


	public SessionRequest(Context context, String sessionId) {
		super();
		this.sessionId = sessionId;

		final DeviceInfo info = new DeviceInfo(context);
		this.vcode = info.appVersion.versionCode;
		// appVersion holds the device id, not a version string.
		this.appVersion = info.deviceId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String buildQuery() {
		StringBuffer buffer = new StringBuffer();
		String sessionIdURL = sessionId;
		try {
			// If encoding fails the raw sessionId is sent instead.
			sessionIdURL = URLEncoder.encode(sessionId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		buffer.append("sessionId=").append(sessionIdURL);
		buffer.append("&");
		buffer.append("vcode=").append(vcode);
		buffer.append("&");
		buffer.append("platform=").append("Android");

		String phone = AccountUtils.getSelfPhoneNumber();
		// phone is added only when known, and without URL encoding.
		if (!TextUtils.isEmpty(phone)) {
			buffer.append("&");
			buffer.append("phone=").append(phone);
		}

		return buffer.toString();
	}
}
