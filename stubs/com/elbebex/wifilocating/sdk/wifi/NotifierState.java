/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.NotifierState, which the app does
 * not carry: what the hotspot notification tells.
 */
package com.elbebex.wifilocating.sdk.wifi;

public enum NotifierState {
	idle, connecting, connected, failed
}
