package com.quararex.youni.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.youni.services.YouniService;

public class SendReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.quararex.youni.send_message".equals(intent.getAction())) {
			Intent serviceIntent = new Intent(context, YouniService.class);
			serviceIntent.setAction("com.quararex.youni.send_message");
			serviceIntent.putExtras(intent.getExtras());
			serviceIntent.putExtra("is_async", true);
			context.startService(serviceIntent);
		}
	}
}
