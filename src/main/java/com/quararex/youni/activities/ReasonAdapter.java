package com.quararex.youni.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quararex.youni.R;

/**
 * The uninstall reasons, one check box each. A box's tag is its reason's index as a string, which
 * is how UninstallWarningActivity finds the reason again.
 */
final class ReasonAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final CompoundButton.OnCheckedChangeListener listener;
	private final String[] reasons;

	ReasonAdapter(Context context, CompoundButton.OnCheckedChangeListener listener, String[] reasons) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.reasons = reasons;
	}

	@Override
	public int getCount() {
		return reasons.length;
	}

	@Override
	public Object getItem(int position) {
		return reasons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_uninstall_reason, parent, false);
		}
		CheckBox box = (CheckBox) convertView.findViewById(R.id.uninstall_reason_checkbox);
		// The listener is dropped while the recycled box is reset, so no stale change is reported.
		box.setOnCheckedChangeListener(null);
		box.setChecked(false);
		box.setText(reasons[position]);
		box.setTag(String.valueOf(position));
		box.setOnCheckedChangeListener(listener);
		return convertView;
	}
}
