/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.ConnectListener (WifiDetect names it
 * AutoConnectListener), which the app does not carry: how a one-key connection ended.
 */
package com.elbebex.wifilocating.sdk.wifi;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;

public interface ConnectListener {
	void onConnected(ApNetwork network);

	void onFailed(ApNetwork network);
}
