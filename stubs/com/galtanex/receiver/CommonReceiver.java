/*
 * Stand-in for the galtanex SDK's receiver (com.galtanex.receiver.CommonReceiver), which the app does
 * not carry: an install of a package downloaded in the last ten minutes is stamped in
 * DownloadHistoryDb and told to SMAppRecView ("install_complete"); "smsdkbroadcast", set by
 * SMAppRecView when it opens an app, reports that the app is in use to the recommendation server.
 */
package com.galtanex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galtanex.model.DownloadRecord;
import com.galtanex.util.DownloadHistoryDb;
import com.galtanex.util.SdkConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class CommonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			String pkgName = intent.getDataString();
			String bare = pkgName == null ? null : pkgName.replace("package:", "");
			DownloadHistoryDb db = new DownloadHistoryDb(context);
			DownloadRecord rec = db.getValidRecord(bare);
			if (rec != null) {
				rec.installTime = new Date();
				db.update(rec);
				Intent done = new Intent("install_complete");
				done.putExtra("pkgname", pkgName);
				LocalBroadcastManager.getInstance(context).sendBroadcast(done);
			}
		} else if ("smsdkbroadcast".equals(intent.getAction())) {
			final String pkgName = intent.getStringExtra("pkgName");
			final String query = SdkConfig.buildQueryString(context);
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					try {
						conn = (HttpURLConnection) new URL(SdkConfig.defaultUrl + "?action=inuse&pkgname="
								+ URLEncoder.encode(pkgName, "UTF-8") + query).openConnection();
						conn.getResponseCode();
					} catch (Exception e) {
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}).start();
		}
	}
}
