package com.quararex.login;

import android.content.Context;

import java.util.UUID;

public final class DeviceUtils {

	/**
	 * A new SMS login session id: 32 hex digits.
	 */
	public static String createUuid(Context context) {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String createContextId() {
		return UUID.randomUUID().toString();
	}
}
