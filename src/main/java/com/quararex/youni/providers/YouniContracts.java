/*
 * Groups content URIs for several of the provider's tables and adds helpers that read and write
 * the preferences table directly through a SQLiteDatabase. Preferences are name/value rows.
 * getPreference returns the first value found for a name, setPreference updates matching rows or
 * else inserts one, and removePreference deletes every row with that name.
 */
package com.quararex.youni.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract classes for the tables of the YouniStructs content provider.
 */
public final class YouniContracts {

    /**
     * Table that holds secretary messages.
     */
    public static final class SecretaryTable implements BaseColumns {

        public static final Uri uri = Uri
                .parse("content://com.quararex.youni.providers.YouniStructs/secretary");

        /**
         * Secretary rows are read with these five columns in this order.
         */
        public static final String[] projection = { 
            _ID, "read", "status", "body", "type" 
        };
    }

    /**
     * Table that holds comments.
     */
    public static final class CommentsTable implements BaseColumns {

        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/comments");
    }

    /**
     * Table that holds contacts.
     */
    public static final class ContactsTable implements BaseColumns {

        public static final Uri contactsUri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/contacts");

        /**
         * Equals contactsUri with a "favorites" path segment appended.
         */
        public static final Uri favoritesUri = Uri.withAppendedPath(contactsUri, "favorites");
    }

    /**
     * Table that holds ziyanziyu entries.
     */
    public static final class ZiyanziyuTable implements BaseColumns {

        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/ziyanziyu");
    }

    /**
     * Table that holds preferences.
     */
    public static final class PreferencesTable implements BaseColumns {

        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/preferences");
        
        /**
         * Gets values of preferences.
         */
    	public static String getPreference(final SQLiteDatabase db, final String name) {
    		String value = null;
    		final Cursor cursor = db.query("preferences", new String[] { "value" },
    				"name = ?", new String[] { name }, null, null, null);
    		try {
    			if (cursor != null) {
    				// Only the first matching row is read, so with duplicate names the result
    				// depends on row order. A missing name gives null.
    				if (cursor.moveToFirst()) {
    					value = cursor.getString(0);
    				}
    			}
    		} finally {
    			if (cursor != null) {
    				cursor.close();
    			}
    		}
    		return value;
    	}
    	
        /**
         * Sets values of preferences.
         *
         * @param db
         *            {@link SQLiteDatabase}
         */
        public static void setPreference(final SQLiteDatabase db, final String name,
                String value) {
            final ContentValues values = new ContentValues();

            values.put("name", name);
            values.put("value", value);

            // A row whose stored value is NULL also reads as null here, so it goes to the insert
            // below rather than being updated.
            if (getPreference(db, name) != null) {
                final int n = db.update("preferences", values, "name = ?",
                        new String[] { name });

                // When the update touched no rows, control falls through to the insert.
                if (n > 0) {
                    return;
                }
            }

            // values always holds name, so the name null column hack never comes into play.
            db.insert("preferences", "name", values);
        }
        
        /**
         * Removes a preference.
         *
         * @param db
         *            {@link SQLiteDatabase}
         */
        public static boolean removePreference(final SQLiteDatabase db, final String name) {
            // Deletes every row with this name and reports true when at least one row was removed.
            final int n = db.delete("preferences", "name = ?", new String[] { name });
            return n > 0;
        }
    }
}
