package com.quararex.login.callback;

/**
 * 错误回调接口
 */
public interface ErrorCallback {
	/**
	 * 
	 * @param errorCode
	 *            : 错误码
	 * @param errorMsg
	 *            : 错误信息
	 */
	public void onError(int errorCode, String errorMsg);
}
