/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.StatusCallback, which the app
 * does not carry: the answer to the configuration request; its switches become WifiService's.
 */
package com.elbebex.wifilocating.sdk.service;

import com.b.a.a.ac;
import com.elbebex.wifilocating.sdk.api.ResponseChecker;
import com.elbebex.wifilocating.sdk.api.model.SdkConfigJSON;
import com.google.gson.Gson;

final class StatusCallback extends ac {
	private final WifiService service;

	StatusCallback(WifiService service) {
		this.service = service;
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
