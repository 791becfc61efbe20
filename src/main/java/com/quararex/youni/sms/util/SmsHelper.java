package com.quararex.youni.sms.util;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Telephony;

import com.quararex.youni.AppContext;

/**
 * Where a message lies: the app's own messages (yms) have negative ids (Threads.allocateId),
 * the phone's SMS and MMS positive ones. With access to the phone's SMS the app reads both
 * sources (mode 2), else only its own (mode 1).
 */
public final class SmsHelper {
	private static final Uri SMS_URI = Uri.parse("content://sms/");
	private static final Uri MMS_URI = Uri.parse("content://mms/");
	/** Threads.YmsColumns.CONTENT_URI */
	private static final Uri YMS_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/yms/");

	private SmsHelper() {
	}

	/** The table that holds the message (or thread) id. */
	public static Uri getSmsBaseUri(long id) {
		return id < 0 ? YMS_URI : SMS_URI;
	}

	public static Uri getSmsUri(long id) {
		return ContentUris.withAppendedId(getSmsBaseUri(id), id);
	}

	public static Uri getUri(long id) {
		return getSmsUri(id);
	}

	public static Uri getMmsUri(long id) {
		return ContentUris.withAppendedId(id < 0 ? YMS_URI : MMS_URI, id);
	}

	/** True when the app may read the phone's SMS. */
	public static boolean isSmsEnabled() {
		AppContext context = AppContext.getInstance();
		return context != null && context.checkCallingOrSelfPermission(
				Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
	}

	/** How many message sources to read: 2 with the phone's SMS, else 1. */
	public static int getSmsMode() {
		return isSmsEnabled() ? 2 : 1;
	}

	public static int getMmsMode() {
		return getSmsMode();
	}

	public static boolean isDefaultSmsApp() {
		AppContext context = AppContext.getInstance();
		return context != null && context.getPackageName().equals(
				Telephony.Sms.getDefaultSmsPackage(context));
	}

	/** The service robot's addresses. */
	public static boolean isRobotAddress(String address) {
		return address != null && address.startsWith("krobot");
	}

	public static final class Messages {
		private Messages() {
		}

		public static Uri getSmsUri(long id) {
			return SmsHelper.getSmsUri(id);
		}
	}
}
