package com.quararex.aamobile;

import android.content.Context;

import com.quararex.aamobile.device.info.DeviceInfo;
import com.quararex.aamobile.util.LogUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the ad events (shown, clicked, opened, installed) to the ad server from a new thread.
 */
public final class EventReporter {
	private static final EventReporter instance = new EventReporter();

	public static EventReporter getInstance() {
		return instance;
	}

	public final void report(Context context, final String event, String... fields) {
		if (context == null) {
			return;
		}
		final StringBuilder body = new StringBuilder();
		try {
			body.append("event=").append(URLEncoder.encode(event, "UTF-8"));
			body.append("&did=").append(URLEncoder.encode(String.valueOf(DeviceInfo.get(context).deviceId), "UTF-8"));
			for (int i = 0; i < fields.length; i++) {
				body.append("&f").append(i).append('=')
						.append(URLEncoder.encode(fields[i] == null ? "" : fields[i], "UTF-8"));
			}
		} catch (Exception e) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(AdConfig.serverUrl("/aamobile/event")).openConnection();
					conn.setDoOutput(true);
					conn.setConnectTimeout(10000);
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					LogUtil.debug("event " + event + " " + conn.getResponseCode());
				} catch (Exception e) {
					LogUtil.error("event " + event + ": " + e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "EventReporter").start();
	}
}
