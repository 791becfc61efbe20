/*
 * Stand-in for the WiFi key SDK's event listener (obfuscated name
 * com.quararex.wifilocating.sdk.api.a_2): hotspots with a known key found, auto connect done, the
 * key app's package downloaded.
 */
package com.quararex.wifilocating.sdk.api;

import java.util.List;

public interface a_2 {
	void a(List availableKeys);

	void a();

	void a(String filePath);
}
