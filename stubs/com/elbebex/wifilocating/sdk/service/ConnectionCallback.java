/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.ConnectionCallback, which the app
 * does not carry: the answer to WifiService's one-key query. When the server has keys for networks
 * in range, the notification offers the best of them (unless a host screen shows them itself).
 */
package com.elbebex.wifilocating.sdk.service;

import com.b.a.a.ac;
import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.api.model.OneKeyQueryJSON;
import com.elbebex.wifilocating.sdk.wifi.NotifierState;
import com.google.gson.Gson;

final class ConnectionCallback extends ac {
	private final WifiService service;

	ConnectionCallback(WifiService service) {
		this.service = service;
	}

	@Override
	public void onSuccess(String content) {
		OneKeyQueryJSON json = new Gson().fromJson(content, OneKeyQueryJSON.class);
		if (WifiService.handleQueryResult(service, json) > 0) {
			service.updateScanResults();
			if (!service.recommendedNetworks.isEmpty() && WifiService.sdkConfig != null
					&& WifiService.sdkConfig.isNb_switch() && !WifiService.hasActiveHolders()) {
				WifiService.currentAp = (ApNetwork) service.recommendedNetworks.get(0);
				service.notifier.setCurrentAp(WifiService.currentAp);
				service.notifier.setState(NotifierState.idle);
			}
		}
	}

	@Override
	public void onFailure(Throwable error) {
		WifiService.handleQueryResult(service, null);
	}
}
