package com.quararex.youni.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quararex.youni.providers.BlacklistContract;

import java.util.HashSet;
import java.util.Set;

/**
 * Blocking of strangers' messages: a number blocked by the landline rule is marked here, and a
 * marked number that writes again goes on the black list (the blacklist table). The weekly sync
 * drops the marks of numbers that have since become contacts.
 */
public final class CallBlockHelper {
	private static final String PREFS_NAME = "call_block";
	private static final String KEY_MARKED = "marked_numbers";

	private final Context context;

	public CallBlockHelper(Context context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Set<String> marked() {
		return new HashSet<String>(preferences().getStringSet(KEY_MARKED, new HashSet<String>()));
	}

	private static String key(String number) {
		return number == null ? "" : PhoneNumberUtils.stripSeparators(number);
	}

	/** True when the number was marked before. */
	public boolean isBlocked(String number) {
		return !TextUtils.isEmpty(key(number)) && marked().contains(key(number));
	}

	public void markBlocked(String number) {
		if (TextUtils.isEmpty(key(number))) {
			return;
		}
		Set<String> numbers = marked();
		numbers.add(key(number));
		preferences().edit().putStringSet(KEY_MARKED, numbers).commit();
	}

	/** Puts the number on the black list unless it is there already. */
	public void addToBlacklist(String number) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		Cursor cursor = context.getContentResolver().query(BlacklistContract.Blacklist.CONTENT_URI,
				new String[] { "blacker_phone" }, "PHONE_NUMBERS_EQUAL(blacker_phone,?)",
				new String[] { number }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				return;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put("blacker_name", number);
		values.put("blacker_phone", number);
		context.getContentResolver().insert(BlacklistContract.Blacklist.CONTENT_URI, values);
	}

	/** Drops the marks of numbers that are now in the phone's contacts. */
	public void syncBlackList() {
		Set<String> numbers = marked();
		Set<String> kept = new HashSet<String>();
		for (String number : numbers) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
				if (cursor == null || cursor.getCount() == 0) {
					kept.add(number);
				}
			} catch (Exception e) {
				kept.add(number);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (kept.size() != numbers.size()) {
			preferences().edit().putStringSet(KEY_MARKED, kept).commit();
		}
	}
}
