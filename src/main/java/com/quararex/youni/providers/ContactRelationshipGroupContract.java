package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contactrelationshipgroup table of the YouniStructs provider.
 */
public final class ContactRelationshipGroupContract {
	private ContactRelationshipGroupContract() {
	}

	public static final class ContactRelationshipGroup implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/contactrelationshipgroup");

		private ContactRelationshipGroup() {
		}
	}
}
