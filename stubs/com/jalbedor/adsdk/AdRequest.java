/*
 * Stand-in for the ad SDK's com.jalbedor.adsdk.AdRequest, which the app does not carry: the banner
 * request of one ad space, built from the SDK configuration and Util.
 */
package com.jalbedor.adsdk;

import android.content.Context;

/**
 * A banner request of one ad space.
 */
public class AdRequest {
	private final Context context;
	private final String appKey;
	private final String locationID;

	public AdRequest(Context context, String appKey, String locationID) {
		this.context = context;
		this.appKey = appKey;
		this.locationID = locationID;
	}

	/**
	 * The banner URL of the SDK configuration; null when the configuration cannot be had.
	 */
	public String getRequestURL() {
		URLListContent list = URLUtils.getURLList(context, System.currentTimeMillis());
		return list == null ? null : list.burl;
	}

	public String getUserAgent() {
		return Util.getDefaultUserAgentString(context);
	}

	public String getAppKey() {
		return appKey;
	}

	public String getLocationID() {
		return locationID;
	}

	public String getRequestBody() {
		return Util.getRequestBody(context, 0, 0, appKey, locationID);
	}

	public boolean isVideoRequest() {
		return false;
	}
}
