package com.quararex.login;

import com.quararex.login.callback.MobileLoginCallback;

/**
 * Wraps a MobileLoginCallback so each result is reported before being passed on.
 */
public final class LoggingCallback implements MobileLoginCallback {
	private MobileLoginCallback wrapped;

	public LoggingCallback(MobileLoginCallback callback) {
		// Unwraps an existing LoggingCallback so wrapping twice still reports each result only
		// once.
		if (callback instanceof LoggingCallback) {
			this.wrapped = ((LoggingCallback)callback).wrapped;
		} else {
			this.wrapped = callback;
		}
	}

	@Override
	public final void onComplete(int code, String msg, String data, String userInfo) {
		AutoTestReporter.reportLoginEvent(AutoTestReporter.defaultAction, AutoTestReporter.callbackAction, 
				false, new String[]{AutoTestReporter.codeKey, "message", "uuid", "sessionId"}, 
				new Object[]{code, msg, data, userInfo});
		// A null wrapped callback throws here, after the report has already been sent.
		wrapped.onComplete(code, msg, data, userInfo);
	}

}
