package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The avatar table of the YouniStructs provider.
 */
public final class AvatarContract {
	private AvatarContract() {
	}

	public static final class Avatar implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/avatar");

		private Avatar() {
		}
	}
}
