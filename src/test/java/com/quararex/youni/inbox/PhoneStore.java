package com.quararex.youni.inbox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's SMS/MMS store (the telephony provider), which Robolectric lacks:
 * content://sms (by box: inbox, sent, draft, outbox, failed), content://mms (with each message's
 * part and addr rows),
 * content://mms-sms/conversations (?simple=true: the threads; /ID: the thread's SMS and MMS rows),
 * content://mms-sms/threadID,
 * content://mms-sms/canonical-addresses. As on a phone, a message finds or makes its thread
 * from its address, and the thread keeps its date, snippet, count and read state; a thread
 * whose last message goes is deleted. The message table also holds the columns the app adds
 * to it (protocol names, service_center, e_d1..e_d5...). Call install() in a test.
 */
public class PhoneStore extends ContentProvider {
    private static final String[] BOXES = { "", "inbox", "sent", "draft", "outbox", "failed", "queued" };
    private SQLiteDatabase db;

    public static PhoneStore install() {
        PhoneStore store = Robolectric.buildContentProvider(PhoneStore.class).create("sms").get();
        ShadowContentResolver.registerProviderInternal("mms", store);
        ShadowContentResolver.registerProviderInternal("mms-sms", store);
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol TEXT, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " sid TEXT, device_id INTEGER, sim_id INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1,"
                + " e_d1 TEXT, e_d2 TEXT, e_d3 TEXT, e_d4 TEXT, e_d5 TEXT)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " sim_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        return true;
    }

    /** The table and the row or box a uri names. */
    private static final class Target {
        String table;
        String where;
        /** The value of the where's ?. */
        String[] whereArgs;
        int box;
        /** A part or an address belongs to the message its uri names. */
        String parentColumn;
        long parent;

        void where(String column, long value) {
            where = column + "=?";
            whereArgs = new String[] { String.valueOf(value) };
        }
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        List<String> path = uri.getPathSegments();
        if ("mms".equals(uri.getAuthority())) {
            // mms/ID, mms/ID/part, mms/ID/addr, mms/part/ID
            t.table = "pdu";
            if (path.size() == 2 && "part".equals(path.get(0))) {
                t.table = "part";
                t.where("_id", Long.parseLong(path.get(1)));
            } else if (path.size() == 2 && ("part".equals(path.get(1)) || "addr".equals(path.get(1)))) {
                t.table = path.get(1);
                t.parentColumn = "part".equals(t.table) ? "mid" : "msg_id";
                t.parent = Long.parseLong(path.get(0));
                t.where(t.parentColumn, t.parent);
            } else if (path.size() == 1 && TextUtils.isDigitsOnly(path.get(0))) {
                t.where("_id", Long.parseLong(path.get(0)));
            }
            return t;
        } else if ("mms-sms".equals(uri.getAuthority())) {
            String first = path.isEmpty() ? "" : path.get(0);
            if (first.startsWith("canonical-address")) {
                t.table = "canonical_addresses";
            } else if (first.equals("conversations") && path.size() > 1 && "obsolete".equals(path.get(1))) {
                // threads left without messages: this store drops a thread with its last message
                t.table = "threads";
                t.where = "0";
                return t;
            } else if (first.equals("conversations") && path.size() > 1) {
                t.table = "sms";
                t.where("thread_id", Long.parseLong(path.get(1)));
            } else {
                t.table = "threads";
            }
            if (path.size() > 1 && !first.equals("conversations")) {
                t.where("_id", Long.parseLong(path.get(1)));
            }
            return t;
        } else {
            t.table = "sms";
            if (!path.isEmpty() && "conversations".equals(path.get(0))) {
                t.table = "threads";
                if (path.size() > 1) {
                    t.table = "sms";
                    t.where("thread_id", Long.parseLong(path.get(1)));
                }
                return t;
            }
        }
        for (String segment : path) {
            int box = Arrays.asList(BOXES).indexOf(segment);
            if (box > 0) {
                t.box = box;
                t.where("type", box);
            } else if (TextUtils.isDigitsOnly(segment)) {
                t.where("_id", Long.parseLong(segment));
            }
        }
        return t;
    }

    /** As the phone's provider builds its WHERE, each part in its own parentheses. */
    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? b : "(" + b + ")";
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    /** The arguments of and(t.where, selection): the where's value, then the caller's. */
    private static String[] args(Target t, String[] selectionArgs) {
        if (t.whereArgs == null || selectionArgs == null) {
            return t.whereArgs == null ? selectionArgs : t.whereArgs;
        }
        String[] all = Arrays.copyOf(t.whereArgs, t.whereArgs.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, t.whereArgs.length, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            List<String> recipients = uri.getQueryParameters("recipient");
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { threadFor(recipients.toArray(new String[0])) });
            return cursor;
        }
        Target t = target(uri);
        String table = t.table;
        if ("mms-sms".equals(uri.getAuthority()) && "sms".equals(table)) {
            // a conversation's messages: its SMS and MMS rows, told apart by transport_type
            table = "(SELECT *, 'sms' AS transport_type, NULL AS sub, NULL AS sub_cs, NULL AS m_type, NULL AS msg_box,"
                    + " NULL AS d_rpt, NULL AS rr, error_code AS err_type FROM sms UNION ALL SELECT _id, thread_id, NULL,"
                    + " NULL, date, date_sent, NULL, read, NULL, NULL, NULL, NULL, NULL, NULL, locked, NULL, seen, NULL,"
                    + " NULL, sim_id, NULL, NULL, NULL, NULL, NULL, NULL, 'mms', sub, sub_cs, m_type, msg_box, d_rpt, rr,"
                    + " NULL FROM pdu)";
        }
        return db.query(table, projection, and(t.where, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        if (t.parentColumn != null) {
            row.put(t.parentColumn, t.parent);
        }
        if ("sms".equals(t.table)) {
            if (t.box > 0 && !row.containsKey("type")) {
                row.put("type", t.box);
            }
            if (!row.containsKey("date")) {
                row.put("date", System.currentTimeMillis());
            }
            Long thread = row.getAsLong("thread_id");
            if (thread == null || thread <= 0) {
                row.put("thread_id", threadFor(new String[] { row.getAsString("address") }));
            }
        }
        long id = db.insert(t.table, null, row);
        if ("sms".equals(t.table)) {
            refreshThread(row.getAsLong("thread_id"));
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        List<Long> threads = threadsOf(t, selection, selectionArgs);
        int count = db.update(t.table, values, and(t.where, selection), args(t, selectionArgs));
        for (Long thread : threads) {
            refreshThread(thread);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        List<Long> threads = threadsOf(t, selection, selectionArgs);
        int count;
        if ("threads".equals(t.table)) {
            count = db.delete("sms", t.where == null ? selection : and(t.where.replace("_id", "thread_id"), selection),
                    args(t, selectionArgs));
        } else {
            count = db.delete(t.table, and(t.where, selection), args(t, selectionArgs));
        }
        for (Long thread : threads) {
            refreshThread(thread);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }

    /** The threads that rows chosen by a change belong to. */
    private List<Long> threadsOf(Target t, String selection, String[] selectionArgs) {
        List<Long> threads = new ArrayList<Long>();
        if (!"sms".equals(t.table) && !"threads".equals(t.table)) {
            return threads;
        }
        String column = "sms".equals(t.table) ? "thread_id" : "_id";
        Cursor c = db.query(t.table, new String[] { column }, and(t.where, selection), args(t, selectionArgs),
                null, null, null);
        while (c.moveToNext()) {
            if (!threads.contains(c.getLong(0))) {
                threads.add(c.getLong(0));
            }
        }
        c.close();
        return threads;
    }

    /** The thread of these recipients, made when there is none. */
    private long threadFor(String[] recipients) {
        List<String> ids = new ArrayList<String>();
        for (String address : recipients) {
            Cursor c = db.query("canonical_addresses", new String[] { "_id" }, "address=?",
                    new String[] { address }, null, null, null);
            long id;
            if (c.moveToFirst()) {
                id = c.getLong(0);
            } else {
                ContentValues values = new ContentValues();
                values.put("address", address);
                id = db.insert("canonical_addresses", null, values);
            }
            c.close();
            ids.add(String.valueOf(id));
        }
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?", new String[] { recipientIds },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    /** The thread's date, snippet, count and read state from its messages; gone with the last one. */
    private void refreshThread(Long thread) {
        if (thread == null) {
            return;
        }
        String[] id = { String.valueOf(thread) };
        Cursor c = db.query("sms", new String[] { "date", "body", "read" }, "thread_id=? AND type!=3", id,
                null, null, "date DESC");
        try {
            if (!c.moveToFirst()) {
                Cursor drafts = db.query("sms", new String[] { "_id" }, "thread_id=?", id, null, null, null);
                boolean empty = drafts.getCount() == 0;
                drafts.close();
                if (empty) {
                    db.delete("threads", "_id=?", id);
                }
                return;
            }
            ContentValues values = new ContentValues();
            values.put("date", c.getLong(0));
            values.put("snippet", c.getString(1));
            values.put("message_count", c.getCount());
            boolean read = true;
            do {
                read &= c.getInt(2) != 0;
            } while (c.moveToNext());
            values.put("read", read ? 1 : 0);
            db.update("threads", values, "_id=?", id);
        } finally {
            c.close();
        }
    }
}
