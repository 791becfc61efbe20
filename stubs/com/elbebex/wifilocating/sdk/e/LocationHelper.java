/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.e.LocationHelper (WifiDetect names it
 * sdk.util.ResourceStore), which the app does not carry: finds saved network configurations and
 * tells the supplicant states that belong to a connection attempt.
 */
package com.elbebex.wifilocating.sdk.e;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public final class LocationHelper {
	private static LocationHelper instance;

	public static synchronized LocationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LocationHelper();
		}
		return instance;
	}

	public WifiConfiguration getConfigForNetworkId(WifiManager wifiManager, int networkId) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (config.networkId == networkId) {
					return config;
				}
			}
		}
		return null;
	}

	public WifiConfiguration getConfigForSsid(WifiManager wifiManager, String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (("\"" + ssid + "\"").equals(config.SSID) || ssid.equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	/** States between associating and completing a connection. */
	public static boolean isValidSupplicantState(SupplicantState state) {
		return state == SupplicantState.ASSOCIATING || state == SupplicantState.ASSOCIATED
				|| state == SupplicantState.FOUR_WAY_HANDSHAKE || state == SupplicantState.GROUP_HANDSHAKE
				|| state == SupplicantState.COMPLETED || state == SupplicantState.DISCONNECTED;
	}
}
