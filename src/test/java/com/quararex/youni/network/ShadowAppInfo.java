package com.quararex.youni.network;

import android.content.Context;

import com.quararex.youni.jni.AppInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native libappinfo, which a JVM can't load: its two keys are random bytes made
 * once per run (the real keys stay unknown; nothing here decodes or guesses them).
 */
@Implements(AppInfo.class)
public class ShadowAppInfo {
	@Implementation
	protected static void __staticInitializer__() {
	}

	private static final byte[] KEY = new java.security.SecureRandom().generateSeed(16);
	private static final byte[] LABEL = new java.security.SecureRandom().generateSeed(16);

	@Implementation
	protected static byte[] getAppInfo(Context context) {
		return KEY.clone();
	}

	@Implementation
	protected static byte[] getAppLabel(Context context) {
		return LABEL.clone();
	}
}
