/*
 * Stand-in for the ad SDK's com.jalbedor.adsdk.data.ClickType, which the app does not carry.
 */
package com.jalbedor.adsdk.data;

/**
 * Where a tapped ad opens: the system browser, or the SDK's in-app web view.
 */
public enum ClickType {
	BROWSER, INAPP
}
