package com.quararex.login;

import com.quararex.login.callback.LoginCallback;

/**
 * Reports each session result before passing it on to the wrapped LoginCallback.
 */
public final class LoggingSessionCallback implements LoginCallback {
	private LoginCallback wrapped;

	public LoggingSessionCallback(LoginCallback sessionCallback) {
		// Unwraps an existing LoggingSessionCallback so results are not reported twice.
		if (sessionCallback instanceof LoggingSessionCallback) {
			this.wrapped = ((LoggingSessionCallback)sessionCallback).wrapped;
		} else {
			this.wrapped = sessionCallback;
		}
	}

	@Override
	public final void onLoginResult(int code, String message, String data) {
		AutoTestReporter.reportLoginEvent(AutoTestReporter.defaultAction, AutoTestReporter.callbackAction, 
				false, new String[]{AutoTestReporter.codeKey, "message", "sessionId"}, 
				new Object[]{code, message, data});
		wrapped.onLoginResult(code, message, data);
	}

}
