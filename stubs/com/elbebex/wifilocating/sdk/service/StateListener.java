/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.StateListener (WifiDetect names
 * it WifiEventListener), which the app does not carry: takes each broadcast WifiService receives.
 */
package com.elbebex.wifilocating.sdk.service;

import android.content.Intent;

public interface StateListener {
	void handleEvent(Intent intent);
}
