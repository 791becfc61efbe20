/*
 * Stand-in for com.b.a.a.ac, the obfuscated response handler of the asynchronous HTTP library the
 * WiFi SDK bundles: a request's reply text goes to onSuccess, a failure to onFailure. The stand-in
 * also sends the request, on the calling thread (the SDK calls it from its worker threads). The
 * system property "youni.server", when set, replaces the scheme, host and port of every URL.
 */
package com.b.a.a;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ac {

	public abstract void onSuccess(String content);

	public void onFailure(Throwable error) {
	}

	/** POSTs the JSON body and hands the reply to this handler. */
	public final void post(String url, String body) {
		String server = System.getProperty("youni.server");
		if (server != null) {
			url = url.replaceFirst("^https?://[^/]+", server);
		}
		HttpURLConnection conn = null;
		String reply;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			reply = new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			onFailure(e);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		onSuccess(reply);
	}
}
