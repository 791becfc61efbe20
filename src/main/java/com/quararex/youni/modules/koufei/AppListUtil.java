package com.quararex.youni.modules.koufei;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps the fee-message screens list: what the user installed, and the packages the
 * whitelist preference marks.
 */
final class AppListUtil {

	private AppListUtil() {
	}

	/** The package names of a whitelist stored as a comma separated list. */
	static List<String> parseWhitelist(String whitelist) {
		List<String> packages = new ArrayList<String>();
		if (!TextUtils.isEmpty(whitelist)) {
			for (String name : whitelist.split(",")) {
				if (name.trim().length() > 0) {
					packages.add(name.trim());
				}
			}
		}
		return packages;
	}

	/** The installed packages that are not part of the system. */
	static List<PackageInfo> installedPackages(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
			if (pi.applicationInfo != null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				apps.add(pi);
			}
		}
		return apps;
	}
}
