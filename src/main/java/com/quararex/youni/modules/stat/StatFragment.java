package com.quararex.youni.modules.stat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.stats.EventLogger;

/**
 * The SMS over-remind setting: whether to warn when this month's SMS pass a number
 * ("sms_over_remind"), and that number ("sms_over_num", 50 unless set, at most 10000).
 */
public class StatFragment extends Fragment implements View.OnClickListener {

	private static final int MAX_OVER_NUM = 10000;

	private CheckBox overCheckBox;
	private View overNumLayout;
	private TextView overNumText;
	private int overNum;

	public static StatFragment newInstance() {
		return new StatFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_settings_over_remind, container, false);
		root.findViewById(R.id.back).setOnClickListener(this);
		root.findViewById(R.id.overCheckLayout).setOnClickListener(this);
		overCheckBox = (CheckBox) root.findViewById(R.id.checkBox);
		overCheckBox.setOnClickListener(this);
		overNumLayout = root.findViewById(R.id.overNumLayout);
		overNumLayout.setOnClickListener(this);
		overNumText = (TextView) root.findViewById(R.id.overNumTv);
		overNumText.setOnClickListener(this);
		((TextView) root.findViewById(R.id.overNumDescTv)).setText(R.string.settings_sms_over_num_desc);
		boolean isOverRemind = "true".equals(AppContext.getSetting("sms_over_remind", String.valueOf(false)));
		overCheckBox.setChecked(isOverRemind);
		overNumLayout.setEnabled(isOverRemind);
		overNumText.setEnabled(isOverRemind);
		overNum = Integer.parseInt(AppContext.getSetting("sms_over_num", String.valueOf(50)));
		overNumText.setText(getString(R.string.settings_sms_over_num, overNum));
		EventLogger.logEvent(getActivity(), "i_over_remind", null);
		return root;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			getActivity().finish();
		} else if (id == R.id.overCheckLayout || id == R.id.checkBox) {
			// A tap on the box has already flipped it; a tap on the row flips it here.
			boolean on = id == R.id.checkBox ? overCheckBox.isChecked() : !overCheckBox.isChecked();
			overCheckBox.setChecked(on);
			overNumLayout.setEnabled(on);
			overNumText.setEnabled(on);
			AppContext.putSetting("sms_over_remind", String.valueOf(on));
			EventLogger.logEventValue(getActivity(), "o_r_open", null, on ? "1" : "0");
		} else if ((id == R.id.overNumLayout || id == R.id.overNumTv) && overCheckBox.isChecked()) {
			final EditText text = new EditText(getActivity());
			text.setInputType(InputType.TYPE_CLASS_NUMBER);
			text.setText(String.valueOf(overNum));
			new YNAlertDialog.Builder(getActivity())
					.setTitle(R.string.settings_sms_over_num_desc)
					.setView(text)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setOverNum(text.getText().toString());
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, null)
					.show();
		}
	}

	/** Zero, negative, unchanged or unreadable numbers are ignored; more than 10000 is cut down. */
	final void setOverNum(String txt) {
		int num;
		try {
			num = Integer.parseInt(txt.trim());
		} catch (NumberFormatException e) {
			return;
		}
		if (num <= 0 || num == overNum) {
			return;
		}
		EventLogger.logEventValue(getActivity(), "o_r_set_over", null, String.valueOf(num));
		if (num > MAX_OVER_NUM) {
			Toast.makeText(getActivity(), getString(R.string.settings_over_sms_over_toast, MAX_OVER_NUM),
					Toast.LENGTH_SHORT).show();
			num = MAX_OVER_NUM;
		}
		AppContext.putSetting("sms_over_num", String.valueOf(num));
		overNumText.setText(getString(R.string.settings_sms_over_num, num));
		overNum = num;
	}
}
