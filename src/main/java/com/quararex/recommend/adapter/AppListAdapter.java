package com.quararex.recommend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppList;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.util.ResourceUtil;

/**
 * Rows of the recommended apps: the name, and download, installed or update.
 */
public final class AppListAdapter extends BaseAdapter {
	private final Context context;
	private AppList data = new AppList();

	public AppListAdapter(Context context, AppListActivity activity) {
		this.context = context;
	}

	public final void setData(AppList list) {
		data = list == null ? new AppList() : list;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return data.size();
	}

	@Override
	public final AppInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(
				android.R.layout.simple_list_item_2, parent, false);
		AppInfo info = data.get(position);
		info.updateStatus(context);
		((TextView) view.findViewById(android.R.id.text1)).setText(info.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(ResourceUtil.string(context,
				info.type == 2 ? "rc_installed" : info.type == 0 ? "rc_update" : "rc_download"));
		return view;
	}
}
