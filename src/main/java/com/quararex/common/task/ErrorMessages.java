package com.quararex.common.task;

/**
 * The text shown for a failed task's errcode.
 */
public final class ErrorMessages {
	public static String getMessage(Integer errCode) {
		if (errCode == null) {
			return "加载失败，请稍后重试";
		}
		switch (errCode.intValue()) {
		case -1:
			return "网络连接异常，请检查网络后重试";
		case -2:
			return "数据解析失败，请稍后重试";
		default:
			return "加载失败，请稍后重试";
		}
	}
}
