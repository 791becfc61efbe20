/*
 * Broadcast receiver whose onReceive does nothing, so every intent delivered to it is ignored.
 */
package com.quararex.youni.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecordTowerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
	}
}
