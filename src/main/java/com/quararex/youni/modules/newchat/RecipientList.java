/*
 * A list of Recipients kept unique by number. All three add methods go through upsertRecipient,
 * which either finds an entry with the same number or appends a new one, and reports which
 * happened as a small int code. Removal and lookup build a temporary Recipients from name and
 * number and leave matching to its equals. The array getters read the entries in list order, and
 * they differ in how they handle an empty list.
 */
package com.quararex.youni.modules.newchat;

import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class RecipientList extends ArrayList<Recipients> {
	private static final long serialVersionUID = 1;

	public final int addRecipient(String displayname, String number,
			long contactId) {
		return upsertRecipient(displayname, number, contactId, null);
	}

	public final int addRecipientWithRect(String displayname, String number,
			long contactId, Rect rect) {
		return upsertRecipient(displayname, number, contactId, rect);
	}

	public final int addRecipientWithLabel(String displayname, String label,
			String number, long contactId) {
		// The label is not kept: callers of getDisplayNames take its entries as the numbers.
		return upsertRecipient(displayname, number, contactId, null);
	}

	/**
	 * Returns 0 when a new entry is appended, 1 when the number is already present and nothing
	 * changes, and 2 when an existing entry is renamed. For example, with an entry whose name and
	 * number are both "555", calling upsertRecipient("Ann", "555", 7, null) sets the name and
	 * contact id and returns 2. Repeating the same call returns 1, because the name no longer
	 * equals the number. The rect is applied only to new entries.
	 */
	public final int upsertRecipient(String displayname, String number,
			long contactId, Rect rect) {
		Iterator<Recipients> iterator = iterator();
		while (iterator.hasNext()) {
			Recipients recipients = iterator.next();
			if (recipients.getNumber().equals(number)) {
				// Only an entry whose name is just its number is renamed, so an entry that already
				// has a real name is never overwritten.
				if (recipients.getDisplayName().equals(recipients.getNumber())
						&& !recipients.getDisplayName().equals(displayname)) {
					recipients.setName(displayname);
					recipients.setContactId(contactId);

					return 2;
				}

				return 1;
			}
		}

		Recipients recipients = new Recipients(displayname, number);
		recipients.setContactId(contactId);
		recipients.setBounds(rect);

		if (add(recipients))
			return 0;

		return -1;
	}

	/**
	 * Removes the first element equal to a new Recipients built from the two strings, so a match
	 * depends on Recipients.equals. Returns 0 if an element was removed and -1 if none matched.
	 */
	public final int removeRecipient(String displayname, String number) {
		if (remove(new Recipients(displayname, number)))
			return 0;

		return -1;
	}

	public final boolean containsRecipient(String displayname, String number) {
		return super.contains(new Recipients(displayname, number));
	}

	/**
	 * Uses each entry's label when it is non-empty and its number otherwise. An empty list gives
	 * an empty array, not null.
	 */
	public final String[] getDisplayNames() {
		int i = 0;
		String as[] = new String[size()];
		Iterator<Recipients> iterator = iterator();
		while (iterator.hasNext()) {
			Recipients recipients = iterator.next();
			if (TextUtils.isEmpty(recipients.getLabel()))
				as[i++] = recipients.getNumber();
			else
				as[i++] = recipients.getLabel();
		}

		return as;
	}

	/**
	 * Unlike getDisplayNames, this returns null rather than an empty array when the list is empty,
	 * so callers must check for null.
	 */
	public final String[] getNumbers() {
		if (size() > 0) {
			int i = 0;
			String as[] = new String[size()];
			Iterator<Recipients> iterator = iterator();
			while (iterator.hasNext()) {
				Recipients recipients = iterator.next();
				as[i++] = recipients.getNumber();
			}
			return as;
		}

		return null;
	}

	/** The recipients' names, or their numbers where they have none. */
	public final String[] getNames() {
		String as[] = new String[size()];
		for (int i = 0; i < as.length; i++) {
			as[i] = get(i).getDisplayName();
		}
		return as;
	}
}
