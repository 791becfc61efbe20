package com.quararex.aamobile.core;

import android.content.Context;

/**
 * The application context the SDK's background parts use.
 */
public final class ContextProvider {
	private static final ContextProvider instance = new ContextProvider();

	private Context context;

	public static ContextProvider getInstance() {
		return instance;
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	public final Context getContext() {
		return context;
	}
}
