/*
 * Seeds the favorites order from contact data. It gathers up to two numbers of contacts whose
 * display names are in a resource-provided list, then tops the list up to five with numbers from
 * recent conversations that belong to saved contacts. saveFavoriteOrder writes that order into the
 * times_contacted column, weighting earlier numbers higher, and broadcasts a favorites update.
 * startSyncIfNeeded runs the gathering on a background thread once contacts are synced and the
 * recent-contacts preference is still "0".
 */
package com.quararex.youni.modules.favcontact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.contact3.MessageCounters;
import com.quararex.youni.providers.YouniContracts.ContactsTable;

import java.util.ArrayList;

public class RecentContactsSync {

	private static final String TAG = RecentContactsSync.class.getSimpleName();

	/**
	 * Returns without work unless "contacts_synced" parses as true; the minimum-priority thread
	 * keeps the provider queries off the caller's thread.
	 */
	public static void startSyncIfNeeded(final Context context) {
		boolean contactSynced = Boolean.parseBoolean(AppContext.getPreference("contacts_synced", "false"));
		if (!contactSynced) {
			return;
		}
		String recentContactsSync = AppContext.getPreference("pref_recent_contacts_initialized", "0");
		if ("0".equals(recentContactsSync)) {
			Thread t = new Thread() {
				@Override
				public final void run() {
					RecentContactsSync.syncRecentContacts(context);
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	public static void syncRecentContacts(Context context) {

		String[] favoriteList = null;
		String[] upFavoritelist;

		// The resource text is spliced directly into the selection after IN, so it must be a
		// complete SQL value list.
		String contacts = context.getResources().getString(R.string.fav_contacts_key_words);
		ArrayList<String> contactsList = new ArrayList<String>();

		Cursor cursor = null;
		// A null cursor or any query failure lands in the catch, leaving the list with whatever
		// numbers were collected so far.
		try {

			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(ContactsTable.contactsUri, new String[] { "phone_number" },
					"display_name IN " + contacts + " AND contact_id>0", null, "contact_id ASC");
			cursor.getCount();
			cursor.moveToPosition(-1);

			while (cursor.moveToNext()) {
				String userphoneNumber = cursor.getString(0);

				// Numbers are deduplicated with PhoneNumberUtils.compare, so different written
				// forms of one number count once.
				if (!containsNumber(contactsList, userphoneNumber)) {
					contactsList.add(userphoneNumber);
				}
				if (contactsList.size() >= 2) {
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		MessageSender ms = MessageSender.getInstance();
		Cursor contactCursor = null;
		// Skips conversations with no label or a zero primary count, labels shorter than 11
		// characters, and the three fixed labels listed.
		for (MessageCounters mc : ms.getRecentConversations(10)) {
			String number = mc.getLabel();
			if (!TextUtils.isEmpty(number) && mc.getPrimaryCount() != 0) {
				if (!TextUtils.isEmpty(number) && number.length() >= 11 && !number.equals("krobot_001")
						&& !number.equals("frobot") && !number.equals("grobot")) {
					try {
						// A number is kept only if the first matching contact row has a contact id
						// above zero, while a null cursor lets the number through unchecked. The
						// continue statements still run the finally block, so the cursor is always
						// closed.
						contactCursor = context.getContentResolver().query(ContactsTable.contactsUri,
								new String[] { "contact_id" },
								"PHONE_NUMBERS_EQUAL(phone_number,?)",
								new String[] { number }, null);
						// Only the first matching row decides whether the number belongs to a contact
						if (contactCursor != null) {
							contactCursor.moveToPosition(-1);
							if (!contactCursor.moveToNext()) {
								continue;
							}
							int contactID = contactCursor.getInt(0);
							if (contactID <= 0) {
								continue;
							}
						}
					} finally {
						if (contactCursor != null) {
							contactCursor.close();
						}
					}
					if (!containsNumber(contactsList, number)) {
						contactsList.add(number);
					}
					// The five-number cap includes the names found earlier, so only three slots
					// come from conversations when two names matched.
					if (contactsList.size() >= 5) {
						break;
					}
				}
			}
		}

		favoriteList = new String[contactsList.size()];
		upFavoritelist = contactsList.toArray(favoriteList);
		saveFavoriteOrder(context, upFavoritelist);
	}

	private static boolean containsNumber(ArrayList<String> contactsList, String userphoneNumber) {
		for (String number : contactsList) {
			boolean equals = PhoneNumberUtils.compare(number, userphoneNumber);
			if (equals) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null array returns before anything is written or broadcast, while an empty array still
	 * clears every count.
	 */
	public static void saveFavoriteOrder(Context context, String[] numbers) {
		if (numbers == null) {
			return;
		}

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();

		int totalRows = 0;
		// Every non-zero count is reset first, so numbers that are no longer favorites lose their
		// ranking.
		values.put("times_contacted", 0);
		try {
			cr.update(ContactsTable.contactsUri, values, "times_contacted!='0'", null);
		} catch (SQLiteDiskIOException sqlEx) {
			sqlEx.printStackTrace();
		}

		try {
			// Earlier numbers get a higher contact count so they sort first
			for (int i = 0; i < numbers.length; i++) {
				String phoneNumber = numbers[i];
				// Example: with three numbers, the first gets 3, the second 2 and the third 1.
				// Only rows still at null or zero are updated, so a row matching two numbers keeps
				// the value from the earlier one.
				int value = numbers.length - i;
				values = new ContentValues();
				values.put("times_contacted", value);
				int rows = cr.update(ContactsTable.contactsUri, values,
						"(times_contacted is NULL OR times_contacted='0') AND (PHONE_NUMBERS_EQUAL(phone_number,?))",
						new String[] { phoneNumber });
				totalRows += rows;
			}
		} catch (SQLiteDiskIOException sqlEx) {
			sqlEx.printStackTrace();
		}

		if (totalRows >= 0) {
			Intent intent = new Intent("com.quararex.youni.FAVORITE_UPDATED");
			context.sendBroadcast(intent);
		}
	}
}
