package com.quararex.sdw.woa.recommend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.sdw.woa.recommend.common.AppStateResolver;
import com.quararex.sdw.woa.recommend.model.AppInfo;
import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of recommended apps: the name, and whether the app is installed or can be updated.
 */
public final class PublicSoftWareAdapter extends BaseAdapter {
	private final Context context;
	private List items = new ArrayList();

	public PublicSoftWareAdapter(Context context, List items) {
		this.context = context;
		setItems(items);
	}

	public final void setItems(List data) {
		items = data == null ? new ArrayList() : data;
		notifyDataSetChanged();
	}

	/**
	 * Shows the install states again after a package change.
	 */
	public final void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(
				android.R.layout.simple_list_item_2, parent, false);
		AppInfo info = (AppInfo) items.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(info.name);
		int state = AppStateResolver.resolve(context, info.getPackageName(), info.getVersionCode());
		((TextView) view.findViewById(android.R.id.text2)).setText(state == 1 ? R.string.rc_installed
				: state == 3 ? R.string.rc_update : R.string.rc_download);
		return view;
	}
}
