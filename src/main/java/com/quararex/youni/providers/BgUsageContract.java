package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The bg_usage table of the YouniStructs provider.
 */
public final class BgUsageContract {
	private BgUsageContract() {
	}

	public static final class BgUsage implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/bg_usage");

		private BgUsage() {
		}
	}
}
