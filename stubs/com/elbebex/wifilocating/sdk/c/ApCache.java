/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.c.ApCache (WifiDetect names it
 * sdk.key.ApKeyCache), which the app does not carry: the BSSIDs whose key the server has, shared by
 * the service and the detector, and the network the phone is connected to.
 */
package com.elbebex.wifilocating.sdk.c;

import android.net.NetworkInfo.DetailedState;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.api.model.QueryApJSON;

import java.util.HashMap;

public final class ApCache {
	private static final ApCache instance = new ApCache();
	private final HashMap<String, QueryApJSON.Ap> aps = new HashMap<String, QueryApJSON.Ap>();
	private ApNetwork current;

	public static ApCache getInstance() {
		return instance;
	}

	public synchronized boolean contains(String bssid) {
		return aps.containsKey(bssid);
	}

	public synchronized void put(String bssid, QueryApJSON.Ap ap) {
		aps.put(bssid, ap);
	}

	public synchronized int size() {
		return aps.size();
	}

	public synchronized void clear() {
		aps.clear();
	}

	/** Whether the server has the key of this network, under its BSSID in either case. */
	public synchronized boolean isRecommendable(ApNetwork network) {
		return network.bssid != null
				&& (aps.containsKey(network.bssid) || aps.containsKey(network.bssid.toUpperCase()));
	}

	/** Takes a newly connected network as the current one; true when it changed. */
	public synchronized boolean updateState(ApNetwork network, DetailedState state) {
		if (state != DetailedState.CONNECTED) {
			return false;
		}
		if (current != null && current.ssid.equals(network.ssid)) {
			return false;
		}
		current = network;
		return true;
	}

	public synchronized ApNetwork getCurrent() {
		return current;
	}
}
