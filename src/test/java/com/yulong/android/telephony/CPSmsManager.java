package com.yulong.android.telephony;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tests only: stands in for the Coolpad framework's SMS manager, which sends through a slot. Like the
 * platform's, it refuses an app without the SMS permission.
 */
public class CPSmsManager {
	/** Each message sent: its slot, number and text. */
	public static final List<String[]> sent = new CopyOnWriteArrayList<String[]>();
	private static final CPSmsManager manager = new CPSmsManager();

	public static CPSmsManager getDefault() {
		return manager;
	}

	public void sendTextMessage(String destination, String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent, int slot) {
		if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.SEND_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Sending SMS message: app does not have android.permission.SEND_SMS.");
		}
		sent.add(new String[] { String.valueOf(slot), destination, text });
	}
}
