/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.api.model.SnJSON, which the app does not
 * carry: the keys a one-key query answer carries in its sn field.
 */
package com.elbebex.wifilocating.sdk.api.model;

public class SnJSON {
	private String ak;
	private String ai;
	private String mk;

	public String getAk() {
		return ak;
	}

	public String getAi() {
		return ai;
	}

	public String getMk() {
		return mk;
	}
}
