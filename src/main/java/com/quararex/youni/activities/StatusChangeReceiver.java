/*
 * Listens for the two actions that the login activity registers. For either one it reads the
 * current user status with the flag off and hands it to the activity, which redraws its online
 * picture and logout link.
 */
package com.quararex.youni.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.youni.UserStatusUtils;

final class StatusChangeReceiver extends BroadcastReceiver {
    final WebYouniLoginActivity activity;

    StatusChangeReceiver(final WebYouniLoginActivity activity) {
	super();
	this.activity = activity;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
	final String action = intent.getAction();
	if ("com.quararex.youni.Action_self_status_change".equals(action)) {
	    // A self-status change is dropped once the activity is finishing; the disconnect branch
	    // below updates without that check.
	    if (!this.activity.isFinishing()) {
		this.activity.updateLoginState(UserStatusUtils.getCurrentUserStatus(context, false));
	    }
	    return;
	}
	if ("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED".equals(action)) {
	    this.activity.updateLoginState(UserStatusUtils.getCurrentUserStatus(context, false));
	    return;
	}
    }
}
