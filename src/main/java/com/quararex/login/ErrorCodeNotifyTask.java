package com.quararex.login;

import com.quararex.login2.LoginManager;

final class ErrorCodeNotifyTask implements Runnable {
	final LoginTask owner;
	final int errorCode;

	ErrorCodeNotifyTask(LoginTask owner, int errorCode) {
		this.owner = owner;
		this.errorCode = errorCode;
	}

	@Override
	public final void run() {
		// Reports the given code and its message to the owner's callback.
		this.owner.callback.onComplete(this.errorCode,
				LoginManager.getErrorMessage(this.errorCode),
				this.owner.password, this.owner.userInfo);
	}
}
