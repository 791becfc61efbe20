/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.ap.ApRecord (the service names it
 * sdk.d.ApRecord), which the app does not carry: an access point as last seen, with whether the
 * server had its key.
 */
package com.elbebex.wifilocating.sdk.ap;

public class ApRecord {
	public final String ssid;
	public final String bssid;
	public final boolean hasKey;
	public final long time;

	public ApRecord(String ssid, String bssid, boolean hasKey, long time) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.hasKey = hasKey;
		this.time = time;
	}
}
