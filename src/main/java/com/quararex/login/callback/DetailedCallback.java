package com.quararex.login.callback;

/**
 * Result callback for SIM-based mobile login, also carrying card info.
 */
public interface DetailedCallback {
	
	/**
	 * 
	 * @param errCode
	 *            : 错误码
	 * @param errMsg
	 *            : 错误信息
	 * @param session
	 *            : session
	 */
	public void onResult(int errCode, String errMsg, String cardInfo, String session);
}
