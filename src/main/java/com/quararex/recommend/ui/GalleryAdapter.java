package com.quararex.recommend.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quararex.common.image.ImageLoader;
import com.quararex.recommend.util.ImageOptions;

/**
 * The app's screenshots, each loaded from its URL.
 */
final class GalleryAdapter extends BaseAdapter {
	private final Context context;
	private final String[] urls;

	GalleryAdapter(Context context, AppDetailActivity activity, String[] urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public final int getCount() {
		return urls.length;
	}

	@Override
	public final Object getItem(int position) {
		return urls[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageLoader.display(context, view, urls[position], ImageOptions.getDefault());
		return view;
	}
}
