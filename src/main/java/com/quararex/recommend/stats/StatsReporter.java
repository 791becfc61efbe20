package com.quararex.recommend.stats;

import com.quararex.recommend.RecommendConstants;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Counts what users do on the recommendation screens; each event goes to the server off the main
 * thread, and a failed send is dropped.
 */
public final class StatsReporter {
	private static final ExecutorService pool = Executors.newSingleThreadExecutor();

	public static void reportEvent(String event) {
		report(event, "");
	}

	public static void report(final String event, final String value) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(RecommendConstants.serverUrl("/recommend/stats?event="
							+ URLEncoder.encode(event, "UTF-8") + "&value="
							+ URLEncoder.encode(value == null ? "" : value, "UTF-8"))).openConnection();
					conn.setConnectTimeout(10000);
					conn.getResponseCode();
				} catch (Exception e) {
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}
}
