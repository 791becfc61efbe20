package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The blacklist table of BlackListProvider.
 */
public final class BlacklistContract {
	private BlacklistContract() {
	}

	public static final class Blacklist implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.BlackList/blacklist");

		private Blacklist() {
		}
	}
}
