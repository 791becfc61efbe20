/*
 * Reports whether the device runs API level 11 or higher.
 */
package com.quararex.qp.api3;

import android.os.Build;

public final class SdkVersion {

	public static boolean isHoneycombOrLater() {
		return (Build.VERSION.SDK_INT >= 11);
	}
}
