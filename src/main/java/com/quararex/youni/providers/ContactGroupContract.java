package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contactgroup table of the YouniStructs provider.
 */
public final class ContactGroupContract {
	private ContactGroupContract() {
	}

	public static final class ContactGroup implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/contactgroup");

		private ContactGroup() {
		}
	}
}
