package com.quararex.recommend;

import android.graphics.Color;

public final class RecommendConstants {
	public static final int TEXT_COLOR_ACTIVE = Color.WHITE;
	public static final int TEXT_COLOR_INACTIVE = Color.GRAY;

	/**
	 * A path or URL of the recommendation servers, put where the system property "youni.server"
	 * says when it is set.
	 */
	public static String serverUrl(String pathOrUrl) {
		String server = System.getProperty("youni.server");
		if (server == null) {
			return pathOrUrl.startsWith("/") ? "http://recommend.example" + pathOrUrl : pathOrUrl;
		}
		return server + pathOrUrl.replaceFirst("^https?://[^/]+", "");
	}
}
