package com.quararex.sdw.woa.recommend.task;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads one image from its URL.
 */
public final class ImageDownloadTask extends AsyncTask {
	private final ImageLoadCallback callback;
	private final String url;

	public ImageDownloadTask(ImageLoadCallback callback, String url) {
		this.callback = callback;
		this.url = url;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return Drawable.createFromStream(in, url);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		callback.onImageLoaded((Drawable) result, url);
	}
}
