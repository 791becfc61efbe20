/*
 * Contract a wheel widget uses to read items: the item count, a view per index that can reuse
 * convertView, a filler view for empty slots, and observer registration.
 */
package com.quararex.youni.widget.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	
	public View getItemView(int index, View convertView, ViewGroup parent);
	public View getEmptyItemView(View convertView, ViewGroup parent);
	public int getItemsCount();
	public void registerDataSetObserver(DataSetObserver observer);
	public void unregisterDataSetObserver(DataSetObserver observer);
}
