package com.quararex.aamobile;

/**
 * Settings of the ad SDK. country, when set, replaces the country the banner detects.
 */
public final class AdConfig {
	public static String country = null;

	/**
	 * A path of the ad server; the system property "sdk.server" (default http://localhost:18080)
	 * says where it is.
	 */
	public static String serverUrl(String path) {
		return System.getProperty("sdk.server", "http://localhost:18080") + path;
	}
}
