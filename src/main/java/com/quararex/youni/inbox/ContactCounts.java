/*
 * Counts contact rows through the content resolver by querying and returning the row count; each
 * method opens, reads and closes its own cursor, and yields zero when the query returns a null
 * cursor.
 */
package com.quararex.youni.inbox;

import android.content.Context;
import android.database.Cursor;

import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.providers.YouniContracts;

public final class ContactCounts {
    
    public static int countGroupedContacts(Context context) {
        // The ") GROUP BY (sid" fragment closes the selection early and appends a grouping, so
        // getCount gives one row per sid among rows with contact_type 1 and expand_data1 above 0.
        Cursor cursor = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
                ContactsActivity.ContactColumns.PROJECTION,
                "contact_id >= -1 AND contact_type=1 AND expand_data1>0) GROUP BY (sid", null, null);
        int count = 0;
        try {
            if (cursor != null) {

                count = cursor.getCount();
            }
        } finally {
            // Closing in finally releases the cursor even if getCount throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }


    /**
     * Counts every contact_type 1 row with no grouping or expand_data1 filter, so it can exceed
     * the grouped count.
     */
    public static int countContacts(Context context) {
        Cursor cursor = context.getContentResolver().query(
                YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.PROJECTION,
                "contact_type=1",
                null, null);
        int count = 0;
        try {
            if (cursor != null) {

                count = cursor.getCount();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }
}
