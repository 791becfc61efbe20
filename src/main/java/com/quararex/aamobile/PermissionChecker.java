package com.quararex.aamobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * Checks that the host app declares what the SDK needs.
 */
public final class PermissionChecker {

	public static boolean hasActivity(Context context, String className) {
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName())
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Removes what a finished download leaves beside its file.
	 */
	public static void deleteDownload(String relativePath) {
		new File(Environment.getExternalStorageDirectory(), relativePath + ".tmp").delete();
	}
}
