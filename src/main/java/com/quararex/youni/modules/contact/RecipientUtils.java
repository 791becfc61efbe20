package com.quararex.youni.modules.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the recipient ids of a thread ("3 15 22", as the threads table stores them) to phone
 * numbers, through the canonical addresses of the SMS/MMS provider. The addresses are read once
 * by init and again for an id that is not known yet.
 */
public final class RecipientUtils {

	/** One recipient of a thread: its canonical address id and number. */
	public static class Recipient {
		public final long id;
		public final String number;

		public Recipient(long id, String number) {
			this.id = id;
			this.number = number;
		}
	}

	private static final Uri ALL_ADDRESSES = Uri.parse("content://mms-sms/canonical-addresses");
	private static final Uri ONE_ADDRESS = Uri.parse("content://mms-sms/canonical-address");

	private static final HashMap<Long, String> numbers = new HashMap<Long, String>();
	private static Context context;

	private RecipientUtils() {
	}

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		Cursor c = query(ALL_ADDRESSES);
		if (c != null) {
			try {
				synchronized (numbers) {
					while (c.moveToNext()) {
						numbers.put(c.getLong(0), c.getString(1));
					}
				}
			} finally {
				c.close();
			}
		}
	}

	private static Cursor query(Uri uri) {
		if (context == null) {
			return null;
		}
		try {
			return context.getContentResolver().query(uri, new String[] { "_id", "address" }, null, null, null);
		} catch (RuntimeException e) {
			// no provider
			return null;
		}
	}

	private static String numberOf(long id) {
		synchronized (numbers) {
			String number = numbers.get(id);
			if (number != null) {
				return number;
			}
		}
		Cursor c = query(Uri.withAppendedPath(ONE_ADDRESS, String.valueOf(id)));
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					String number = c.getString(c.getColumnCount() > 1 ? 1 : 0);
					synchronized (numbers) {
						numbers.put(id, number);
					}
					return number;
				}
			} finally {
				c.close();
			}
		}
		return null;
	}

	/**
	 * The recipients of space separated ids; ids that are not numbers or have no address are
	 * left out.
	 */
	public static List<Recipient> parseRecipients(String recipientIds) {
		List<Recipient> list = new ArrayList<Recipient>();
		if (TextUtils.isEmpty(recipientIds)) {
			return list;
		}
		for (String token : recipientIds.trim().split("\\s+")) {
			long id;
			try {
				id = Long.parseLong(token);
			} catch (NumberFormatException e) {
				continue;
			}
			String number = numberOf(id);
			if (number != null) {
				list.add(new Recipient(id, number));
			}
		}
		return list;
	}

	/** The numbers of space separated recipient ids, in their order. */
	public static String[] getAddresses(String recipientIds) {
		List<Recipient> recipients = parseRecipients(recipientIds);
		String[] result = new String[recipients.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = recipients.get(i).number;
		}
		return result;
	}
}
