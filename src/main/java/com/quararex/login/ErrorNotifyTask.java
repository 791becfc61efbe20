package com.quararex.login;

import com.quararex.login2.LoginManager;

final class ErrorNotifyTask implements Runnable {
	final LoginTask owner;

	ErrorNotifyTask(LoginTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Reports the fixed error -10801019 to the owner's callback, with the owner's password and
		// user info.
		this.owner.callback.onComplete(-10801019,
				LoginManager.getErrorMessage(-10801019),
				this.owner.password, this.owner.userInfo);
	}
}
