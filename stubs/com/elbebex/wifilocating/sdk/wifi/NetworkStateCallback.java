/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.NetworkStateCallback, which the app
 * does not carry: the answer to WifiDetect's configuration request; its switches become the SDK's.
 */
package com.elbebex.wifilocating.sdk.wifi;

import com.b.a.a.ac;
import com.elbebex.wifilocating.sdk.api.ResponseChecker;
import com.elbebex.wifilocating.sdk.api.model.SdkConfigJSON;
import com.elbebex.wifilocating.sdk.service.WifiService;
import com.google.gson.Gson;

final class NetworkStateCallback extends ac {
	NetworkStateCallback(WifiDetect owner) {
	}

	@Override
	public void onSuccess(String content) {
		SdkConfigJSON json = new Gson().fromJson(content, SdkConfigJSON.class);
		if (ResponseChecker.isSuccess(json) && json.getConfig() != null
				&& json.getConfig().getFree_wifi_sdk() != null) {
			WifiService.sdkConfig = json.getConfig().getFree_wifi_sdk();
		}
	}
}
