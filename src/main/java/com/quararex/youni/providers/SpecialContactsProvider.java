package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The specialcontacts table of the YouniStructs provider.
 */
public final class SpecialContactsProvider {
	private SpecialContactsProvider() {
	}

	public static final class SpecialContacts implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/specialcontacts");

		private SpecialContacts() {
		}
	}
}
