package com.quararex.login;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the login servers. The system property "youni.server", when set, is
 * where every host of OpenApiConfig.hosts is served.
 */
public final class NetworkClient {

	static String baseUrl(String host) {
		return System.getProperty("youni.server", "http://" + host);
	}

	public static HttpResult post(Context context, String host, String path, String params, String charset) {
		return send(context, baseUrl(host) + path, params, charset);
	}

	/**
	 * Sends the parameters in the query string of a GET.
	 */
	public static HttpResult request(Context context, String host, String path, String params, String charset) {
		return send(context, baseUrl(host) + path + "?" + params, null, charset);
	}

	private static HttpResult send(Context context, String url, String body, String charset) {
		if (StringUtils.isBlank(charset)) {
			charset = HttpRequester.encoding;
		}
		if (!NetworkChecker.isNetworkAvailable(context)) {
			return new HttpResult(getErrorCode(context), null);
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(charset));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new HttpResult(-10801304, null);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String reply = new String(bytes.toByteArray(), charset);
			Logger.debug("NetworkClient", url + " -> " + reply);
			return new HttpResult(0, reply);
		} catch (Exception e) {
			Logger.error("NetworkClient", url, e);
			return new HttpResult(-10801307, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The error code that the current connectivity explains.
	 */
	public static int getErrorCode(Context context) {
		if (NetworkStatus.isNetworkDisabled(context)) {
			return -10801309;
		}
		if (!NetworkChecker.isNetworkAvailable(context)) {
			return -10801303;
		}
		return -10801304;
	}
}
