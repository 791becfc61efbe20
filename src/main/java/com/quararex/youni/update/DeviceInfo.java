/*
 * Collects a serializable snapshot of the client: app version name and code from the
 * PackageManager, the telephony device identifier, the device model, the OS release and the
 * package name. The Context constructor fills every field in one pass, while the no-argument
 * constructor leaves them all unset. getVersionCode is a static shortcut that UpdateChecker
 * compares against the version code stored with its cached APK hash.
 */
package com.quararex.youni.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * 客户端设备信息
 * <p>
 * 包括版本、唯一标识、手机型号等信息。
 *
 */
public final class DeviceInfo implements Serializable {

	private static final long serialVersionUID = -4229095029328770749L;

	public String deviceId; // 客户端唯一标识

	public String model; // 手机型号

	public AppVersion appVersion; // 客户端版本信息

	public String osVersion; // 操作系统版本

	public String packageName; // 包名

	/**
	 * 默认构造器
	 */
	public DeviceInfo() {

	}

	/**
	 * 初始化所有成员
	 *
	 * @param context
	 */
	public DeviceInfo(Context context) {

		appVersion = readAppVersion(context);

		// The identifier ends up as an empty string instead of null when the telephony service is
		// absent or returns no id, so readers of deviceId need no null check.
		String deviceId = "";
		TelephonyManager localTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (localTelephonyManager == null) {
			deviceId = "";
		} else {
			deviceId = localTelephonyManager.getDeviceId();
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = "";
			}
		}

		this.deviceId = deviceId;
		this.model = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		this.packageName = context.getPackageName();
	}

	/**
	 * Falls back to versionName "unknown" and versionCode -1 when the package cannot be found, so
	 * the returned object always has both fields set.
	 */
	private AppVersion readAppVersion(Context context) {
		AppVersion appVersion = new AppVersion();
		try {
			appVersion.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			appVersion.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion.versionName = "unknown";
			appVersion.versionCode = -1;
		}
		return appVersion;
	}

	public final class AppVersion implements Serializable {

		private static final long serialVersionUID = -8278309986269004124L;

		public String versionName;

		public int versionCode;

		/**
		 * 默认构造器
		 */
		public AppVersion() {

		}

	}
	
	/**
	 * Returns -1 when the package lookup fails; UpdateChecker compares this value with the version
	 * code it stored next to the cached hash.
	 */
	public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
        }
        return versionCode;
	}
}
