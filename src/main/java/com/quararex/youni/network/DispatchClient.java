package com.quararex.youni.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.security.SecurityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client class that asks dispatcher for parameters.
 */
public final class DispatchClient {
	private static String DISPATCH_URL = "http://router.chat.example:80/";

	/**
	 * Dispatch result.
	 */
	public static final class DispatchResult {
		/** Updated host details. */
		public String host;

		/** Updated port details. */
		public int port;
		public String domain;

		public String version;

		public String ticket;

		/**
		 * Client id formed as {token}\0android@{versionCode}; the "@{versionCode}"
		 * part is left out when the package info cannot be read.
		 */
		public String clientId;
	}

	/**
	 * Send request to dispatcher to get updated server detailed information.
	 * 
	 * @param context
	 *            The current context.
	 * @return A DispatchResult object if dispatch success.
	 */
	private final static DispatchResult requestDispatch(Context context, String microMessageNo) {
		// The account number is appended to the query unencoded.
		String requestURL = DISPATCH_URL + "dispatch?username=" + microMessageNo + "&version=private_2.0.0" + "&resource=android";
		String rawResult = HttpUtils.get(context, requestURL);
		JSONObject json;
		// An empty or missing response counts as a failed dispatch.
		if (rawResult == null || rawResult.length() == 0) {
			return null;
		}
		try {
			json = new JSONObject(rawResult);
			// A missing "success", "host" or "port" key throws JSONException, which leads to null.
			boolean success = json.getBoolean("success");
			if (!success) return null;
			DispatchResult result = new DispatchResult();
			result.host = json.getString("host");
			result.port = json.getInt("port");
			// Optional keys become null when absent.
			result.domain = json.has("domain") ? json.getString("domain") : null;
			result.version = json.has("version") ? json.getString("version") : null;
			result.ticket = json.has("ticket") ? json.getString("ticket") : null;
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns null for an empty account number or a failed dispatch; otherwise the result carries
	 * clientId.
	 */
	public final static DispatchResult fetchDispatch(Context context, String microMessageNo) {
		if (microMessageNo == null || microMessageNo.length() == 0) return null;
		DispatchResult result = requestDispatch(context, microMessageNo);
		if (result == null) return null;
		final String zero = "";
		final String token = SecurityManager.getStoredToken();
		// With no stored token the id starts with an empty token followed by the NUL separator.
		final String ticket = token == null ? zero : token;
		final String res = "android";
		String clientId = ticket + "\0" + res;
    	PackageInfo packageinfo = null;
    	PackageManager packageManager = context.getPackageManager();
    	try {
    		packageinfo = packageManager.getPackageInfo(context.getPackageName(), 0);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	if (packageinfo != null) {
    		clientId = clientId + "@" + packageinfo.versionCode;
    	}
    	result.clientId = clientId;
		return result;
	}
}
