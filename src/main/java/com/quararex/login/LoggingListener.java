package com.quararex.login;

import com.quararex.login.callback.DetailedCallback;

/**
 * Wraps a DetailedCallback so each result is reported before being passed on.
 */
public final class LoggingListener implements DetailedCallback {
	private DetailedCallback wrapped;

	public LoggingListener(DetailedCallback callback) {
		if (callback instanceof LoggingListener) {
			this.wrapped = ((LoggingListener) callback).wrapped;
		} else {
			this.wrapped = callback;
		}
	}

	@Override
	public final void onResult(int code, String msg, String cardInfo, String session) {
		AutoTestReporter.reportLoginEvent(AutoTestReporter.defaultAction, AutoTestReporter.callbackAction,
				false, new String[] { AutoTestReporter.codeKey, "message", "cardInfo", "sessionId" },
				new Object[] { code, msg, cardInfo, session });
		wrapped.onResult(code, msg, cardInfo, session);
	}
}
