package com.quararex.login;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login SDK's stored state: the login account and token, the SMS session id, the server
 * configuration from InitTask and the passport session record, in one preference file.
 */
public final class ConfigUtils {

	/**
	 * Value checked when the stored login cannot be read.
	 */
	public static String defaultValue = "";

	private static KeyValuePair keyValue = null;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(OpenApiConfig.dataFileName, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the configured key that InitTask stored.
	 */
	public static void load(Context context) {
		String key = getString(context, "conf_key");
		keyValue = StringUtils.isBlank(key) ? null : new KeyValuePair(key, getString(context, "conf_value"));
	}

	public static KeyValuePair getKeyValue() {
		return keyValue;
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/**
	 * A null value removes the key; commit writes at once, otherwise the write is applied later.
	 */
	public static void putString(Context context, String key, String value, boolean commit) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public static void remove(Context context, String key, boolean commit) {
		putString(context, key, null, commit);
	}

	public static void saveValue(Context context, int index, String value) {
		putString(context, "value_" + index, value, true);
	}

	public static void setMode(Context context, String mode) {
		putString(context, "mode", mode, true);
	}

	public static String getLoginName(Context context) {
		return getString(context, "login_name");
	}

	public static String getLoginToken(Context context) {
		return getString(context, "login_token");
	}

	public static String getLoginKey(Context context) {
		return getString(context, "login_key");
	}

	public static void clearLoginName(Context context) {
		remove(context, "login_name", true);
	}

	public static void clearLoginToken(Context context) {
		remove(context, "login_token", true);
	}

	/**
	 * Stores what a successful login returned and marks the account for auto login.
	 */
	public static void saveLogin(Context context, String name, String token, String key) {
		putString(context, "login_name", name, true);
		putString(context, "login_token", token, true);
		putString(context, "login_key", key, true);
		setAutoLoginFlag(context, true);
	}

	public static void clearSessionData(Context context) {
		remove(context, "login_key", true);
		remove(context, "uuid", true);
		remove(context, "auto_login", true);
		clearSession(context);
	}

	public static String getPhoneNumber(Context context) {
		return getString(context, "login_name");
	}

	public static boolean hasLoginInfo(Context context) {
		return prefs(context).getBoolean("auto_login", false);
	}

	public static String getLoginInfo(Context context) {
		return getLoginToken(context);
	}

	/**
	 * Clearing the flag also leaves the error flag set, so a later auto login tells that the flag
	 * was cleared.
	 */
	public static void setAutoLoginFlag(Context context, boolean autoLogin) {
		SharedPreferences.Editor editor = prefs(context).edit();
		editor.putBoolean("auto_login", autoLogin);
		if (!autoLogin) {
			editor.putBoolean("error_flag", true);
		}
		editor.commit();
	}

	public static boolean hasErrorFlag(Context context) {
		return prefs(context).getBoolean("error_flag", false);
	}

	public static KeyValueRecord getLoginRecord(Context context) {
		SharedPreferences sp = prefs(context);
		String key = sp.getString("record_key", null);
		if (key == null) {
			return null;
		}
		return new KeyValueRecord(key, sp.getString("record_value", null),
				sp.getLong("record_time", 0L), sp.getInt("record_type", 1));
	}

	public static void putRecord(Context context, String key, KeyValueRecord record) {
		prefs(context).edit().putString("record_key", key)
				.putString("record_value", record.getValue())
				.putLong("record_time", record.getTimestamp())
				.putInt("record_type", record.getType()).commit();
	}

	public static String getSessionKey(Context context) {
		KeyValueRecord record = getLoginRecord(context);
		return record == null ? null : record.getValue();
	}

	public static void clearSession(Context context) {
		prefs(context).edit().remove("record_key").remove("record_value")
				.remove("record_time").remove("record_type").commit();
	}

	public static String getUuid(Context context) {
		return getString(context, "uuid");
	}

	public static boolean hasUuid(Context context) {
		return prefs(context).contains("uuid");
	}

	public static void saveUuid(Context context, String uuid) {
		putString(context, "uuid", uuid, true);
	}

	public static void clearUuid(Context context) {
		remove(context, "uuid", true);
	}

	public static void clearLastMobile(Context context) {
		remove(context, "last_mobile", true);
	}

	public static String getLoadConfFlag(Context context) {
		return getString(context, "load_conf_flag");
	}

	public static String getSmsNumber(Context context) {
		return getString(context, "sms_number");
	}

	public static boolean isCheckAll(Context context) {
		return "1".equals(getString(context, "check_all"));
	}

	public static int getTimeoutState(Context context) {
		return prefs(context).getInt("timeout_state", 0);
	}

	public static void setTimeoutState(Context context, int state) {
		prefs(context).edit().putInt("timeout_state", state).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		String value = getString(context, key);
		try {
			return value == null ? defValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}
}
