/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.WifiStateCallback, which the app
 * does not carry: the answer to WifiDetect's one-key query; when the server has keys for networks
 * in range, the list is shown.
 */
package com.elbebex.wifilocating.sdk.wifi;

import com.b.a.a.ac;
import com.elbebex.wifilocating.sdk.api.model.OneKeyQueryJSON;
import com.google.gson.Gson;

final class WifiStateCallback extends ac {
	private final WifiDetect owner;

	WifiStateCallback(WifiDetect owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess(String content) {
		if (owner.processOnekeyQueryResultJSON(new Gson().fromJson(content, OneKeyQueryJSON.class)) > 0) {
			owner.mainHandler.sendAction(1);
		}
	}

	@Override
	public void onFailure(Throwable error) {
		owner.processOnekeyQueryResultJSON(null);
	}
}
