package com.quararex.login.callback;

/**
 * 异步回调码信息
 */
public interface CodeCallback {

	/**
	 * 
	 * @param code
	 *            : 错误码
	 * @param id
	 * @param msg
	 *            : 错误信息
	 */
	public void onResult(int code, String id, String msg);

}
