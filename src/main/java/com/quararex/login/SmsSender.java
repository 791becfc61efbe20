package com.quararex.login;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.gsm.SmsManager;

import com.quararex.youni.dualsim.DualSimSelector;

import java.util.Timer;
import java.util.TimerTask;

public final class SmsSender {
	Context context;
	private PendingIntent sentIntent;
	private PendingIntent deliveryIntent;
	boolean sending;
	int sendStatus;
	private TimerTask timeoutTask;

	/**
	 * sending starts true and the status starts at -1 until the receiver or the timeout sets it.
	 */
	public SmsSender(Context context) {
		sending = true;
		sendStatus = -1;
		timeoutTask = new SmsSentTimeoutTask(this);
		this.context = context;
		sentIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				"com.quararex.woa.SentSMSAction"), PendingIntent.FLAG_IMMUTABLE);
		// A new receiver is registered for each instance and is not unregistered in this class.
		context.registerReceiver(new SmsSendReceiver(this), new IntentFilter(
				"com.quararex.woa.SentSMSAction"), Context.RECEIVER_NOT_EXPORTED);
	}

	public final int getSendStatus() {
		return sendStatus;
	}

	public final void sendSms(String phone, String text) {
		try {
			Logger.warn("SmsSender", "phone:" + phone + " ;data:" + text);
			// The saved card is used only when it parses to 0 or 1; anything else, or a parse
			// failure, uses the default SmsManager.
			int i = -1;
			try {
				String kkk = ConfigUtils.getString(context,
						"key_selected_card");
				i = Integer	.parseInt(kkk);
			} catch (Exception localException) {
			}
			DualSimSelector selector = null;
			if ((i >= 0) && (i <= 1)) {
				selector = new DualSimSelector(context.getApplicationContext());
			}
			if ((selector == null) || (!selector.isAvailable())) {
				SmsManager.getDefault().sendTextMessage(phone, null, text,
						sentIntent, deliveryIntent);
			} else {
				// The dual-SIM path passes no sent intent, so only the timeout task broadcasts a
				// result for it.
				selector.sendTextMessage(phone, null, text, null, null, i);
			}
			Timer timer = new Timer();
			// The single timeoutTask can be scheduled only once, so each instance supports one
			// send.
			timer.schedule(timeoutTask, 5 * 1000);
		} catch (Exception exception) {
			throw exception;
		}
	}
}
