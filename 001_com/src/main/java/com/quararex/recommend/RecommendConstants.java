package com.quararex.recommend;

import android.graphics.Color;

public final class RecommendConstants {
	public static final int TEXT_COLOR_ACTIVE = Color.WHITE;
	public static final int TEXT_COLOR_INACTIVE = Color.GRAY;

	/**
	 * A path or URL of the recommendation servers, put where the system property "sdk.server"
	 * (default http://localhost:18080) says.
	 */
	public static String serverUrl(String pathOrUrl) {
		return System.getProperty("sdk.server", "http://localhost:18080")
				+ pathOrUrl.replaceFirst("^https?://[^/]+", "");
	}
}
