/*
 * Collects device and app details for the SDK, such as identifiers, version, screen size and
 * network type, and keeps small values in QpPrefs: fallback random identifiers, a time offset, an
 * encrypted phone number, a password-pay flag and entries for a token and ticket. Every method is
 * static, and many read the application context or resources through QpSdk, so QpSdk must be set
 * up before those are called. The other helpers format error messages, dates, durations, unlock
 * patterns and response JSON, and build 24-character keys for CryptoUtils.
 */
package com.quararex.qp.api3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.quararex.qp.QpSdk;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import android.graphics.Point;
import com.quararex.youni.R;
import com.quararex.youni.security.SecurityManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
	static String[] weekdayNames = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * Negative statuses get an underscore in place of the minus sign, so -3 becomes "_3" and is
	 * looked up as err__3. Any exception during the lookup falls back to the err_1 string.
	 */
	public static String getErrorMessage(final int status) {
		String message = String.valueOf(status);
		if (status < 0)
			message = "_" + String.valueOf(-status);

		try {
			return lookupErrorString(message);
		} catch (Exception e) {
			return QpSdk.getResources().getString(R.string.err_1);
		}
	}

	/**
	 * Maps the name to a resource id by exact match. An unmatched name keeps id -1, so getString
	 * throws Resources.NotFoundException and err_1 is returned; 1000 gives err_1000, but 1007
	 * gives err_1.
	 */
	private static String lookupErrorString(final String message) {
		String name = "err_" + message;
		int id = -1;
		if ("err_1000".equals(name)) {
			id = R.string.err_1000;
		} else if ("err_1001".equals(name)) {
			id = R.string.err_1001;
		} else if ("err_1002".equals(name)) {
			id = R.string.err_1002;
		} else if ("err_1003".equals(name)) {
			id = R.string.err_1003;
		} else if ("err_1004".equals(name)) {
			id = R.string.err_1004;
		} else if ("err_1005".equals(name)) {
			id = R.string.err_1005;
		} else if ("err_1006".equals(name)) {
			id = R.string.err_1006;
		} else if ("err_0".equals(name)) {
			id = R.string.err_0;
		} else if ("err_1".equals(name)) {
			id = R.string.err_1;
		} else if ("err_2".equals(name)) {
			id = R.string.err_2;
		} else if ("err_unknown".equals(name)) {
			id = R.string.err_unknown;
		} else if ("err_3".equals(name)) {
			id = R.string.err_3;
		}

		try {
			return QpSdk.getResources().getString(id);
		} catch (Resources.NotFoundException e) {
			return QpSdk.getResources().getString(R.string.err_1);
		}
	}

	/**
	 * Returns 0 when the package info can't be read.
	 */
	public static int getVersionCode() {
		try {
			PackageInfo packageInfo = QpSdk.getContext().getPackageManager()
					.getPackageInfo(QpSdk.getContext().getPackageName(), 0);
			return packageInfo != null ? packageInfo.versionCode : 0;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * A version cached by QpSdk wins. Otherwise the package versionName is used with "a." in
	 * front, and the result is null if the package can't be found.
	 */
	private static String getVersionName() {
		String name = QpSdk.getInstance().getCache().getQpVersion();
		if (name != null) {
			return name;
		} else {
			try {
				PackageInfo packageInfo = QpSdk.getContext().getPackageManager()
						.getPackageInfo(QpSdk.getContext().getPackageName(), 0);
				return packageInfo != null ? "a." + packageInfo.versionName : null;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Returns "" for a missing key or package. The value goes through string concatenation, so
	 * numeric meta-data comes back as its text.
	 */
	private static String getMetaDataString(final String key) {
		try {
			ApplicationInfo appInfo = QpSdk.getContext().getPackageManager()
					.getApplicationInfo(QpSdk.getContext().getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
				return "" + appInfo.metaData.get(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		return "";
	}

	/**
	 * When the telephony service gives no device id, a random 24-character string is made once and
	 * kept under qp_imei_random, so later calls return the same value.
	 */
	public static String getImei() {
		TelephonyManager tel = (TelephonyManager) QpSdk.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		String imei = null;
		if (tel != null) {
			imei = tel.getDeviceId();
		}

		if (TextUtils.isEmpty(imei)) {
			if (QpPrefs.contains("qp_imei_random", QpSdk.getContext())) {
				QpSdk.getContext();
				imei = QpPrefs.getString("qp_imei_random", (String) null);
			} else {
				imei = RandomUtils.randomString(24);
				QpSdk.getContext();
				QpPrefs.putString("qp_imei_random", imei);
			}
		}

		return imei;
	}

	/**
	 * Uses the same fallback as getImei, stored under qp_sim_random.
	 */
	public static String getImsi() {
		TelephonyManager tel = (TelephonyManager) QpSdk.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		String imsi = null;
		if (tel != null) {
			imsi = tel.getSubscriberId();
		}

		if (TextUtils.isEmpty(imsi)) {
			if (QpPrefs.contains("qp_sim_random", QpSdk.getContext())) {
				QpSdk.getContext();
				imsi = QpPrefs.getString("qp_sim_random", (String) null);
			} else {
				imsi = RandomUtils.randomString(24);
				QpSdk.getContext();
				QpPrefs.putString("qp_sim_random", imsi);
			}
		}

		return imsi;
	}

	/**
	 * Fields are slash-separated in a fixed order. The screen size is written as width-height, for
	 * example 1080-1920, and the channel comes from manifest meta-data and is empty when absent.
	 */
	public static String buildUserAgent(final Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;
		StringBuilder builder = new StringBuilder("");
		builder.append("Android/").append(Build.MANUFACTURER).append("/").append(Build.MODEL).append("/")
				.append(Build.VERSION.RELEASE).append("/").append(Build.DISPLAY).append("/")
				.append(Locale.getDefault().getCountry()).append("/").append(width).append("-").append(height)
				.append("/").append(getVersionName()).append("/").append(getVersionCode()).append("/")
				.append(getMetaDataString("channel"));

		return builder.toString();
	}

	/**
	 * Returns the type name of the first connected network in array order, or null when none is
	 * connected.
	 */
	public static String getActiveNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) QpSdk.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; ++i) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return info[i].getTypeName();
					}
				}
			}
		}

		return null;
	}

	/**
	 * This is the method to convert the selected milliseconds to real date.
	 */
	public static String formatDateTime(final long timestamp) {
		// The pattern has two spaces between date and time and uses the default locale and time
		// zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		String dateString = "";
		Date date = new Date();
		date.setTime(timestamp);
		dateString = formatter.format(date);
		return dateString;
	}

	public static void saveTimeDistance(final long timeDistance) {
		QpSdk.getContext();
		QpPrefs.putLong("qp_time_distance", timeDistance);
	}

	/**
	 * Until saveTimeDistance has run, the stored value is 0, so the result is the current time in
	 * milliseconds.
	 */
	public static long getTimeDistance() {
		long serverTime = System.currentTimeMillis();
		QpSdk.getContext();
		long localTime = QpPrefs.getLong("qp_time_distance", 0L);
		return (serverTime - localTime);
	}

	/**
	 * Only status and msg go into the object. A JSONException makes the result null.
	 */
	public static String buildResponseJson(final int status, final int code, final String message) {
		String json = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("status", status);
			jsonObj.put("msg", message);
			json = jsonObj.toString();
		} catch (JSONException e) {
			new StringBuilder().append(status).append(":").append(code).append(":").append(message).toString();
			json = null;
		}

		return json;
	}

	/**
	 * The number is stored encrypted, and getPhoneNumber decrypts it with the same fixed key, so
	 * the two must change together.
	 */
	public static void savePhoneNumber(final String phoneNum) {
		String encrypted = CryptoUtils.encrypt(phoneNum, "PLACEHOLDER_KEY_24_CHARS");
		QpSdk.getContext();
		QpPrefs.putString("qp_phonenum", encrypted);
	}

	public static String getPhoneNumber() {
		QpSdk.getContext();
		String encrypted = QpPrefs.getString("qp_phonenum", (String) null);
		String decrypted = null;
		if (encrypted != null)
			decrypted = CryptoUtils.decrypt(encrypted, "PLACEHOLDER_KEY_24_CHARS");

		return decrypted;
	}

	/**
	 * The IMSI, or its random fallback, is padded to 24 characters to serve as a key.
	 */
	public static String getEncryptKey() {
		String imsi = getImsi();
		if (imsi != null) {
			return StringHelper.padRight(imsi, 24);
		} else
			return "PLACEHOLDER_KEY_24_CHARS";
	}

	/**
	 * This method and getTicket report only whether an entry exists, not its value.
	 */
	public static Boolean getToken() {
		return QpPrefs.contains("qp_token", QpSdk.getContext());
	}

	public static Boolean getTicket() {
		return QpPrefs.contains("qp_ticket", QpSdk.getContext());
	}

	/**
	 * Defaults to false when the flag was never set.
	 */
	public static boolean isNeedPwdPay() {
		return QpPrefs.getBoolean("qp_need_pwd_pay", false, QpSdk.getContext());
	}

	/**
	 * 是否需要输密码，true表示需要
	 */
	public static void setNeedPwdPay(boolean isNeed) {
		QpSdk.getContext();
		QpPrefs.putBoolean("qp_need_pwd_pay", isNeed);
	}

	/**
	 * 将选中的解锁图案转换成字符串
	 */
	public static String encodePattern(List<Point> pattern) {
		String ret = "";
		String[] posArray = new String[] { "1a", "2b", "3c", "4d", "5e", "6f", "7g", "8h", "9i" };
		// A null list gives an empty string.
		if (pattern != null) {
			for (Point point : pattern) {
				// Each point picks a cell of a 3x3 grid by x + y*3, so the point (1,2) gives index
				// 7 and appends "8h".
				ret = ret + posArray[point.x + point.y * 3];
			}
		}
		return ret;
	}

	public static String getAppId() {
		return "YOUR_APP_ID";
	}

	public static String formatDuration(long duration) {
		long t = duration;
		String durationStr = "";

		// Zero or negative durations give an empty string.
		if (t > 0) {
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(t);
			// The time is shifted back eight hours before formatting in the default zone. In a
			// UTC+8 zone, 90000 ms reads 00:01:30, and the leading hour is then dropped to leave
			// 01:30.
			cal.add(Calendar.HOUR, -8);

			durationStr = f.format(cal.getTime());
			if (durationStr.startsWith("00:"))
				durationStr = durationStr.substring(3);
		}

		return durationStr;
	}

	public static String getPlatform() {
		return "Android";
	}

	public static String getClientType() {
		return "3";
	}

	public static String encryptData(final String data) {
		String key = SecurityManager.getStoredDes();
		// A blank stored key is replaced by 24 random characters.
		if (StringHelper.isBlank(key)) {
			key = RandomUtils.randomString(24);
		}

		// Any key is fitted to exactly 24 characters, so a 30-character key keeps its first 24 and
		// a shorter one is padded.
		if (key.length() < 24) {
			key = StringHelper.padRight(key, 24);
		} else if (key.length() > 24) {
			key = key.substring(0, 24);
		}

		// Reads back what was stored under the key (the ticket, the token); what the key can't
		// read comes back as it was.
		String encryptedData = CryptoUtils.decrypt(data, key);
		return encryptedData != null ? encryptedData : data;
	}
}
