package com.quararex.youni.stats;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the usage counts that EventLogger keeps in the "Statistics" file when the day's switch
 * list has come, at most once a day: StatsUploader clears the counts and sets the day's flag
 * when the server took them.
 */
public final class DataCollector {
	private static final String STATS_URL = "https://log.stats.example/iClick/statistics";

	private DataCollector() {
	}

	public static void applyConfig(final Context context, JSONObject config) {
		String today = DateFormat.getDateInstance(2).format(new Date());
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upload" + today, false)) {
			return;
		}
		StringBuilder query = new StringBuilder();
		Map<String, ?> counts = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> entry : counts.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(entry.getKey()).append('=').append(entry.getValue());
		}
		final String payload = query.toString();
		if (payload.length() == 0) {
			return;
		}
		new Thread("stats-upload") {
			@Override
			public void run() {
				StatsUploader.uploadStatistics(context, STATS_URL, payload, "statistics");
			}
		}.start();
	}
}
