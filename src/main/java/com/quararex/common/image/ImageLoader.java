package com.quararex.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.quararex.recommend.RecommendConstants;
import com.quararex.recommend.util.ImageOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image URL into an ImageView off the main thread; the view keeps its placeholder when
 * the image cannot be had.
 */
public final class ImageLoader {
	private static final ExecutorService pool = Executors.newFixedThreadPool(2);
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void display(Context context, final ImageView view, String url, ImageOptions options) {
		if (view == null || url == null) {
			return;
		}
		if (options != null && options.placeholder != 0) {
			view.setImageResource(options.placeholder);
		}
		final String address = RecommendConstants.serverUrl(url);
		view.setTag(address);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					in = new URL(address).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && address.equals(view.getTag())) {
								view.setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
				} finally {
					try {
						if (in != null) in.close();
					} catch (Exception e) {
					}
				}
			}
		});
	}
}
