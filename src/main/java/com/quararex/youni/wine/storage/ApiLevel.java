/*
 * Reports whether the device runs an Android SDK level below 14.
 */
package com.quararex.youni.wine.storage;

import android.os.Build;

public final class ApiLevel {
	public static final boolean isPreIcs() {
		return Build.VERSION.SDK_INT < 14;
	}
}
