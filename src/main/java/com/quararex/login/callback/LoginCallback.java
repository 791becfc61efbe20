package com.quararex.login.callback;

/**
 * 自动登录结果回调
 */
public interface LoginCallback {

	/**
	 * @param errCode
	 *            : 错误码
	 * @param errMsg
	 *            : 错误信息
	 * @param sessionId
	 *            : 登录成功时的session
	 */
	public void onLoginResult(int errCode, String errMsg, String sessionId);
}
