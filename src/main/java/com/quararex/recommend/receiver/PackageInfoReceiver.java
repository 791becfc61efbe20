/*
 * Keeps one receiver for package added, removed and replaced broadcasts and forwards each one to a
 * PackageListenerImpl. register builds the filter, stores it and registers the shared instance on
 * the application context. reRegister reuses the stored filter, so it relies on register having
 * run first.
 */
package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PackageInfoReceiver extends BroadcastReceiver {
	private PackageListener listener;
	private PackageInfoReceiver(PackageListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Set by register and read again by reRegister, so both calls register the receiver with the
	 * same set of actions.
	 */
	private static IntentFilter intentFilter;
	public static void register(Context ctx) {
		intentFilter = new IntentFilter();
		intentFilter.addDataScheme("package");
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
		PackageInfoReceiver receiver = getInstance(ctx);
		ctx.getApplicationContext().registerReceiver(receiver, intentFilter);
	}
	
	public static void reRegister(Context ctx) {
		PackageInfoReceiver receiver = getInstance(ctx);
		ctx.getApplicationContext().registerReceiver(receiver, intentFilter);
	}
	
	private static PackageInfoReceiver instance = null;
	/**
	 * Creates the receiver on the first call only and never resets it, so register and reRegister
	 * always hand the same object to registerReceiver.
	 */
	private static PackageInfoReceiver getInstance(Context context) {
		if (instance == null) {
			context.getApplicationContext();
			PackageListener listener = new PackageListenerImpl();
			instance = new PackageInfoReceiver(listener);
		}
		return instance;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (listener != null) {
				listener.onPackageAdded();
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			if (listener != null) {
				listener.onPackageRemoved();
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			// a replaced package is handled like a newly added one
			if (listener != null) {
				listener.onPackageAdded();
			}
		}
	}
	

}
