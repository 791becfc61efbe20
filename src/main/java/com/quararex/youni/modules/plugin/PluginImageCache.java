/*
 * Loads plugin icons by URL in three tiers: a soft-reference memory map keyed by the file name
 * after the URL's last slash, then a file under cacheDir, then a background download.
 * loadPluginImage returns the bitmap at once when either cache has it; otherwise it returns null
 * and later hands the result, possibly null, to the listener on the main thread. loadingUrls,
 * guarded by its own lock, makes sure each file name has at most one download in flight. When
 * external storage is mounted the download is written to cacheDir and then decoded; when it is
 * not, the stream is decoded straight into an RGB_565 bitmap.
 */
package com.quararex.youni.modules.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.quararex.youni.attachment.AttachmentPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class PluginImageCache {
	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure, and a cleared
	 * entry falls through to the disk check.
	 */
	private static ConcurrentMap<String, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap();
	public static final String cacheDir = AttachmentPaths.downloadsDirAlt
			+ File.separator + "plugin" + File.separator + "image";
	/**
	 * File names with a download in flight; every access goes through a synchronized block on this
	 * list.
	 */
	private static ArrayList<String> loadingUrls = new ArrayList();

	public static Bitmap loadPluginImage(Context context, final String url,
			final ImageLoadListener listener) {
		// For "a/b/icon.png" the key is "icon.png", so URLs ending in the same name share one
		// cache entry and one file.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		if (bitmapCache.containsKey(fileName)) {
			Bitmap bmp = (Bitmap) ((SoftReference) bitmapCache.get(fileName))
					.get();
			if (bmp != null) {
				return bmp;
			}
		}

		String dir = cacheDir;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(file, fileName);
		// A file that fails to decode, or runs out of memory while decoding, falls through to a
		// fresh download.
		if (file.exists()) {
			Bitmap bmp = decodeLocalFile(dir, fileName);
			if (bmp != null) {
				bitmapCache.put(fileName, new SoftReference(bmp));
				return bmp;
			}
		}
		// This first check skips the connectivity lookup when a load is already running; the check
		// under the second lock is the one that counts.
		synchronized (loadingUrls) {
			if (loadingUrls.contains(fileName)) {
				return null;
			}
		}
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network it returns null and the listener is never called.
		if (connManager.getActiveNetworkInfo() == null)
			return null;
		// Checking and adding under one lock keeps two callers from both starting a download for
		// the same name.
		synchronized (loadingUrls) {
			if (loadingUrls.contains(fileName)) {
				return null;
			}
			loadingUrls.add(fileName);
		}
		new AsyncTask<Object, Integer, Bitmap>() {
			protected final Bitmap doInBackground(Object... params) {
				Context context = (Context) params[0];
				Bitmap result;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
					result = PluginImageCache.downloadToFile(context, url, dir,
							fileName);
				else {
					result = PluginImageCache.decodeRemoteImage(context, url);
				}

				if (result != null) {
					bitmapCache.put(fileName, new SoftReference(result));
				}
				return result;
			}

			// Runs on the main thread; the listener gets null on failure, and the name is released
			// afterwards so a later call can try again.
			protected final void onPostExecute(Bitmap result) {
				Bitmap bmp = result;
				if (listener != null) {
					listener.onImageLoaded(bmp, url);
				}
				synchronized (loadingUrls) {
					loadingUrls.remove(fileName);
				}
			}
		}.execute(context.getApplicationContext());
		return null;
	}

	/**
	 * Streams the response into dir/fileName in 1 KB chunks with 30-second connect and read
	 * timeouts, returning null on any I/O error.
	 */
	private static Bitmap downloadToFile(Context context, String url,
			String dir, String fileName) {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			is = conn.getInputStream();
			File imgFile = new File(dir, fileName);
			fos = new FileOutputStream(imgFile);
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
		// decoded only once the streams are closed
		Bitmap bitmap = decodeLocalFile(dir, fileName);
		return bitmap;
	}

	/**
	 * Decodes the stream directly without saving a file, and returns null on any error.
	 */
	private static Bitmap decodeRemoteImage(Context context, String url) {
		InputStream is = null;
		Bitmap picture = null;
		try {
			is = new URL(url).openStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, and it drops the alpha
			// channel.
			options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;

			picture = BitmapFactory.decodeStream(is, null, options);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return picture;
	}

	/**
	 * Returns null when the file cannot be decoded or decoding runs out of memory.
	 */
	private static Bitmap decodeLocalFile(String dir, String fileName) {
		File imgFile = new File(dir, fileName);
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		} catch (OutOfMemoryError e) {
		}

		return bmp;
	}

	/**
	 * Called on the main thread with the loaded bitmap or null, together with the URL that was
	 * requested.
	 */
	public static abstract interface ImageLoadListener {
		public abstract void onImageLoaded(Bitmap bitmap, String url);
	}
}
