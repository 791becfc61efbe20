package com.quararex.login;

/**
 * Outcome of one request: code 0 with the body, or a network error code.
 */
public final class HttpResult {
	private final int code;
	private final String body;

	public HttpResult(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public final boolean isSuccess() {
		return code == 0;
	}

	public final int getCode() {
		return code;
	}

	public final String getBody() {
		return body;
	}

	public final String toString() {
		return code + " " + body;
	}
}
