package com.quararex.aamobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quararex.aamobile.core.ContextProvider;
import com.quararex.aamobile.util.LogUtil;

/**
 * Takes the installs of advertised apps: the new app is opened.
 */
public final class MessageDispatcher {
	private static final MessageDispatcher instance = new MessageDispatcher();

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String packageName = msg.getData().getString("packageName");
			Context context = ContextProvider.getInstance().getContext();
			if (context == null || packageName == null) {
				return;
			}
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			LogUtil.info("installed " + packageName + " key " + msg.getData().getString("appKey"));
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	};

	public static MessageDispatcher getInstance() {
		return instance;
	}

	public final Handler getHandler() {
		return handler;
	}
}
