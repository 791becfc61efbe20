package com.quararex.youni.wine.widget.gif;

import android.os.Handler;
import android.os.Looper;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.wine.imageloader.ImageFiles;
import com.quararex.youni.wine.imageloader.ThreadPools;
import com.quararex.youni.wine.modules.timeline.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Fetches GIF files into the image cache and plays them in the views that asked for them. A view
 * only plays the url it asked for last.
 */
public final class GifLoader {
	private static GifLoader instance;

	private final ThreadPoolExecutor pool = ThreadPools.createNetworkPool();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<GifView, String> requests = new WeakHashMap<GifView, String>();

	public static synchronized GifLoader getInstance() {
		if (instance == null) {
			instance = new GifLoader();
		}
		return instance;
	}

	public final void load(final String url, GifView view) {
		if (url == null) {
			return;
		}
		synchronized (requests) {
			requests.put(view, url);
		}
		try {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final File file = fetch(url);
				if (file == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (requests) {
							for (Map.Entry<GifView, String> entry : requests.entrySet()) {
								if (url.equals(entry.getValue())) {
									entry.getKey().setGifFile(file);
								}
							}
						}
					}
				});
			}
		});
		} catch (RejectedExecutionException e) {
			// the download queue, shared with the image loader, is full: this gif is skipped
		}
	}

	/**
	 * A local path or an already cached url is used as it stands; anything else is downloaded
	 * into its cache file. Returns null when the download fails.
	 */
	private static File fetch(String url) {
		File file = ImageFiles.toFile(url);
		if (file.exists()) {
			return file;
		}
		File temp = new File(file.getAbsolutePath() + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				StreamUtils.copyStream(in, out);
			} finally {
				out.close();
				in.close();
			}
			return temp.renameTo(file) ? file : null;
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
