/*
 * Binds a list of PurchaseRecord entries to rows that show a display name and the formatted pay
 * time. The adapter keeps the very list it received in the constructor, so setRecords and
 * addRecords change the caller's list in place. Both methods re-sort it with
 * PurchaseRecord.compareTo, newest payTime first.
 */
package com.quararex.qp.modules.transaction;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.R;
import com.quararex.youni.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;

public final class PurchaseRecordAdapter extends BaseAdapter {

	private ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
	private LayoutInflater inflater;
	private Context context;

	public PurchaseRecordAdapter(Context ctx,
			ArrayList<PurchaseRecord> records) {
		this.context = ctx;
		this.records = records;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		return records == null ? null : records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row gets a ViewHolder stored as its tag, and a recycled row takes its holder back from
	 * the tag. Either way the row is then filled by bindView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (records == null) {
			return null;
		}
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.qp_layout_item_sales_purchase_record,
							parent, false);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			bindView(position, holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			bindView(position, holder);
		}
		return convertView;
	}

	private void bindView(int position, ViewHolder holder) {
		PurchaseRecord record = records.get(position);
		final TextView nameView = holder.nameView;
		String phone = record.phone;
		String name = record.name;
		// An empty server name falls back to the phone number. Otherwise a name found in the
		// device contacts for that phone is used, unless that contact name is itself a phone
		// number matching the phone.
		if (TextUtils.isEmpty(name)) {
			name = phone;
		} else {
			Context ctx = context;
			String nameInPhone = ContactNameResolver.getInstance().lookupName(
					ctx, phone);
			if (!TextUtils.isEmpty(nameInPhone)) {
				if (!PhoneNumberUtils.compare(phone, nameInPhone)) {
					name = nameInPhone;
				}
			}
		}
		nameView.setText(name);
		final TextView timeView = holder.timeView;
		timeView.setText(TimeFormatter.format(record.payTime, context));
	}

	public void setRecords(ArrayList<PurchaseRecord> records) {
		// Clearing first makes the result exactly the new records, and a null argument leaves the
		// list empty.
		this.records.clear();
		if (records != null) {
			this.records.addAll(records);
			Collections.sort(this.records);
		}
	}

	public ArrayList<PurchaseRecord> getRecords() {
		return records;
	}

	public void addRecords(ArrayList<PurchaseRecord> records) {
		if (records != null && records.size() > 0) {
			int size = records.size();
			for (int i = 0; i < size; i++) {
				PurchaseRecord record = records.get(i);
				// PurchaseRecord does not override equals, so contains only skips the same object
				// instances, not records with equal fields.
				if (!this.records.contains(record)) {
					this.records.add(record);
				}
			}
			Collections.sort(this.records);
		}
	}

	static final class ViewHolder {
		TextView nameView;
		TextView timeView;

		public ViewHolder(View convertView) {
			this.nameView = (TextView) convertView
					.findViewById(R.id.purchase_name);
			this.timeView = (TextView) convertView.findViewById(R.id.pay_time);
		}
	}
}
