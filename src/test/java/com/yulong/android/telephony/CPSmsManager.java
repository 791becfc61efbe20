package com.yulong.android.telephony;

import android.app.PendingIntent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tests only: stands in for the Coolpad framework's SMS manager, which sends through a slot. */
public class CPSmsManager {
	/** Each message sent: its slot, number and text. */
	public static final List<String[]> sent = new CopyOnWriteArrayList<String[]>();
	private static final CPSmsManager manager = new CPSmsManager();

	public static CPSmsManager getDefault() {
		return manager;
	}

	public void sendTextMessage(String destination, String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent, int slot) {
		sent.add(new String[] { String.valueOf(slot), destination, text });
	}
}
