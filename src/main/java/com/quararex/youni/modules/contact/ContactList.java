/*
 * A list of ContactEntry objects built from recipient text, giving a de-duplicated number string
 * and equality that ignores order.
 */
package com.quararex.youni.modules.contact;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class ContactList extends ArrayList<ContactEntry> {
	private static final long serialVersionUID = 1L;
	
	public static ContactList parse(String recipients) {
        ContactList list = new ContactList();
        // Splits on single spaces, so runs of spaces give empty pieces that are skipped, e.g. "a
        // b" yields two entries; a null string throws.
        for (String recipient : recipients.split(" ")) {
            if (!TextUtils.isEmpty(recipient)) {
                list.add(new ContactEntry(recipient));
            }
        }
        return list;
	}
	
	public static ContactList fromEntries(String entries) {
		ContactList list = new ContactList();
		for (RecipientUtils.Recipient entry : RecipientUtils.parseRecipients(entries)) {
			// Recipients that are null or have no number are dropped.
			if (entry != null && !TextUtils.isEmpty(entry.number))
				list.add(new ContactEntry(entry.number));
		}
		return list;
	}
	
	/**
     * Returns the recipient numbers, separated by ';' and sorted in the order 
     * that they were added.
     */
	public final String getNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (ContactEntry entry : this) {
            String number = entry.getNumber();
            // Remove duplicates
            if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                numbers.add(number);
            }
        }
        // The first occurrence keeps its place, e.g. numbers 1, 2, 1 give "1;2"; each contains
        // check is a linear scan.
        return TextUtils.join(";", numbers.toArray(new String[numbers.size()]));
    }
	
	@Override
	public final boolean equals(Object object) {
        try {
            ContactList list = (ContactList) object;
            // Requires equal sizes and every entry here to be contained in the other list;
            // ContactEntry keeps Object's identity equals, so distinct entries with the same
            // number do not match.
            if (list != null && size() == list.size()) {
                for (ContactEntry entry : this) {
                    if (!list.contains(entry)) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (ClassCastException e) {
            // Anything that is not a ContactList is unequal; null passes the cast and is
            // unequal too.
            return false;
        }
    }
}
