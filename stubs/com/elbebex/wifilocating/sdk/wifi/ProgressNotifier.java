/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.ProgressNotifier, which the app does
 * not carry: the notification showing how far the WiFi key app's download is.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class ProgressNotifier {
	static final int ID = 0x5702;
	private static ProgressNotifier instance;
	private final Context context;
	private final NotificationManager manager;
	private String title = "";
	private int progress;

	private ProgressNotifier(Context context) {
		this.context = context.getApplicationContext();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel("wifi_sdk", "WiFi",
				NotificationManager.IMPORTANCE_DEFAULT));
	}

	public static synchronized ProgressNotifier getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new ProgressNotifier(context);
		}
		return instance;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void update() {
		manager.notify(ID, new Notification.Builder(context, "wifi_sdk")
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)
				.setProgress(100, progress, false).setOngoing(true).build());
	}

	public void dismiss() {
		manager.cancel(ID);
	}
}
