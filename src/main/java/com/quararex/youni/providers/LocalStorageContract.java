package com.quararex.youni.providers;

import android.net.Uri;

/**
 * The message table of LocalStorageProvider.
 */
public final class LocalStorageContract {
	public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.DataStructs/message");
}
