package com.quararex.login;

import com.quararex.login2.LoginManager;

/**
 * Result of a passport login: the code and message, plus what the server asked for next.
 */
public final class ApiResult {
	public int code;
	public String message;
	public String sessionId;
	public String phone;
	public String[] items;
	public String imsi;
	public String deviceId;
	public String channel;
	public String appKey;

	public ApiResult(int code) {
		this(code, LoginManager.getErrorMessage(code));
	}

	public ApiResult(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
