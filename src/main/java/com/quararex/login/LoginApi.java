package com.quararex.login;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.login2.LoginManager;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The login server's calls. Each returns the server's resultCode; on success message holds what
 * the call was for (a session id), otherwise the server's text for the code.
 */
public final class LoginApi {

	private static JSONObject call(Context context, String path, String params) throws Exception {
		HttpResult result = NetworkClient.post(context, OpenApiConfig.hosts[OpenApiConfig.envBase],
				OpenApiConfig.rootPath + path, params, HttpRequester.encoding);
		if (!result.isSuccess()) {
			JSONObject json = new JSONObject();
			json.put("resultCode", result.getCode());
			return json;
		}
		return new JSONObject(result.getBody());
	}

	private static String param(String name, String value) throws Exception {
		return name + "=" + URLEncoder.encode(value == null ? "" : value, HttpRequester.encoding);
	}

	private static LoginResult toResult(JSONObject json, String field) {
		int code = json.optInt("resultCode", -10801001);
		String msg = json.optString("resultMsg", "");
		if (StringUtils.isBlank(msg)) {
			msg = LoginManager.getErrorMessage(code);
		}
		if (code == 0) {
			return new LoginResult(0, json.optString(field), msg);
		}
		return new LoginResult(code, msg);
	}

	/**
	 * Asks whether the SMS carrying this session id has reached the server; -10256304 means not
	 * yet.
	 */
	public static LoginResult login(Context context, String uuid, String account, String password,
			boolean needUI, boolean skipVerify) {
		try {
			JSONObject json = call(context, "/mobile/login.shtm", param("uuid", uuid) + "&"
					+ param("imsi", NetworkStatus.getImsi(context)) + "&" + param("appId", AppInfo.getAppId()));
			return toResult(json, "resultMsg");
		} catch (Exception e) {
			Logger.error("LoginApi", "login", e);
			return new LoginResult(NetworkClient.getErrorCode(context));
		}
	}

	/**
	 * Logs in again with an account and its token; a null account uses the stored login.
	 */
	public static LoginResult login(Context context, String account, String token) {
		if (account == null) {
			account = ConfigUtils.getLoginName(context);
			token = ConfigUtils.getLoginToken(context);
		}
		try {
			JSONObject json = call(context, "/mobile/autoLogin.shtm", param("name", account) + "&"
					+ param("token", token) + "&" + param("appId", AppInfo.getAppId()));
			LoginResult result = toResult(json, "sessionId");
			if (result.code == 0) {
				ConfigUtils.saveLogin(context, account, json.optString("token", token), result.message);
			}
			return result;
		} catch (Exception e) {
			Logger.error("LoginApi", "autoLogin", e);
			return new LoginResult(NetworkClient.getErrorCode(context));
		}
	}

	public static LoginResult loginWithConfig(Context context) {
		KeyValuePair config = ConfigUtils.getKeyValue();
		if (config == null) {
			return new LoginResult(-10801018);
		}
		return login(context, config.getKey(), config.getValue());
	}

	/**
	 * Gets the session of a verified SMS login and keeps the account for later auto logins.
	 */
	public static LoginResult requestSession(Context context, String uuid, String extParam, boolean save) {
		try {
			JSONObject json = call(context, "/mobile/getSession.shtm", param("uuid", uuid) + "&"
					+ param("extParamIn", extParam));
			LoginResult result = toResult(json, "sessionId");
			if (result.code == 0 && save) {
				ConfigUtils.saveLogin(context, json.optString("phone"), json.optString("token"), result.message);
			}
			return result;
		} catch (Exception e) {
			Logger.error("LoginApi", "requestSession", e);
			return new LoginResult(NetworkClient.getErrorCode(context));
		}
	}

	public static String buildSmsContent(Context context, String uuid, boolean withApp, boolean withImsi) {
		StringBuilder sb = new StringBuilder(OpenApiConfig.appName).append("#").append(uuid);
		if (withApp) {
			sb.append("#").append(AppInfo.getAppId());
		}
		if (withImsi) {
			sb.append("#").append(NetworkStatus.getImsi(context));
		}
		return sb.toString();
	}

	/**
	 * The first 4 to 6 digit code in an inbox SMS received after the given time, or null.
	 */
	public static String findSmsCode(Context context, long since) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, "date > ?", new String[] { String.valueOf(since) },
					"date DESC");
			Pattern pattern = Pattern.compile("\\d{4,6}");
			while (c != null && c.moveToNext()) {
				String body = c.getString(0);
				Matcher m = pattern.matcher(body == null ? "" : body);
				if (m.find()) {
					return m.group();
				}
			}
		} catch (Exception e) {
			Logger.error("LoginApi", "findSmsCode", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Asks the server to send a validate code to the number; success gives the session uuid.
	 */
	public static LoginResult sendValidateCode(Context context, String mobile) {
		try {
			return toResult(call(context, "/mobile/sendValidateCode.shtm", param("mobile", mobile)
					+ "&" + param("appId", AppInfo.getAppId())), "uuid");
		} catch (Exception e) {
			return new LoginResult(NetworkClient.getErrorCode(context));
		}
	}

	public static LoginResult validateCodeLogin(Context context, String uuid, String code) {
		try {
			JSONObject json = call(context, "/mobile/validateCodeLogin.shtm", param("uuid", uuid) + "&"
					+ param("code", code));
			LoginResult result = toResult(json, "sessionId");
			if (result.code == 0) {
				ConfigUtils.saveLogin(context, json.optString("phone"), json.optString("token"), result.message);
			}
			return result;
		} catch (Exception e) {
			return new LoginResult(NetworkClient.getErrorCode(context));
		}
	}

	/**
	 * Loads the server configuration; code 0 stores it.
	 */
	public static int loadConfig(Context context) {
		try {
			JSONObject json = call(context, "/config/init.shtm", param("appId", AppInfo.getAppId())
					+ "&" + param("imsi", NetworkStatus.getImsi(context)));
			int code = json.optInt("resultCode", -10801001);
			if (code == 0) {
				ConfigUtils.putString(context, "sms_number", json.optString("smsNumber", null), true);
				ConfigUtils.putString(context, "check_all", json.optString("checkAll", "0"), true);
				ConfigUtils.putString(context, "login_timeout", json.optString("loginTimeout", null), true);
				ConfigUtils.putString(context, "retry_interval", json.optString("retryInterval", null), true);
				ConfigUtils.putString(context, "start_delay", json.optString("startDelay", null), true);
				ConfigUtils.putString(context, "conf_key", json.optString("key", null), true);
				ConfigUtils.putString(context, "conf_value", json.optString("value", null), true);
			}
			return code;
		} catch (Exception e) {
			return NetworkClient.getErrorCode(context);
		}
	}

	public static int sendFeedback(Context context, String params) {
		try {
			return call(context, "/mobile/loginFeedback.shtm", params).optInt("resultCode", -10801001);
		} catch (Exception e) {
			return NetworkClient.getErrorCode(context);
		}
	}
}
