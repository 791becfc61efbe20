/*
 * Declares two native lookups that return byte arrays from a Context, loaded from appinfo at class
 * initialization.
 */
package com.quararex.youni.jni;

import android.content.Context;

public class AppInfo {
	public native static byte[] getAppInfo(Context context);
	
	public native static byte[] getAppLabel(Context context);
	
	static {
		System.loadLibrary("appinfo");
	}
}
