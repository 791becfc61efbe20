/*
 * Mutable holder for one password-recovery flow, with plain getters and setters that do no checks.
 * QpVerifyCodeActivity gets the shared instance from PayPwdManager.getInstance().getPwdStatus().
 * In onCreate it reads tipVisible and errorCode to choose which tips to show. After a successful
 * code check it writes the entered code into token.
 */
package com.quararex.qp.modules.pwd;

public final class PwdState {

	private boolean smsSent;
	private boolean pwdSet;
	private boolean walletCreated;
	/**
	 * When true, QpVerifyCodeActivity makes its tip container visible in onCreate; when false the
	 * container keeps its layout visibility.
	 */
	private boolean tipVisible;

	private String phone;
	private String validCode;

	private String token;

	/**
	 * The value 10028 makes the verify screen show its top tip view and set the tip container to
	 * INVISIBLE, overriding tipVisible.
	 */
	private int errorCode;

	private String bankName;

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setSmsSent(boolean smsSent) {
		this.smsSent = smsSent;
	}

	public boolean isPwdSet() {
		return pwdSet;
	}

	public void setPwdSet(boolean pwdSet) {
		this.pwdSet = pwdSet;
	}

	public boolean isWalletCreated() {
		return walletCreated;
	}

	public void setWalletCreated(boolean walletCreated) {
		this.walletCreated = walletCreated;
	}

	public boolean isTipVisible() {
		return tipVisible;
	}

	public void setTipVisible(boolean tipVisible) {
		this.tipVisible = tipVisible;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getValidCode() {
		return validCode;
	}

	public void setValidCode(String validCode) {
		this.validCode = validCode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
