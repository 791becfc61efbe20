package com.quararex.sdw.woa.recommend.task;

import android.graphics.drawable.Drawable;

public interface ImageLoadCallback {
	/**
	 * Called on the main thread; the drawable is null when the image could not be loaded.
	 */
	void onImageLoaded(Drawable drawable, String url);
}
