package com.quararex.youni.modules.stat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsOverRemindActivity;

/**
 * The over-remind notice: the SMS sent this month against the number the user set
 * ("sms_over_num"), with a way to that setting.
 */
public class StatsRemindFragment extends Fragment implements View.OnClickListener {

	public static StatsRemindFragment newInstance() {
		return new StatsRemindFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MonthlyStats stats = StatsManager.getInstance().loadStats(getActivity().getContentResolver(), 0);
		int overNum = Integer.parseInt(AppContext.getSetting("sms_over_num", String.valueOf(50)));
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		TextView count = new TextView(getActivity());
		count.setId(R.id.contentTv);
		count.setText(getString(R.string.stats_sms_label) + ": " + stats.smsCount + " / "
				+ getString(R.string.settings_sms_over_num, overNum));
		root.addView(count);
		Button settings = new Button(getActivity());
		settings.setId(R.id.setBtn);
		settings.setText(R.string.settings_sms_over_num_desc);
		settings.setOnClickListener(this);
		root.addView(settings);
		return root;
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(getActivity(), SettingsOverRemindActivity.class));
	}
}
