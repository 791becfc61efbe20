package com.quararex.login;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds the records of the current login flow and sends them in one request.
 */
public final class ReportTask implements Runnable {
	private static final List<ReportRecord> pending = new ArrayList<ReportRecord>();

	private final Context context;

	ReportTask(Context context) {
		this.context = context;
	}

	static void add(ReportRecord record) {
		synchronized (pending) {
			pending.add(record);
		}
	}

	/**
	 * Drops the records not yet sent; a new login flow starts.
	 */
	public static void reset() {
		synchronized (pending) {
			pending.clear();
		}
	}

	@Override
	public final void run() {
		JSONArray records = new JSONArray();
		synchronized (pending) {
			if (pending.isEmpty()) {
				return;
			}
			try {
				for (ReportRecord record : pending) {
					records.put(record.toJson());
				}
			} catch (Exception e) {
				Logger.error("ReportTask", "e", e);
			}
			pending.clear();
		}
		try {
			NetworkClient.post(context, OpenApiConfig.hosts[OpenApiConfig.envBase],
					OpenApiConfig.rootPath + "/report/send.shtm",
					"records=" + URLEncoder.encode(records.toString(), HttpRequester.encoding),
					HttpRequester.encoding);
		} catch (Exception e) {
			Logger.error("ReportTask", "e", e);
		}
	}
}
