/*
 * Stand-in for the ad SDK's com.jalbedor.adsdk.Log, which the app does not carry: short log calls
 * written through LogUtils.
 */
package com.jalbedor.adsdk;

/**
 * Short log calls of the ad SDK, written under LogUtils.ADTAG unless a tag is given.
 */
public class Log {

	public static void d(String msg) {
		LogUtils.d(LogUtils.ADTAG, msg);
	}

	public static void e(String msg) {
		LogUtils.e(LogUtils.ADTAG, msg);
	}

	public static void w(String tag, String msg) {
		LogUtils.w(tag, msg);
	}
}
