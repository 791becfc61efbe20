package com.quararex.youni.modules.stat;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.providers.MsContracts;

/**
 * Every month of the statistics table, newest first: messages sent as SMS, through youni, and the
 * youni pictures, voices and files among them.
 */
public class StatsDetailFragment extends Fragment {

	private static final String[] COLUMNS = { "a_m_c", "y_m_c", "y_i_m_c", "y_a_m_c", "y_f_m_c", "y_m" };

	public static StatsDetailFragment newInstance() {
		return new StatsDetailFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		Cursor c = context.getContentResolver().query(MsContracts.MsTable.uri, COLUMNS, "type=0", null, "y_m desc");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					MonthlyStats stats = new MonthlyStats();
					stats.totalAmount = c.getInt(0);
					stats.amount = c.getInt(1);
					stats.indirectAmount = c.getInt(2);
					stats.actualAmount = c.getInt(3);
					stats.feeAmount = c.getInt(4);
					stats.month = c.getString(5);
					stats.calculate();
					stats.calculateSummary();
					TextView row = new TextView(context);
					row.setText(stats.month + "  " + getString(R.string.stats_sms_label) + ": " + stats.smsCount
							+ "  " + getString(R.string.stats_youni_label) + ": " + stats.amount
							+ " (" + stats.textCount + " / " + stats.indirectAmount + " / " + stats.actualAmount
							+ " / " + stats.feeAmount + ")");
					list.addView(row);
				}
			} finally {
				c.close();
			}
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		return scroll;
	}
}
