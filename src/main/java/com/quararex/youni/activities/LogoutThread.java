/*
 * Reads, off the main thread, whether the application's network proxy reports itself active, and
 * sends the answer to the activity's logoutHandler as arg1: 1 if active, 0 if inactive or if there
 * is no proxy.
 */
package com.quararex.youni.activities;

import android.os.Message;

import com.quararex.youni.AppContext;
import com.quararex.youni.network.ServiceProxy;

final class LogoutThread extends Thread {
	final WebYouniLoginActivity activity;

	LogoutThread(final WebYouniLoginActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
    public final void run() {
		AppContext mApp = (AppContext) activity.getApplicationContext();
		ServiceProxy proxy = mApp.getNetworkApi();
		boolean success = proxy != null ? proxy.isActive() : false;

		Message localMessage = activity.logoutHandler.obtainMessage();
		localMessage.arg1 = success ? 1 : 0;
		localMessage.sendToTarget();
	}
}
