/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.WifiNotifier, which the app does not
 * carry: the notification offering a hotspot the server has the key of. Tapping it asks WifiService
 * to connect (wifi.sdk.CONNECT_FREE_HOTSPOT); once connected, to manage hotspots
 * (wifi.sdk.MANAGE_HOTSPOT).
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;

public final class WifiNotifier {
	static final int ID = 0x5701;
	private static WifiNotifier instance;
	private final Context context;
	private final NotificationManager manager;
	private ApNetwork currentAp;
	private NotifierState state = NotifierState.idle;

	private WifiNotifier(Context context) {
		this.context = context.getApplicationContext();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel("wifi_sdk", "WiFi",
				NotificationManager.IMPORTANCE_DEFAULT));
	}

	public static synchronized WifiNotifier getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new WifiNotifier(context);
		}
		return instance;
	}

	public ApNetwork getCurrentAp() {
		return currentAp;
	}

	public void setCurrentAp(ApNetwork ap) {
		currentAp = ap;
	}

	public NotifierState getState() {
		return state;
	}

	/** Shows the current hotspot in this state. */
	public void setState(NotifierState state) {
		this.state = state;
		if (currentAp == null) {
			return;
		}
		String text;
		String action = "wifi.sdk.CONNECT_FREE_HOTSPOT";
		switch (state) {
		case connecting:
			text = "正在连接 " + currentAp.ssid;
			break;
		case connected:
			text = "已连接 " + currentAp.ssid;
			action = "wifi.sdk.MANAGE_HOTSPOT";
			break;
		case failed:
			text = "连接失败，点击重试 " + currentAp.ssid;
			break;
		default:
			text = "发现免费WiFi " + currentAp.ssid + "，点击一键连接";
		}
		PendingIntent intent = PendingIntent.getBroadcast(context, 0,
				new Intent(action).setPackage(context.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		manager.notify(ID, new Notification.Builder(context, "wifi_sdk")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("WiFi")
				.setContentText(text).setContentIntent(intent).setAutoCancel(true).build());
	}

	public void cancel() {
		manager.cancel(ID);
	}
}
