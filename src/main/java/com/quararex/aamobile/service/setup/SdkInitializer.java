package com.quararex.aamobile.service.setup;

import android.content.Context;

import com.quararex.aamobile.EventReporter;
import com.quararex.aamobile.core.ContextProvider;

/**
 * Starts the SDK once per process: the start is reported to the ad server.
 */
public final class SdkInitializer {
	private static final SdkInitializer instance = new SdkInitializer();

	private boolean started = false;

	public static SdkInitializer getInstance() {
		return instance;
	}

	public final synchronized void start() {
		Context context = ContextProvider.getInstance().getContext();
		if (started || context == null) {
			return;
		}
		started = true;
		EventReporter.getInstance().report(context, "ad_sdk_start", context.getPackageName());
	}
}
