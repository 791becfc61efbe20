/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.DownloadTask, which the app does
 * not carry: downloads the WiFi key app off the main thread, then tells the app's WiFi key SDK
 * (wifi.sdk.download.done) where the app is kept when its checksum matched.
 */
package com.elbebex.wifilocating.sdk.service;

import android.content.Intent;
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

	@Override
	protected void onPostExecute(Boolean done) {
		if (done) {
			service.sendBroadcast(new Intent("wifi.sdk.download.done").setPackage(service.getPackageName())
					.putExtra("path", WifiService.apkPath));
		}
	}
}
