package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contactextra table of the YouniStructs provider.
 */
public final class ContactExtraContract {
	private ContactExtraContract() {
	}

	public static final class ContactExtra implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/contactextra");

		private ContactExtra() {
		}
	}
}
