/*
 * Stand-in for the galtanex SDK's download service (com.galtanex.download.SMDownloadService), which
 * the app does not carry: it takes the "download_request" and "install_request" broadcasts of
 * SMAppRecView, downloads the package into SdkConfig.baseDir while sending "download_progress",
 * keeps DownloadHistoryDb's record and hands finished packages to the installer.
 */
package com.galtanex.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galtanex.model.DownloadRecord;
import com.galtanex.util.DownloadHistoryDb;
import com.galtanex.util.SdkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Date;

public class SMDownloadService extends Service {
	private final BroadcastReceiver requests = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("download_request".equals(intent.getAction())) {
				download(intent.getStringExtra("id"), intent.getStringExtra("pkgname"),
						intent.getStringExtra("apkfilename"), intent.getStringExtra("apkurl"));
			} else if ("install_request".equals(intent.getAction())) {
				install(new File(SdkConfig.baseDir + intent.getStringExtra("apkfilename")));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("download_request");
		filter.addAction("install_request");
		LocalBroadcastManager.getInstance(this).registerReceiver(requests, filter);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(requests);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void progress(String id, String progress) {
		Intent intent = new Intent("download_progress");
		intent.putExtra("id", id);
		intent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void download(final String id, final String pkgName, final String fileName, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadHistoryDb db = new DownloadHistoryDb(SMDownloadService.this);
				DownloadRecord rec = new DownloadRecord();
				rec.pkgName = pkgName;
				rec.apkFileName = fileName;
				rec.pkgId = id;
				rec.downloadStartTime = new Date();
				rec.id = (int) db.insert(rec);
				File file = new File(SdkConfig.baseDir + fileName);
				try {
					file.getParentFile().mkdirs();
					URLConnection conn = new URL(url).openConnection();
					long total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							done += n;
							if (total > 0) {
								progress(id, String.valueOf(done * 100 / total));
							}
						}
					} finally {
						in.close();
						out.close();
					}
					rec.downloadFinishTime = new Date();
					db.update(rec);
					progress(id, "100");
					install(file);
				} catch (Exception e) {
					file.delete();
					progress(id, "-1");
				}
			}
		}, "SMDownload").start();
	}

	private void install(File file) {
		if (!file.exists()) {
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(install);
	}
}
