package com.quararex.login.callback;

/**
 * 手机号码登录和验证码登录的结果回调
 */
public interface MobileLoginCallback {

	/**
	 * @param errCode
	 *            : 错误码
	 * @param errMsg
	 *            : 错误信息
	 * @param uuid
	 *            : 验证码登录所用的session标识
	 * @param sessionId
	 *            : 登录成功时的session
	 */
	public void onComplete(int errCode, String errMsg, String uuid, String sessionId);
}
