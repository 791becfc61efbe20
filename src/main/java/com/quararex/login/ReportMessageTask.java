package com.quararex.login;

import android.content.Context;

import org.json.JSONObject;

/**
 * Runs one report upload off the caller's thread. A shared static lock makes all instances hand
 * data to the analyzer one at a time.
 */
public final class ReportMessageTask implements Runnable {
    private static final Object lock = new Object();

    private AnalyzeAgent2 analyzer = AnalyzeAgent2.instance;

    private Context context;

    private JSONObject data;

    ReportMessageTask(Context ctx, JSONObject json) {
        this.context = ctx;
        this.data = json;
    }

    @Override
    public final void run() {
        // Null or empty JSON is dropped silently with no call to the analyzer.
        if (this.data != null && this.data.length() > 0) {

            try {
                // The type is read with getString, which throws when the key is missing. That
                // exception lands in the catch below and nothing is sent.
                if (this.data.getString(LogConstants.typeKey) == LogConstants.eventCode4) {
                    synchronized (lock) {
                        this.analyzer.logJson(context, this.data);
                    }
                } else if (this.data.getString(LogConstants.typeKey) == LogConstants.eventCode22) {
                    synchronized (lock) {
                        this.analyzer.sendJsonNow(context, this.data);
                    }
                } else {
                    synchronized (lock) {
                        this.analyzer.uploadPendingLogs(context, this.data);
                    }
                }

            } catch (Exception e) {
                Logger.error("ReportMessageHandler", e.getMessage());
            }
        }
    }
}
