/*
 * Base wheel adapter that keeps a lazily created list of observers registered through the
 * WheelViewAdapter methods, and gives no empty-item view unless a subclass overrides it.
 */
package com.quararex.youni.widget.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public abstract class ObservableWheelAdapter implements WheelViewAdapter {

	private List<DataSetObserver> observers;

	@Override
	public View getEmptyItemView(View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		// The list is created on the first registration. Registering the same observer twice adds
		// it twice, and each unregister removes one occurrence.
		if (observers == null) {
			observers = new LinkedList<DataSetObserver>();
		}
		observers.add(observer);
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		// Unregistering before anything was registered does nothing.
		if (observers != null) {
			observers.remove(observer);
		}
	}
}
