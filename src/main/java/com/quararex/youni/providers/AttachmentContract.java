package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The attachment table of the YouniStructs provider.
 */
public final class AttachmentContract {
	private AttachmentContract() {
	}

	public static final class Attachment implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/attachment");

		private Attachment() {
		}
	}
}
