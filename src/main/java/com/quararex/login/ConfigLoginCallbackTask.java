package com.quararex.login;

import com.quararex.login2.LoginManager;

/**
 * Delivers the result of a login with the stored configuration to the task listener.
 */
final class ConfigLoginCallbackTask implements Runnable {
	final MobileLoginTask task;
	final int code;
	final String sessionId;

	ConfigLoginCallbackTask(MobileLoginTask task, int code, String sessionId) {
		this.task = task;
		this.code = code;
		this.sessionId = sessionId;
	}

	@Override
	public final void run() {
		this.task.listener.onResult(this.code, LoginManager.getErrorMessage(this.code),
				this.sessionId);
	}
}
