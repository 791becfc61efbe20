package com.quararex.youni.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Base of the app's services. An intent started with the "is_async" extra set is handled on the
 * service's worker thread, any other on the main thread, both through onHandleIntent.
 */
public abstract class DefaultService extends Service {
	private Handler worker;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra("is_async", false)) {
			if (worker == null) {
				HandlerThread thread = new HandlerThread(getClass().getSimpleName());
				thread.start();
				worker = new Handler(thread.getLooper());
			}
			worker.post(new Runnable() {
				@Override
				public void run() {
					onHandleIntent(intent);
				}
			});
		} else {
			onHandleIntent(intent);
		}
		return START_STICKY;
	}

	/** The intent the service was started with; null when the system restarts it. */
	protected void onHandleIntent(Intent intent) {
	}

	@Override
	public void onDestroy() {
		if (worker != null) {
			worker.getLooper().quit();
		}
		super.onDestroy();
	}
}
