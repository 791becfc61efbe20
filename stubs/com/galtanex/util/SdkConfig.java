/*
 * Stand-in for the galtanex SDK's com.galtanex.util.SdkConfig, which the app does not carry.
 */
package com.galtanex.util;

import android.content.Context;
import android.os.Environment;

import java.net.URLEncoder;

import org.apache.http.NameValuePair;

/**
 * Where the app recommendation pages come from and where their packages go.
 */
public final class SdkConfig {
	/**
	 * The recommendation pages; the system property "youni.server", when set, says where their
	 * server is.
	 */
	public static String defaultUrl = System.getProperty("youni.server", "http://galtanex.example")
			+ "/galtanex/recview";

	public static String baseDir = Environment.getExternalStorageDirectory() + "/galtanex/";

	/** Minutes after an app is opened from the view before its use is checked. */
	public static int protocolVersion = 3;

	/**
	 * The device's description, as "&name=value" pairs to add to a request.
	 */
	public static String buildQueryString(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair pair : new DeviceInfoCollector().collectParams(context)) {
				sb.append('&').append(pair.getName()).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}
}
