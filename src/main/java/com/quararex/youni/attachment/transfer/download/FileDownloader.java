package com.quararex.youni.attachment.transfer.download;

import android.content.Context;

import com.quararex.youni.attachment.transfer.progress.ProgressStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a url into a file on its own thread, going on from the bytes the file already holds
 * (an HTTP range request), so a paused or broken download resumes. The bytes done are kept in the
 * ProgressStore under "url|path".
 */
public class FileDownloader {
	public static final int STATE_DONE = -100;
	public static final int STATE_FAILED = -200;
	public static final int STATE_PAUSED = -300;

	private final String url;
	private final File file;
	private final ProgressStore store;
	private final String key;
	private int totalSize = -1;
	private volatile boolean paused;
	private volatile boolean downloading;

	/** threads is how many connections the server may be asked for; one is used. */
	public FileDownloader(Context context, String url, File file, int threads) {
		this.url = url;
		this.file = file;
		this.store = new ProgressStore(context);
		this.key = url + "|" + file.getAbsolutePath();
	}

	public FileDownloader(Context context, String url, File file, int threads, int totalSize) {
		this(context, url, file, threads);
		this.totalSize = totalSize;
	}

	/** The size of the whole file, asked of the server once; 0 when it does not say. */
	public int getTotalSize() {
		if (totalSize < 0) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("HEAD");
				conn.setConnectTimeout(15000);
				totalSize = Math.max(0, conn.getContentLength());
			} catch (IOException e) {
				totalSize = 0;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return totalSize;
	}

	public int getDownloadedSize() {
		return file.exists() ? (int) file.length() : 0;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void pause() {
		paused = true;
	}

	/** Starts the download; the listener hears of it on the download thread. */
	public void start(final FileDownloadListener listener) {
		paused = false;
		downloading = true;
		new Thread("FileDownloader") {
			@Override
			public void run() {
				try {
					download(listener);
				} finally {
					downloading = false;
				}
			}
		}.start();
	}

	private void download(FileDownloadListener listener) {
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			int done = getDownloadedSize();
			int total = getTotalSize();
			if (total > 0 && done >= total) {
				store.delete(key);
				listener.onStateChanged(STATE_DONE, null, null);
				return;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				listener.onStateChanged(STATE_FAILED, "HTTP " + code, null);
				return;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				// The server sends the whole file: start over.
				done = 0;
			}
			out = new RandomAccessFile(file, "rw");
			out.setLength(done);
			out.seek(done);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			Map<Integer, Integer> progress = new HashMap<Integer, Integer>();
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				progress.put(0, done);
				store.update(key, progress);
				if (paused) {
					listener.onStateChanged(STATE_PAUSED, null, null);
					return;
				}
				listener.onStateChanged(done, null, null);
			}
			store.delete(key);
			listener.onStateChanged(STATE_DONE, null, null);
		} catch (Exception e) {
			listener.onStateChanged(STATE_FAILED, e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
