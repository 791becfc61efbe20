package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The message archive: the archived messages (sms: sms_id, thread_id, address, sid, subject,
 * body, date, read, type, status, servicecenter, protocol, device_id, e_d1..e_d3) and the
 * devices they were archived from (device).
 */
public final class ArchiveDataStructs {
	public static final String AUTHORITY = "com.quararex.youni.providers.ArchiveStructs";

	private ArchiveDataStructs() {
	}

	public static final class Sms implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sms");

		private Sms() {
		}
	}

	public static final class Device implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/device");

		private Device() {
		}
	}
}
