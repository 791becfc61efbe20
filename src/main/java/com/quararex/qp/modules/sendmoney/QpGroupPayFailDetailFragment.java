/*
 * Lists the receivers of a group payment that failed and lets the user pay them again. The
 * arguments bundle from QpGroupPayFailDialogFragment supplies cashId, money, threadId, transferId
 * and a failure map from receiver to failure text. Each entry becomes a LabeledValue row whose
 * selected flag means paid. resendPayment sends every unselected receiver to
 * QpSendMoneyAuthPasswordActivity. onActivityResult marks the receivers in the returned success
 * map as paid, refreshes the list, turns the button into a finish action once all rows are paid,
 * and starts MoneyTransfer.BatchSendTask with both returned maps.
 */
package com.quararex.qp.modules.sendmoney;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.v2.activities.QpSendMoneyAuthPasswordActivity;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QpGroupPayFailDetailFragment extends BaseFragment implements View.OnClickListener {

	private ArrayList<LabeledValue> items;
	private FailDetailAdapter adapter;
	private ListView listView;
	public int cashId;
	public Bundle arguments;
	private Button resendButton;
	/**
	 * Count of rows with selected set. resendPayment sizes its receiver array as items.size()
	 * minus this, so it must equal the selected count for the array to be filled exactly.
	 */
	private int paidCount = 0;
	/**
	 * Set by show after construction and read once in onCreate.
	 */
	private boolean autoResend;
	public long threadId;

	public static void show(FragmentActivity fragmentActivity, Bundle args, boolean autoResend) {
		QpGroupPayFailDetailFragment f = new QpGroupPayFailDetailFragment();
		f.setArguments(args);
		// The fragment replaces the whole content area and is added to the back stack, so popping
		// it returns to the previous screen.
		f.autoResend = autoResend;
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, f);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		arguments = getArguments();

		cashId = arguments.getInt("cashId");
		@SuppressWarnings("unchecked")
		HashMap<String, String> hashMap = (HashMap<String, String>) arguments.getSerializable("failMap");

		ArrayList<LabeledValue> arrayList = new ArrayList<LabeledValue>();
		// Row order follows the HashMap's iteration order.
		for (final Map.Entry<String, String> entry : hashMap.entrySet()) {
			arrayList.add(new LabeledValue(entry.getKey(), entry.getValue()));
		}

		items = arrayList;

		// The flag is cleared before resending, so a later onCreate on this instance does not
		// start a second payment.
		if (autoResend) {
			autoResend = false;
			resendPayment();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
		View fragmentView = inflater.inflate(R.layout.fragment_group_chat_failed_msg, container, false);
		ViewUtils.applyBackground(getActivity(), fragmentView.findViewById(R.id.root), R.drawable.bg_greyline);
		listView = (ListView) fragmentView.findViewById(R.id.detail);

		adapter = new FailDetailAdapter(getActivity(), items);
		listView.setAdapter(adapter);

		resendButton = (Button) fragmentView.findViewById(R.id.btn_resend_all);
		resendButton.setText(R.string.qp_pay_fail_repay);
		resendButton.setOnClickListener(this);

		View view = fragmentView.findViewById(R.id.btn_back);
		view.setOnClickListener(this);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			getFragmentManager().popBackStack();
		}
		else if (id == R.id.btn_resend_all) {
			resendPayment();
		}
	}

	public String[] receivers;
	public String money;
	public String transferId;

	private void resendPayment() {
		// For example, 5 rows with 2 already paid give an array of 3, filled with the unselected
		// labels in list order.
		receivers = new String[items.size() - paidCount];
		int i = 0;
		for (LabeledValue value : items) {
			if (!value.selected) {
				receivers[i] = value.label;
				i++;
			}
		}

		// The money, threadId and transferId values are read from the arguments on each resend and
		// kept in fields, because onActivityResult passes them on to BatchSendTask.
		money = arguments.getString("money");

		Intent intent = new Intent();
		intent.setClass(getActivity(), QpSendMoneyAuthPasswordActivity.class);
		intent.putExtra("sm_receivers", receivers);
		intent.putExtra("sm_cashId", cashId);
		intent.putExtra("sm_money", money);
		intent.putExtra("sm_cashType", 0);
		intent.putExtra("sm_repay", true);
		threadId = arguments.getLong("threadId");
		intent.putExtra("sm_repay_threadId", threadId);
		transferId = arguments.getString("transferId");
		intent.putExtra("sm_repay_transferId", transferId);

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// A result other than RESULT_OK leaves the rows and paidCount unchanged.
			if (resultCode != Activity.RESULT_OK)
				return;

			@SuppressWarnings("unchecked")
			HashMap<String, String> successMap = (HashMap<String, String>) data.getSerializableExtra("successMap");

			// Counts are rebuilt from all selected rows, so rows paid in earlier rounds stay
			// counted even when not listed in successMap.
			int paidCount = 0;
			for (int i = 0; i < items.size(); i++) {
				LabeledValue item = items.get(i);
				if (successMap.get(item.label) != null) {
					item.selected = true;
				}
				if (item.selected) {
					paidCount++;
				}
			}

			boolean allSuccess = true;
			for (LabeledValue value : items) {
				if (!value.selected) {
					allSuccess = false;
					break;
				}
			}
			this.paidCount = paidCount;
			// Once every row is paid, the button stops resending and only pops this fragment.
			if (allSuccess) {
				resendButton.setText(R.string.qp_pay_finished);
				resendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				});
			}

			@SuppressWarnings("unchecked")
			HashMap<String, String> failMap = (HashMap<String, String>) data.getSerializableExtra("failMap");
			adapter.notifyDataSetChanged();

			FragmentActivity activity = getActivity();
			// Both returned maps are handed on together with the thread id, transfer id, amount
			// and cash id saved by resendPayment.
			new MoneyTransfer.BatchSendTask(activity, activity, threadId, transferId, money, cashId, 0, null, successMap, failMap)
					.execute(new String[0]);
		}
	}

	/**
	 * The adapter holds the same list the fragment changes, so notifyDataSetChanged in
	 * onActivityResult is enough to show new paid states.
	 */
	static final class FailDetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<LabeledValue> items;

		FailDetailAdapter(Context context, ArrayList<LabeledValue> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public final int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public final Object getItem(int arg0) {
			return items == null ? null : items.get(arg0);
		}

		@Override
		public final long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public final View getView(int index, View convertView, ViewGroup parent) {
			FailDetailHolder holder = null;
			// Holder reuse: a row is inflated only when no recycled view is given.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.qp_item_pay_fail_detail, parent, false);
				holder = new FailDetailHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (FailDetailHolder) convertView.getTag();
			}

			LabeledValue item = items.get(index);
			ContactFinder.ContactInfo2 info = ContactFinder.findContact(item.label);
			holder.nameView.setText(ContactFinder.getDisplayName(item.label, info));
			holder.numberView.setText(item.label);

			// Paid rows show the success icon. Unpaid rows show their failure text from the map.
			if (item.selected) {
				holder.successIcon.setVisibility(View.VISIBLE);
				holder.failMsgView.setVisibility(View.GONE);
			}
			else {
				holder.successIcon.setVisibility(View.GONE);
				holder.failMsgView.setVisibility(View.VISIBLE);
				holder.failMsgView.setText(item.value);
			}

			return convertView;
		}

		static final class FailDetailHolder {
			TextView nameView;
			TextView numberView;
			TextView failMsgView;
			ImageView successIcon;

			FailDetailHolder(View v) {
				nameView = (TextView) v.findViewById(R.id.nameView);
				numberView = (TextView) v.findViewById(R.id.number);
				failMsgView = (TextView) v.findViewById(R.id.failMsgTv);
				successIcon = (ImageView) v.findViewById(R.id.successIv);
			}
		}
	}
}
