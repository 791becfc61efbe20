package com.quararex.login;

import android.content.Intent;

import java.util.TimerTask;

final class SmsSentTimeoutTask extends TimerTask {
	final SmsSender owner;

	SmsSentTimeoutTask(SmsSender owner) {
		this.owner = owner;
	}

	/**
	 * Runs 5 s after sending; if no result came in, it sets status 100 and fires the same
	 * broadcast the send result would have used.
	 */
	public final void run() {
		if (owner.sending) {
			owner.sendStatus = 100;
			Intent smsSentIntent = new Intent();
			smsSentIntent.setAction("com.quararex.woa.SentSMSAction");
			owner.context.sendBroadcast(smsSentIntent);
		}
	}
}
