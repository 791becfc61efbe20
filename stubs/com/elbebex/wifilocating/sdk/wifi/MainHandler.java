/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.MainHandler, which the app does not
 * carry: WifiDetect's screen work. 1: refresh the list and show it when it holds hotspots with keys;
 * 2 and 3: the manage hotspot and the leave area dialogs.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainHandler extends Handler {
	private final WifiDetect owner;

	MainHandler(WifiDetect owner) {
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	void sendAction(int what) {
		sendEmptyMessage(what);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			synchronized (owner.accessPoints) {
				owner.updateAccessPoints();
			}
			if (!owner.topAps.isEmpty()) {
				owner.showDialogById(1);
			}
			break;
		case 2:
		case 3:
			owner.showDialogById(msg.what);
			break;
		}
	}
}
