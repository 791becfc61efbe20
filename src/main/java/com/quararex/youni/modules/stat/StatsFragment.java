package com.quararex.youni.modules.stat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quararex.youni.R;
import com.quararex.youni.modules.StatsDataLoader;
import com.quararex.youni.providers.MsContracts;
import com.quararex.youni.utils.PhoneUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * The savings statistics of the last five months, this month last: each month's SMS and youni
 * counts on the chart of the five, the total saved and the numbers written to most.
 */
public class StatsFragment extends Fragment {

	private static final int MONTHS = 5;
	private static final String[] COLUMNS = { "a_m_c", "y_m_c", "y_i_m_c", "y_a_m_c", "y_f_m_c", "y_m" };

	private MonthStatsView[] monthViews = new MonthStatsView[MONTHS];
	private String[] monthKeys = new String[MONTHS];
	private AsyncTask<Object, Object, HashMap<String, ArrayList<String>>> loadTask;

	public static StatsFragment newInstance(Intent intent) {
		StatsFragment fragment = new StatsFragment();
		Bundle args = intent != null ? intent.getExtras() : null;
		fragment.setArguments(args != null ? args : new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		boolean useMoneyUnit = PhoneUtils.isInternational(context);
		HashMap<String, MonthlyStats> monthStats = new HashMap<String, MonthlyStats>();
		Vector<String> labels = new Vector<String>(MONTHS + 2);
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, -(MONTHS - 1));
		for (int i = 0; i < MONTHS; i++) {
			monthKeys[i] = String.format(Locale.US, "%04d-%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
			labels.add(new SimpleDateFormat("MMM").format(month.getTime()));
			MonthlyStats stats = new MonthlyStats();
			stats.month = monthKeys[i];
			monthStats.put(monthKeys[i], stats);
			month.add(Calendar.MONTH, 1);
		}
		labels.add(getString(R.string.stats_sms_label));
		labels.add(getString(R.string.stats_youni_label));

		MonthlyStats total = new MonthlyStats();
		Cursor c = context.getContentResolver().query(MsContracts.MsTable.uri, COLUMNS, "type=0", null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					MonthlyStats stats = monthStats.get(c.getString(5));
					if (stats != null) {
						stats.totalAmount = c.getInt(0);
						stats.amount = c.getInt(1);
						stats.indirectAmount = c.getInt(2);
						stats.actualAmount = c.getInt(3);
						stats.feeAmount = c.getInt(4);
					}
					total.amount += c.getInt(1);
				}
			} finally {
				c.close();
			}
		}
		Vector<Integer> values = new Vector<Integer>(MONTHS * 2);
		for (String key : monthKeys) {
			MonthlyStats stats = monthStats.get(key);
			stats.calculate();
			stats.calculateSummary();
			values.add(stats.smsCount);
			values.add(stats.amount);
		}
		String totalText = useMoneyUnit ? getString(R.string.stats_money, total.getMoney())
				: getString(R.string.stats_money_i, total.amount);

		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		// This month first.
		for (int i = MONTHS - 1; i >= 0; i--) {
			MonthStatsView view = new MonthStatsView(context, monthKeys[i], labels.get(i), useMoneyUnit, null);
			view.setStats(monthStats.get(monthKeys[i]));
			view.setChart(values, labels, i + 1);
			view.setTotalMoney(totalText);
			monthViews[i] = view;
			list.addView(view.getView());
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);

		final Context appContext = context.getApplicationContext();
		loadTask = new AsyncTask<Object, Object, HashMap<String, ArrayList<String>>>() {
			@Override
			protected HashMap<String, ArrayList<String>> doInBackground(Object... params) {
				return StatsDataLoader.load(appContext, monthKeys);
			}

			@Override
			protected void onPostExecute(HashMap<String, ArrayList<String>> result) {
				if (result != null && getActivity() != null) {
					for (int i = 0; i < MONTHS; i++) {
						monthViews[i].setContacts(result.get(monthKeys[i]));
					}
				}
			}
		};
		loadTask.execute();
		StatsManager.onStatsViewed(context);
		return scroll;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
}
