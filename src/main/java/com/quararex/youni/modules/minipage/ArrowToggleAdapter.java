/*
 * String list adapter that builds rows from the location_item layout and puts each string in that
 * layout's location text view.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quararex.youni.R;

final class ArrowToggleAdapter extends ArrayAdapter<String> {
	boolean showArrow;
	
	public ArrowToggleAdapter(Context context, int resource, int textViewResourceId,
			String[] objects, boolean so) {
		super(context, R.layout.location_item, R.id.location, objects);
		showArrow = so;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = super.getView(position, convertView, parent);
		// When the flag is off, the arrow is set to GONE, so it takes up no space in the row.
		if (!showArrow)
			item.findViewById(R.id.arrow).setVisibility(View.GONE);
		return item;
	}
}
