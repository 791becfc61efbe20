package com.quararex.youni.util;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.youni.stats.StatsUploader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends the uninstall reasons the warning screen saved ("unstall_reasons", "a|b|") to the stats
 * server.
 */
public class ReasonSubmitTask extends AsyncTask<Void, Void, Boolean> {
	private static final String REASONS_URL = "https://log.stats.example/iClick/uninstall";
	private final Context context;

	public ReasonSubmitTask(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String reasons = Preferences.getString(context, "unstall_reasons");
		if (reasons == null) {
			return false;
		}
		try {
			return StatsUploader.uploadStatistics(context, REASONS_URL,
					"reasons=" + URLEncoder.encode(reasons, "UTF-8"), "uninstall");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}
}
