package com.quararex.youni.modules.stat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One month's page of the statistics: its title, the SMS and youni counts, the chart of the
 * months, the total saved and the contacts written to most that month.
 */
public class MonthStatsView {

	private final Context context;
	private final String month;
	private final boolean useMoneyUnit;
	private final LinearLayout view;
	private final TextView summaryText;
	private final StatsChartView chart;
	private final TextView totalText;
	private final TextView contactsText;

	public MonthStatsView(Context context, String month, String title, boolean useMoneyUnit, String userId) {
		this.context = context;
		this.month = month;
		this.useMoneyUnit = useMoneyUnit;
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		TextView titleText = new TextView(context);
		titleText.setText(title);
		view.addView(titleText);
		summaryText = new TextView(context);
		view.addView(summaryText);
		chart = new StatsChartView(context);
		view.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (160 * context.getResources().getDisplayMetrics().density)));
		totalText = new TextView(context);
		view.addView(totalText);
		contactsText = new TextView(context);
		view.addView(contactsText);
	}

	public final View getView() {
		return view;
	}

	public final String getMonth() {
		return month;
	}

	public final void setStats(MonthlyStats stats) {
		if (stats == null) {
			return;
		}
		String saved = useMoneyUnit ? context.getString(R.string.stats_money, stats.getMoney())
				: context.getString(R.string.stats_money_i, stats.amount);
		summaryText.setText(context.getString(R.string.stats_sms_label) + ": " + stats.smsCount + "\n"
				+ context.getString(R.string.stats_youni_label) + ": " + stats.amount + "\n" + saved);
	}

	/** Values hold two numbers per month (SMS count, youni count); selection is 1-based. */
	public final void setChart(Vector<Integer> values, Vector<String> labels, int selection) {
		chart.setData(values, labels, selection);
		chart.invalidate();
	}

	public final void setTotalMoney(String total) {
		totalText.setText(total);
	}

	/** The numbers written to most this month, shown by their contacts' names. */
	public final void setContacts(ArrayList<String> contacts) {
		StringBuilder sb = new StringBuilder();
		if (contacts != null) {
			for (String address : contacts) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(ContactFinder.getDisplayName(address, null));
			}
		}
		contactsText.setText(sb.toString());
		contactsText.setVisibility(TextUtils.isEmpty(sb) ? View.GONE : View.VISIBLE);
	}
}
