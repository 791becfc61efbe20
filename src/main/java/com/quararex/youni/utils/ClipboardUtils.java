package com.quararex.youni.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Copying a number or text to the clipboard, and dialing a number.
 */
public final class ClipboardUtils {
	private ClipboardUtils() {
	}

	public static void copyText(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}

	public static void copyToClipboard(Context context, String text) {
		copyText(context, text);
	}

	/** Opens the dialer with number. */
	public static void dial(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		context.startActivity(intent);
	}
}
