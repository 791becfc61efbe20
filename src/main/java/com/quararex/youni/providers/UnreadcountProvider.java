package com.quararex.youni.providers;

import android.net.Uri;

/**
 * The unread message count that the web's message commands change; observers of this URI are
 * told when messages were read or deleted from the web.
 */
public final class UnreadcountProvider {
	public static final Uri UNREAD_MESSAGES_URI = Uri.parse("content://com.quararex.youni.providers.Unreadcount/unread_messages");

	private UnreadcountProvider() {
	}
}
