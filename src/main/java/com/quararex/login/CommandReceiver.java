package com.quararex.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "woa_app_status": another app answered, so the pending status broadcast is dropped and
 * the answer's command and data are kept.
 */
final class CommandReceiver extends BroadcastReceiver {
	final StatusBroadcaster owner;
	final StatusBroadcaster target;

	CommandReceiver(StatusBroadcaster owner, StatusBroadcaster target) {
		this.owner = owner;
		this.target = target;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("key_command")) {
			owner.sendEnabled = false;
			target.updateCommand(intent.getIntExtra("key_command", -1),
					intent.getStringExtra("key_data"));
		}
	}
}
