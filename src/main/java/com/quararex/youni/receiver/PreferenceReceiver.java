package com.quararex.youni.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PreferenceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (action == null)
			return;
		SharedPreferences.Editor editor = context.getSharedPreferences("pref_service", Context.MODE_PRIVATE)
				.edit();
		if ("com.quararex.youni.receiver.PrefSet".equals(action)) // 设置参数
		{
			editor.putString(intent.getStringExtra("key"),
					intent.getStringExtra("value"));
			editor.commit();
		} else if ("com.quararex.youni.receiver.PrefRemove".equals(action)) // 删除参数
		{
			editor.remove(intent.getStringExtra("key"));
			editor.commit();
		}
	}

}
