package com.quararex.youni.http;

import android.text.TextUtils;

import com.quararex.youni.utils.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to a path: the bytes go to path + ".temp", which becomes the file once it is
 * whole and its MD5 (when one is given) matches.
 */
public final class Downloader {

	public interface Callback {
		/** The percentage received so far. */
		void onProgress(int percent);

		/** Asked between reads; true stops the download. */
		boolean isCancelled();
	}

	/**
	 * True when the file is in place. A size of 0 or less takes the length the server gives for
	 * the progress.
	 */
	public final boolean download(String url, String filePath, String md5, long fileSize, Callback callback) {
		File temp = new File(filePath + ".temp");
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			File dir = temp.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long total = fileSize > 0 ? fileSize : conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buf = new byte[8192];
			long received = 0;
			int lastPercent = -1;
			int n;
			while ((n = in.read(buf)) > 0) {
				if (callback != null && callback.isCancelled()) {
					return false;
				}
				out.write(buf, 0, n);
				received += n;
				if (callback != null && total > 0) {
					int percent = (int) (received * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						callback.onProgress(percent);
					}
				}
			}
			out.close();
			out = null;
			if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(Md5Util.md5File(temp))) {
				temp.delete();
				return false;
			}
			File file = new File(filePath);
			file.delete();
			return temp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
