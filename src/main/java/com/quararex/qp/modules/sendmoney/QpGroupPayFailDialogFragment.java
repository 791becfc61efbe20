/*
 * Asks the user what to do about a group payment that failed for some receivers. show packs the
 * thread id, transfer id, amount, cash id and failure map into the arguments. onCreateDialog names
 * the failed receivers from the map keys. The buttons open QpGroupPayFailDetailFragment with the
 * same arguments, either resending at once or only showing the list, or close the dialog.
 */
package com.quararex.qp.modules.sendmoney;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;

import java.util.HashMap;

public class QpGroupPayFailDialogFragment extends DialogFragment implements View.OnClickListener {

	public static void show(FragmentActivity activity, long threadId, String transferId, String money, int cashId,
			HashMap<String, String> failMap) {
		Bundle args = new Bundle();
		args.putLong("threadId", threadId);
		args.putString("transferId", transferId);
		args.putString("money", money);
		args.putInt("cashId", cashId);
		// These keys must match the ones QpGroupPayFailDetailFragment reads, since the bundle is
		// passed on unchanged.
		args.putSerializable("failMap", failMap);
		DialogFragment f = new QpGroupPayFailDialogFragment();
		f.setArguments(args);
		f.show(activity.getSupportFragmentManager(), "dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		YNAlertDialog.Builder builder = new YNAlertDialog.Builder(getActivity())
				.setMessage(R.string.qp_tip);
		YNAlertDialog dialog = builder.create();
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.qp_dialog_pay_fail_view, null, false);

		TextView tv = (TextView) v.findViewById(R.id.content);

		@SuppressWarnings("unchecked")
		HashMap<String, String> failMap = (HashMap<String, String>) getArguments().getSerializable("failMap");

		// Only the receiver numbers, the map keys, are used here, in the map's iteration order.
		// The failure texts appear on the detail screen.
		String[] numbers = new String[failMap.size()];
		int index = 0;
		for (String number : failMap.keySet()) {
			numbers[index] = number;
			index++;
		}
		tv.setText(getString(R.string.qp_group_chat_pay_fail_hint2, SendMoneyHelper.buildReceiverNames(getActivity(), numbers, 0.0f)));

		v.findViewById(R.id.repay).setOnClickListener(this);
		v.findViewById(R.id.lookDetail).setOnClickListener(this);
		v.findViewById(R.id.cancel).setOnClickListener(this);

		dialog.setCustomView(v);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.repay) {
			// Repay opens the detail screen with auto-resend on, and look detail opens it with
			// auto-resend off.
			showDetail(true);
			dismiss();
		}
		else if (id == R.id.lookDetail) {
			showDetail(false);
			dismiss();
		}
		else if (id == R.id.cancel) {
			dismiss();
		}
	}

	private void showDetail(boolean resendAll) {
		QpGroupPayFailDetailFragment.show(getActivity(), getArguments(), resendAll);
	}
}
