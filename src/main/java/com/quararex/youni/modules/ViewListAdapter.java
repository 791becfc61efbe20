/*
 * Presents a fixed list of prebuilt views as non-clickable ListView rows.
 */
package com.quararex.youni.modules;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ViewListAdapter extends BaseAdapter {

	private List<View> views = null;

	public ViewListAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	/**
	 * Each position gets its own view type, so a row view is never recycled into another position;
	 * the minimum of 1 covers an empty list.
	 */
	@Override
	public int getViewTypeCount() {
		return Math.max(1, getCount());
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so none is selectable or clickable.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the stored view is returned; a null entry throws.
		View view = views.get(position);
		if (view == null) {
			throw new RuntimeException("You must override newView()!");
		}
		return view;
	}

}
