/*
 * Adapter base that answers count, item and id queries from a caller-owned list, which is kept as
 * given rather than copied; subclasses add getView.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseRewardAdapter<T> extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;

	public BaseRewardAdapter(Context context, List<T> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Empties the list passed to the constructor itself, then nulls every reference, so getView
	 * must not run afterwards.
	 */
	public void clear() {
		if (items != null) {
			items.clear();
			items = null;
		}
		inflater = null;
		context = null;
	}
}
