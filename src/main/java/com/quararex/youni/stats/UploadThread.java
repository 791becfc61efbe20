package com.quararex.youni.stats;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.utils.EmotionListener;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a block of text (the saved error logs) to the given url. The callback hears onShow when
 * the server took it (HTTP 200) and onHide when the upload failed, so the sender can drop or keep
 * the logs it sent.
 */
public final class UploadThread extends Thread {
	private final String data;
	private final String url;
	private EmotionListener callback;

	public UploadThread(String data, String url) {
		super("error-upload");
		this.data = data;
		this.url = url;
	}

	public final void setCallback(EmotionListener callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		boolean sent = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
			OutputStream out = conn.getOutputStream();
			out.write(data.getBytes("utf-8"));
			out.close();
			sent = conn.getResponseCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (callback != null) {
			if (sent) {
				callback.onShow();
			} else {
				callback.onHide();
			}
		}
	}
}
