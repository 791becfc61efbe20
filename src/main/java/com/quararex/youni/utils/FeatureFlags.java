package com.quararex.youni.utils;

import android.database.Cursor;
import android.net.Uri;

import com.quararex.youni.AppContext;

import java.util.HashMap;

/**
 * Which optional columns the phone's SMS store has (for example "seen"), asked of the store once
 * per name.
 */
public final class FeatureFlags {
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final HashMap<String, Boolean> flags = new HashMap<String, Boolean>();

	private FeatureFlags() {
	}

	public static synchronized boolean isSupported(String column) {
		Boolean flag = flags.get(column);
		if (flag == null) {
			flag = Boolean.FALSE;
			Cursor cursor = null;
			try {
				cursor = AppContext.getInstance().getContentResolver().query(SMS_URI,
						new String[] { column }, "0=1", null, null);
				flag = Boolean.valueOf(cursor != null);
			} catch (Exception e) {
				// no such column
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			flags.put(column, flag);
		}
		return flag.booleanValue();
	}

	public static boolean isEnabled(String column) {
		return isSupported(column);
	}
}
