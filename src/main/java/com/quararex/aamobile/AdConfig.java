package com.quararex.aamobile;

/**
 * Settings of the ad SDK. country, when set, replaces the country the banner detects.
 */
public final class AdConfig {
	public static String country = null;

	/**
	 * A path of the ad server; the system property "youni.server", when set, says where it is.
	 */
	public static String serverUrl(String path) {
		return System.getProperty("youni.server", "http://aamobile.example") + path;
	}
}
