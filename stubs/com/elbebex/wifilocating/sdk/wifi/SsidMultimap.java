/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.SsidMultimap, which the app does not
 * carry: the access points of WifiDetect's list by SSID.
 */
package com.elbebex.wifilocating.sdk.wifi;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class SsidMultimap {
	private final HashMap<String, List<ApNetwork>> map = new HashMap<String, List<ApNetwork>>();

	SsidMultimap(WifiDetect owner, byte unused) {
	}

	void put(String ssid, ApNetwork network) {
		List<ApNetwork> networks = map.get(ssid);
		if (networks == null) {
			networks = new ArrayList<ApNetwork>();
			map.put(ssid, networks);
		}
		networks.add(network);
	}

	List<ApNetwork> getAll(String ssid) {
		List<ApNetwork> networks = map.get(ssid);
		return networks == null ? new ArrayList<ApNetwork>() : networks;
	}
}
