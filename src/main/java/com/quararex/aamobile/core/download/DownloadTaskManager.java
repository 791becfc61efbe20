package com.quararex.aamobile.core.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.aamobile.AdRegistry;
import com.quararex.aamobile.activity.AAAppManagerActivity;
import com.quararex.aamobile.bean.AdInfo;
import com.quararex.aamobile.core.ContextProvider;

/**
 * Downloads advertised apps with the system download manager. A notification per download leads
 * to AAAppManagerActivity, which offers to cancel, continue or install it.
 */
public final class DownloadTaskManager {
	private static final DownloadTaskManager instance = new DownloadTaskManager();

	public static DownloadTaskManager getInstance() {
		return instance;
	}

	private DownloadManager manager(Context context) {
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public final void startDownload(AdInfo info) {
		Context context = ContextProvider.getInstance().getContext();
		if (context == null || info.downloadUrl == null) {
			return;
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.downloadUrl));
		request.setDestinationInExternalPublicDir(info.downloadDir, info.fileName);
		request.setTitle(info.appName);
		info.downloadId = manager(context).enqueue(request);
		info.status = 0;
		AdRegistry.getInstance().add(info);

		Intent intent = new Intent(context, AAAppManagerActivity.class);
		intent.putExtra("appKey", info.getKey());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, info.getKey().hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(info.appName)
				.setContentText("正在下载").setContentIntent(pending).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(info.getKey().hashCode(), notification);
	}

	public final void cancelDownload(AdInfo info) {
		Context context = ContextProvider.getInstance().getContext();
		if (context == null) {
			return;
		}
		if (info.downloadId != -1) {
			manager(context).remove(info.downloadId);
			info.downloadId = -1;
		}
		info.status = 3;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(info.getKey().hashCode());
	}

	/**
	 * Takes the download's state from the download manager.
	 */
	public final void refresh(AdInfo info) {
		Context context = ContextProvider.getInstance().getContext();
		if (context == null || info.downloadId == -1) {
			return;
		}
		Cursor c = manager(context).query(new DownloadManager.Query().setFilterById(info.downloadId));
		try {
			if (c != null && c.moveToFirst()) {
				int state = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				info.status = state == DownloadManager.STATUS_SUCCESSFUL ? 1
						: state == DownloadManager.STATUS_PAUSED ? 2
						: state == DownloadManager.STATUS_FAILED ? 3 : 0;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
