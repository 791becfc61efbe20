/*
 * Keeps a list of recipients matched by name and number, with merge logic that fills in a missing
 * name or number instead of adding a near-duplicate. A recipient whose display name equals its
 * number counts as having no real name. getNumbers and getNames return arrays in list order, so
 * index i of both refers to the same recipient.
 */
package com.quararex.youni.modules.backup;

import com.quararex.youni.modules.newchat.Recipients;

import java.util.ArrayList;
import java.util.Iterator;

public class RecipientList extends ArrayList<Recipients> {
    private static final String TAG = RecipientList.class.getSimpleName();

    /**
     * Scans in order. A number match gives an unnamed entry the new name and id, then stops either
     * way. A name match stops unchanged when name equals number, or replaces the number of an
     * unnamed entry. With no match, a new entry is appended. E.g. with ("555","555") present,
     * addOrUpdate("Ann","555",7) renames it to Ann with id 7 and adds nothing.
     */
    public final void addOrUpdate(final String name, final String number, final long id) {
        Recipients recipient = null;
        final Iterator<Recipients> iterator = this.iterator();

        boolean bContinue;
        do {
            bContinue = false;

            if (!iterator.hasNext()) {
                break;
            }

            recipient = iterator.next();

            // number exists
            if (recipient.getNumber().equals(number)) {
                // set display name
                if (recipient.getDisplayName().equals(recipient.getNumber())
                        && !recipient.getDisplayName().equals(name)) {
                    recipient.setName(name);
                    recipient.setContactId(id);
                }
                return;
            }
            // name exists
            else if (recipient.getDisplayName().equals(name)) {
                // anonymous contact, return
                if (name.equals(number)) {
                    return;
                }
                // set number
                else if (recipient.getDisplayName().equals(recipient.getNumber())) {
                    recipient.setNumber(number);
                    return;
                }
                // otherwise keep looking at the remaining recipients
                bContinue = true;
            } else {
                bContinue = true;
            }
        } while (bContinue);

        // add new recipient
        recipient = new Recipients(name, number);
        recipient.setContactId(id);
        this.add(recipient);
    }

    public final void remove(final String name, final String number) {
        Recipients recipient = null;
        int i = 0;
        for (final Iterator<Recipients> iterator = super.listIterator(); iterator.hasNext();i++) {
            recipient = iterator.next();
            if (recipient.getDisplayName().equals(name) && recipient.getNumber().equals(number)) {
                // super.remove(i) uses the index overload; breaking right after it matters because
                // the iterator would throw on its next call once the list has changed.
                super.remove(i);
                break;
            }
        }
    }

    public final boolean contains(final String name, final String number) {
        Recipients recipient = null;
        for (final Iterator<Recipients> iterator = super.listIterator(); iterator.hasNext();) {
            recipient = iterator.next();

            if (recipient.getDisplayName().equals(name) && recipient.getNumber().equals(number)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null, not an empty array, when the list is empty, and callers such as the adapter
     * check for that.
     */
    public final String[] getNumbers() {
        String[] numbers = null;

        if (this.size() > 0) {
            numbers = new String[this.size()];
            int i = 0;
            for (final Iterator<Recipients> iterator = this.iterator(); iterator.hasNext(); i++) {
                numbers[i] = iterator.next().getNumber();
            }
        }

        return numbers;
    }

    public final String[] getNames() {
        String[] names = null;

        if (this.size() > 0) {
            names = new String[this.size()];
            int i = 0;
            for (final Iterator<Recipients> iterator = this.iterator(); iterator.hasNext(); i++) {
                names[i] = iterator.next().getDisplayName();
            }
        }

        return names;

    }
}
