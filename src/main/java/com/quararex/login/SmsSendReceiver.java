package com.quararex.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the sent-SMS result: 100 when the message went out, -10801006 otherwise. A status the
 * timeout already set stays.
 */
final class SmsSendReceiver extends BroadcastReceiver {
	final SmsSender owner;

	SmsSendReceiver(SmsSender owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (owner.sending) {
			owner.sending = false;
			owner.sendStatus = getResultCode() == Activity.RESULT_OK ? 100 : -10801006;
		} else if (owner.sendStatus == -1) {
			owner.sendStatus = 100;
		}
		Logger.info("SmsSender", "sendStatus " + owner.sendStatus);
	}
}
