package com.quararex.login;

import android.os.AsyncTask;

/**
 * A login task that keeps the server's last reply for its report.
 */
public abstract class BaseTask extends AsyncTask {
	private String responseBody;

	protected final void setResponseBody(String body) {
		this.responseBody = body;
	}

	protected final String getResponseBody() {
		return responseBody;
	}
}
