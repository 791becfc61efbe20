/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.DownloadTask, which the app does
 * not carry: downloads the WiFi key app off the main thread.
 */
package com.elbebex.wifilocating.sdk.service;

import android.os.AsyncTask;

final class DownloadTask extends AsyncTask<Void, Void, Boolean> {
	private final WifiService service;

	DownloadTask(WifiService service) {
		this.service = service;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return service.downloadApp();
	}
}
