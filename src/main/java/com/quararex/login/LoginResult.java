package com.quararex.login;

import com.quararex.login2.LoginManager;

public final class LoginResult {

	public int code;

	public String message = "";

	// 返回码的详细描述
	public String detail = "";

	/**
	 * message and detail both take the lookup text for the code.
	 */
	public LoginResult(int newCode) {
		this.code = newCode;
		this.message = LoginManager.getErrorMessage((this.code));
		this.detail = LoginManager.getErrorMessage((this.code));
	}

	/**
	 * A single text fills both message and detail; the three-argument form keeps them separate.
	 */
	public LoginResult(int newCode, String newMessage) {
		this.code = newCode;
		this.message = newMessage;
		this.detail = newMessage;
	}

	public LoginResult(int newCode, String newMessage, String detail) {
		this.code = newCode;
		this.message = newMessage;
		this.detail = detail;
	}

}
