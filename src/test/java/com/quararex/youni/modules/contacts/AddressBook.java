package com.quararex.youni.modules.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's address book (the contacts provider), which Robolectric lacks:
 * content://com.android.contacts/raw_contacts and /data. A data row belongs to its raw contact;
 * read through /data, each row also tells its contact_id (the raw contact's), display_name (its
 * raw contact's name row), times_contacted and photo_id (none: the book keeps no photos). Other
 * paths answer nothing, as without a provider.
 * Call install() in a test.
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase db;

    public static AddressBook install() {
        return Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY).get();
    }

    /** Adds a contact with a name and a mobile number; returns its raw contact id. */
    public long add(String name, String number) {
        ContentValues raw = new ContentValues();
        raw.putNull("account_name");
        long id = db.insert("raw_contacts", null, raw);
        for (String[] row : new String[][] { { "vnd.android.cursor.item/name", name, null },
                { "vnd.android.cursor.item/phone_v2", number, "2" } }) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", id);
            values.put("mimetype", row[0]);
            values.put("data1", row[1]);
            values.put("data2", row[2]);
            db.insert("data", null, values);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                + " account_name TEXT, deleted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL(data.append(')').toString());
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, 0 AS times_contacted, NULL AS photo_id,"
                + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
                + " AND n.mimetype = 'vnd.android.cursor.item/name' LIMIT 1) AS display_name FROM data d");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return "data".equals(path) || "raw_contacts".equals(path) ? path : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        return db.query("data".equals(table) ? "view_data" : table, projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        return table == null ? null : ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : db.update(table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
