package com.quararex.youni.network;

import android.content.Context;

import com.quararex.youni.jni.AppInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device keys that the native libappinfo gives; a JVM can't load that library. */
@Implements(AppInfo.class)
public class ShadowAppInfo {
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static byte[] getAppInfo(Context context) {
		return "test-device-key!".getBytes();
	}

	@Implementation
	protected static byte[] getAppLabel(Context context) {
		return "test-label-key!!".getBytes();
	}
}
