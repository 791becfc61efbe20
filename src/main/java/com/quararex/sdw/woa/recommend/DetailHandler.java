package com.quararex.sdw.woa.recommend;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * 4: every screenshot has come back, show them in the gallery.
 */
final class DetailHandler extends Handler {
	private final SoftWareDetailActivity activity;

	DetailHandler(SoftWareDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what != 4 || activity.drawableCache == null) {
			return;
		}
		activity.gallery.setAdapter(new BaseAdapter() {
			public int getCount() {
				return activity.drawableCache.size();
			}

			public Object getItem(int position) {
				return ((SoftReference) activity.drawableCache.get(position)).get();
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = convertView instanceof ImageView ? (ImageView) convertView
						: new ImageView(activity);
				view.setLayoutParams(new Gallery.LayoutParams(activity.screenWidth / 2,
						activity.screenHeight / 2));
				view.setImageDrawable((Drawable) getItem(position));
				return view;
			}
		});
		activity.gallery.setSelection(0);
	}
}
