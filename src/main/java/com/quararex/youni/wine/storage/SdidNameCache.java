/*
 * Holds an in-memory map from sdid to contact display name, filled from the contacts provider by
 * load. load runs only when forced or before the first load, and getNames hides the map while a
 * load is in progress by checking the loaded flag. getName substitutes the cached name, or the
 * current account's nickname for its own sdid, and otherwise returns the caller's fallback.
 */
package com.quararex.youni.wine.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;

import java.util.HashMap;

public final class SdidNameCache {
	private static boolean loaded = false;
	private static HashMap<String, String> names;

	public static HashMap<String, String> getNames() {
		return loaded ? names : null;
	}

	/**
	 * True as soon as a map exists, even while load is still filling it and getNames returns null.
	 */
	public static boolean isLoaded() {
		return names != null;
	}

	public static void load(ContentResolver resolver, boolean force) {
		if ((force) || (names == null)) {
			loaded = false;
			// Reuses the existing map, so a reference returned earlier is emptied and refilled in
			// place.
			if (names != null)
				names.clear();
			else
				names = new HashMap<String, String>();
			Cursor cursor = null;
			String[] projection = new String[2];
			projection[0] = "sdid";
			projection[1] = "display_name";
			String selection = "sdid IS NOT NULL AND sdid!='' AND display_name IS NOT NULL AND display_name!=''";
			try {
				cursor = resolver.query(YouniContracts.ContactsTable.contactsUri, projection, selection, null, null);
				while (cursor.moveToNext()) {
					names.put(cursor.getString(0), cursor.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// Marked as loaded even when the query failed
			loaded = true;
		}
	}

	public static String getName(String sdid, String fallback) {
		HashMap<String, String> names = getNames();
		if ((names != null) && (!TextUtils.isEmpty(sdid)) && (names.containsKey(sdid))) {
			// The own account's nickname is used only when its sdid is present in the contacts
			// map.
			if (sdid.equals(AccountUtils.getNumAccount()))
				fallback = PersonInfoManager.getNickName(true);
			else
				fallback = names.get(sdid);
		}
		return fallback;
	}
}
