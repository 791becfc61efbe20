/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.ActiveHolder (WifiDetect names it
 * FreeWifiAreaListener), which the app does not carry: a host screen showing the hotspots itself;
 * while one is held the service leaves its own notification and dialog out.
 */
package com.elbebex.wifilocating.sdk.service;

public interface ActiveHolder {
	void leaveFreeWifiArea();
}
