/*
 * Wheel adapter over a fixed array, where each slot's text is the element itself when it is
 * already a CharSequence, and otherwise its toString().
 */
package com.quararex.youni.widget.wheel.adapter;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T items[];

	public ArrayWheelAdapter(Context context, T items[]) {
		super(context);
		this.items = items;
	}

	@Override
	public final CharSequence getItemText(int index) {
		// An index outside the array returns null, which getItemView shows as empty text.
		if (index >= 0 && index < items.length) {
			T item = items[index];
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			return item.toString();
		}
		return null;
	}

	@Override
	public final int getItemsCount() {
		return items.length;
	}
}
