/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.WifiStateReceiver, which the app
 * does not carry: WifiService's receiver; the service handles each broadcast, then its state
 * listeners get it.
 */
package com.elbebex.wifilocating.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

final class WifiStateReceiver extends BroadcastReceiver {
	private final WifiService service;

	WifiStateReceiver(WifiService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiService.handleBroadcast(service, intent);
		List<StateListener> listeners;
		WifiService.stateListenersLock.lock();
		try {
			listeners = new ArrayList<StateListener>(WifiService.stateListeners);
		} finally {
			WifiService.stateListenersLock.unlock();
		}
		for (StateListener listener : listeners) {
			listener.handleEvent(intent);
		}
	}
}
