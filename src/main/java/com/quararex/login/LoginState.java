package com.quararex.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public final class LoginState {

	/**
	 * Shared across tasks; 15 changes how reports are built and sent, and 30 or 39 mark which
	 * login path ran.
	 */
	public static int errorCode = 0;

	// 是否加载配置
	private static boolean confLoading = false;

	private static boolean confLoaded = false;

	public static Handler mainHandler = new Handler(Looper.getMainLooper());

	public static Date lastLoginTime = null;

	public static String sessionId = null;

	// 状态码: 初始为0, 为10时只能更新为100
	private static int status = 0;

	public static Date startTime = new Date();

	// 重置时间
	public static void resetStartTime() {
		// Resets the report task state together with the start time, so later running-time values
		// are measured from this moment.
		LoginState.startTime = new Date();
		ReportTask.reset();
	}
	
	/**
	 * 是否有号码
	 * @param context
	 * @return
	 */
	public static boolean hasPhoneNumber(Context context) {
		return !StringUtils.isBlank(ConfigUtils.getPhoneNumber(context));
	}

	/**
	 * 返回码是否在已知错误码列表中.
	 */
	public static boolean isKnownError(int code) {
		boolean exists = false;
		for (int i : OpenApiConfig.errorCodes) {
			if (code == i) {
				exists = true;
				break;
			}
		}

		return exists;
	}

	/**
	 * 是否正在加载配置
	 * 
	 * @return boolean
	 */
	public static boolean isConfLoading() {
		return confLoading;
	}

	public static boolean hasCachedLogin(Context context) {
		boolean result = true;

		// Returns false only when there is no flag and no stored info; either one on its own
		// counts as cached.
		if (!ConfigUtils.hasLoginInfo(context)
				&& null == ConfigUtils.getLoginInfo(context)) {
			result = false;
		}

		return result;
	}

	/**
	 * 更新状态码
	 */
	public static void updateStatus(int statusCode) {
		// Status moves from 0 to any value, and from 10 only to 100; every other status is final
		// and ignores further updates.
		switch (LoginState.status) {
		case 0:
			LoginState.status = statusCode;
			break;
		case 10:
			if (statusCode == 100) {
				LoginState.status = statusCode;
			}
			break;
		}

	}

	/**
	 * 标注configLoading tag
	 */
	public static void markConfLoaded() {
		// Sets both the loading flag and the loaded flag; only clearConfLoaded can undo the loaded
		// flag.
		confLoading = true;
		confLoaded = true;
	}

	/**
	 * 是否存在已存储的配置.
	 */
	public static boolean hasSession(Context context) {
		return (LoginStatus.getConfig(context) != null);
	}

	/**
	 * 是否加载成功配置.
	 */
	public static boolean isConfLoaded() {
		return confLoaded;
	}

	/**
	 * 返回错误码.
	 */
	public static int getErrorCode(Context context) {
		int code = -10801005;

		if (ConfigUtils.hasErrorFlag(context)) {
			code = -10801025;
		}

		return code;
	}

	/**
	 * 清除配置已加载标志.
	 */
	public static void clearConfLoaded() {
		confLoaded = false;
	}

	/**
	 * 返回状态码.
	 */
	public static int getStatus() {
		return status;
	}
}
