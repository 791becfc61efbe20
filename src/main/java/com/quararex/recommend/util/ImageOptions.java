package com.quararex.recommend.util;

/**
 * How images of the recommendation screens load: the drawable shown until they arrive.
 */
public final class ImageOptions {
	public int placeholder;

	public static ImageOptions getDefault() {
		ImageOptions options = new ImageOptions();
		options.placeholder = android.R.drawable.sym_def_app_icon;
		return options;
	}
}
