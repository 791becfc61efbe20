package com.quararex.recommend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.recommend.model.AppTask;

import java.util.ArrayList;

/**
 * Rows of the download records: the app and the state of its download.
 */
public final class DownloadAdapter extends BaseAdapter {
	private static final String[] STATES = { "正在下载", "已暂停", "下载完成", "下载失败" };

	private final Context context;
	private ArrayList<AppTask> data = new ArrayList<AppTask>();

	public DownloadAdapter(Context context) {
		this.context = context;
	}

	public final void setData(ArrayList<AppTask> records) {
		data = records == null ? new ArrayList<AppTask>() : records;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return data.size();
	}

	@Override
	public final AppTask getItem(int position) {
		return position >= 0 && position < data.size() ? data.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(
				android.R.layout.simple_list_item_2, parent, false);
		AppTask task = data.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(task.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(
				task.status >= 0 && task.status < STATES.length ? STATES[task.status] : "");
		return view;
	}
}
