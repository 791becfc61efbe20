/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.ap.ApNetwork (the service names it
 * sdk.d.ApNetwork), which the app does not carry: one access point, from a saved configuration,
 * a scan result or both, with its signal and connection state. count is how many scan results
 * matched it. Sorted connected first, then in range, then by signal and name.
 */
package com.elbebex.wifilocating.sdk.ap;

import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ApNetwork implements Comparable<ApNetwork> {
	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	public static final int SECURITY_EAP = 3;

	public String ssid;
	public String bssid;
	public int security;
	public int count;
	private int networkId = -1;
	private int rssi = Integer.MAX_VALUE;
	private WifiInfo info;
	private DetailedState state;
	private boolean connecting;

	public ApNetwork(String ssid, String bssid) {
		this.ssid = ssid;
		this.bssid = bssid;
	}

	public ApNetwork(WifiConfiguration config) {
		ssid = config.SSID == null ? "" : removeDoubleQuotes(config.SSID);
		bssid = config.BSSID;
		security = getSecurity(config);
		networkId = config.networkId;
	}

	public ApNetwork(WifiConfiguration config, WifiInfo info) {
		this(config);
		bssid = info.getBSSID();
		updateConnection(info, DetailedState.CONNECTED);
	}

	public ApNetwork(ScanResult result) {
		ssid = result.SSID;
		bssid = result.BSSID;
		security = getSecurity(result);
		rssi = result.level;
		count = 1;
	}

	static String removeDoubleQuotes(String s) {
		int length = s.length();
		if (length > 1 && s.charAt(0) == '"' && s.charAt(length - 1) == '"') {
			return s.substring(1, length - 1);
		}
		return s;
	}

	static int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return SECURITY_PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return SECURITY_EAP;
		}
		return config.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
	}

	static int getSecurity(ScanResult result) {
		String caps = result.capabilities == null ? "" : result.capabilities;
		if (caps.contains("WEP")) {
			return SECURITY_WEP;
		} else if (caps.contains("PSK")) {
			return SECURITY_PSK;
		} else if (caps.contains("EAP")) {
			return SECURITY_EAP;
		}
		return SECURITY_NONE;
	}

	/** Takes a scan result of the same network; true when it was one. */
	public boolean updateScan(ScanResult result) {
		if (ssid.equals(result.SSID) && security == getSecurity(result)) {
			if (rssi == Integer.MAX_VALUE || WifiManager.compareSignalLevel(result.level, rssi) > 0) {
				rssi = result.level;
			}
			bssid = result.BSSID;
			count++;
			return true;
		}
		return false;
	}

	/** Takes the connection of this network, or drops one that moved to another network. */
	public void updateConnection(WifiInfo wifiInfo, DetailedState detailedState) {
		if (wifiInfo != null && networkId != -1 && networkId == wifiInfo.getNetworkId()) {
			rssi = wifiInfo.getRssi();
			info = wifiInfo;
			state = detailedState;
		} else {
			info = null;
			state = null;
		}
	}

	public DetailedState getState() {
		return state;
	}

	public int getLevel() {
		return rssi == Integer.MAX_VALUE ? -1 : WifiManager.calculateSignalLevel(rssi, 4);
	}

	public int getNetworkId() {
		return networkId;
	}

	public boolean isSaved() {
		return networkId != -1;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	@Override
	public int compareTo(ApNetwork other) {
		if (info != null && other.info == null) {
			return -1;
		} else if (info == null && other.info != null) {
			return 1;
		}
		if (rssi != Integer.MAX_VALUE && other.rssi == Integer.MAX_VALUE) {
			return -1;
		} else if (rssi == Integer.MAX_VALUE && other.rssi != Integer.MAX_VALUE) {
			return 1;
		}
		int difference = WifiManager.compareSignalLevel(other.rssi, rssi);
		if (difference != 0) {
			return difference;
		}
		return ssid.compareToIgnoreCase(other.ssid);
	}
}
