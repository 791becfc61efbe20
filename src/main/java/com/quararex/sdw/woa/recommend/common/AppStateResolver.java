package com.quararex.sdw.woa.recommend.common;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 1 installed, 2 not installed (download), 3 an older version is installed (update).
 */
public final class AppStateResolver {

	public static int resolve(Context context, String packageName, int versionCode) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.versionCode < versionCode ? 3 : 1;
		} catch (Exception e) {
			return 2;
		}
	}
}
