package com.quararex.login;

import android.content.Context;

public final class ReportLauncher {

	/**
	 * Queues the record; it goes out with the next forced report.
	 */
	public static void startReport(Context context, ReportRecord record) {
		if (record != null) {
			ReportTask.add(record);
		}
	}

	/**
	 * Queues the record, if any, and sends everything queued from a new thread.
	 */
	public static void startReportForced(Context context, ReportRecord record) {
		startReport(context, record);
		new Thread(new ReportTask(context.getApplicationContext())).start();
	}
}
