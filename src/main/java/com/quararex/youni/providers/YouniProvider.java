package com.quararex.youni.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves content://com.quararex.youni.providers.YouniStructs/TABLE and TABLE/ID over the tables
 * of {@link YouniDbHelper}. Messages of the app's own store (yms) keep their thread rows
 * (yms_thread) current through {@link Threads.ThreadColumns}; rooms keep their contact rows
 * through {@link RoomProvider.RoomTable}.
 */
public class YouniProvider extends ContentProvider {
    private static final String AUTHORITY = "com.quararex.youni.providers.YouniStructs";

    /**
     * A table's rows match code 2 * index + 1, one row 2 * index + 2: yms (14) gives 30 and
     * yms_thread (23) gives 48, the codes YouniUriMatcher returns for negative row ids.
     */
    private static final String[] TABLES = {
            "preferences", "contacts", "secretary", "attachment", "message", "a_p", "a_p_v",
            "m_s", "room", "p_banner", "bg_usage", "avatar", "specialcontacts", "message_ex",
            "yms", "ziyanziyu", "comments", "contactextra", "contactgroup",
            "contactrelationshipgroup", "wineresource", "winetag", "winenotification",
            "yms_thread", "ymsid", "money_msg_record", "money_cash", "mypurchase",
            "transmysales", "wine_publish_pending2", "wine_upload_from_break", "money_gift",
            "wineusers", "pay_r"
    };
    private static final int YMS_ID = 30;
    private static final int YMS_THREAD_ID = 48;

    private static final YouniUriMatcher uriMatcher = new YouniUriMatcher(0);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            uriMatcher.addURI(AUTHORITY, TABLES[i], 2 * i + 1);
            uriMatcher.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 2);
        }
    }

    private YouniDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new YouniDbHelper(getContext());
        return true;
    }

    /** The table a code names; unknown URIs throw. */
    private static String table(Uri uri, int match) {
        if (match < 1 || match > 2 * TABLES.length) {
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return TABLES[(match - 1) / 2];
    }

    private static boolean isRow(int match) {
        return match % 2 == 0;
    }

    /** Adds the row id of a TABLE/ID uri to the selection, as a parameter. */
    private static String where(int match, String selection) {
        if (!isRow(match)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (!isRow(match)) {
            return selectionArgs;
        }
        final int n = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[n + 1];
        args[0] = uri.getPathSegments().get(1);
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public String getType(Uri uri) {
        final int match = uriMatcher.match(uri);
        return (isRow(match) ? "vnd.android.cursor.item/vnd.youni." : "vnd.android.cursor.dir/vnd.youni.")
                + table(uri, match);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final int match = uriMatcher.match(uri);
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args = whereArgs(uri, match, selectionArgs);
        if ("a_p".equals(table(uri, match))) {
            // a plugin row carries its texts in the phone's locale (a_p_v), the abstract as summary
            builder.setTables("(SELECT a_p.*, v.n AS n, v.d AS d, v.i_i_us AS i_i_us, v.u_d AS u_d,"
                    + " v.e_d1 AS summary FROM a_p LEFT JOIN a_p_v v ON v.a_p_id = a_p.a_p_id AND v.l = ?)");
            final String[] localeArgs = new String[args == null ? 1 : args.length + 1];
            localeArgs[0] = Locale.getDefault().toString();
            if (args != null) {
                System.arraycopy(args, 0, localeArgs, 1, args.length);
            }
            args = localeArgs;
        } else if ("yms".equals(table(uri, match))) {
            // the chat list reads yms rows with the phone's mms-sms columns (MessageListAdapter.PROJECTION);
            // they are SMS rows, as ColumnIndices takes a row without transport_type
            builder.setTables("(SELECT *, 'sms' AS transport_type, NULL AS sub, NULL AS sub_cs, NULL AS m_type,"
                    + " NULL AS msg_box, NULL AS d_rpt, NULL AS rr, NULL AS err_type FROM yms)");
        } else {
            builder.setTables(table(uri, match));
        }
        final Cursor c = builder.query(dbHelper.getReadableDatabase(), projection,
                where(match, selection), args, null, null,
                TextUtils.isEmpty(sortOrder) ? null : sortOrder);
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        final int match = uriMatcher.match(uri);
        final String table = table(uri, match);
        final ContentValues values = initialValues != null ? new ContentValues(initialValues)
                : new ContentValues();
        final Context context = getContext();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Uri tableUri = Uri.parse("content://" + AUTHORITY + "/" + table);
        if ("room".equals(table)) {
            return RoomProvider.RoomTable.insertRoom(context, db, values);
        }
        if ("yms".equals(table)) {
            prepareMessage(context, values);
        }
        // yms_thread rows carry the negative ids they are given; -1 is a failed insert.
        final long rowId = db.insert(table, null, values);
        if (rowId == -1) {
            return null;
        }
        final Uri result;
        if ("yms".equals(table)) {
            // yms._id is no rowid alias: the row is named by the id it was given.
            result = ContentUris.withAppendedId(tableUri, values.getAsLong("_id"));
            final Long threadId = values.getAsLong("thread_id");
            if (threadId != null) {
                Threads.ThreadColumns.refreshThread(context, db, threadId, true);
            }
        } else {
            result = ContentUris.withAppendedId(tableUri, rowId);
        }
        context.getContentResolver().notifyChange(result, null);
        return result;
    }

    /**
     * Rows for yms are stored in one transaction and their threads refreshed together at the
     * end; the other tables insert row by row.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int match = uriMatcher.match(uri);
        if (!"yms".equals(table(uri, match))) {
            return super.bulkInsert(uri, values);
        }
        final Context context = getContext();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Set<Long> threadIds = new LinkedHashSet<Long>();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                final ContentValues v = new ContentValues(row);
                prepareMessage(context, v);
                if (db.insert("yms", null, v) != -1) {
                    count++;
                    if (v.getAsLong("thread_id") != null) {
                        threadIds.add(v.getAsLong("thread_id"));
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (!threadIds.isEmpty()) {
            Threads.ThreadColumns.refreshThreads(context, db, threadIds.toArray(new Long[0]));
        }
        if (count > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = uriMatcher.match(uri);
        final String table = table(uri, match);
        final String where = where(match, selection);
        final String[] args = whereArgs(uri, match, selectionArgs);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int count;
        if ("room".equals(table)) {
            count = RoomProvider.RoomTable.updateRoom(getContext(), db, values, where, args);
        } else if ("yms".equals(table)) {
            final Set<Long> threadIds = threadIdsOf(db, where, args);
            count = db.update(table, values, where, args);
            if (values.getAsLong("thread_id") != null) {
                threadIds.add(values.getAsLong("thread_id"));
            }
            refreshThreads(db, threadIds);
        } else {
            count = db.update(table, values, where, args);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = uriMatcher.match(uri);
        final String table = table(uri, match);
        final String where = where(match, selection);
        final String[] args = whereArgs(uri, match, selectionArgs);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        if ("room".equals(table)) {
            count = RoomProvider.RoomTable.deleteRoom(getContext(), db, where, args);
        } else if ("yms".equals(table)) {
            final Set<Long> threadIds = threadIdsOf(db, where, args);
            count = db.delete(table, where, args);
            refreshThreads(db, threadIds);
        } else if ("yms_thread".equals(table)) {
            // Like the phone's threads, a deleted thread takes its messages with it.
            db.beginTransaction();
            try {
                final Cursor c = db.query(table, new String[] { "_id" }, where, args, null, null, null);
                final List<String> ids = new ArrayList<String>();
                try {
                    while (c.moveToNext()) {
                        ids.add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
                count = 0;
                for (String id : ids) {
                    db.delete("yms", "thread_id=?", new String[] { id });
                    count += db.delete(table, "_id=?", new String[] { id });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            count = db.delete(table, where, args);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** The app's own messages take negative ids from ymsid and the thread of their address. */
    private static void prepareMessage(Context context, ContentValues values) {
        if (values.getAsLong("_id") == null) {
            values.put("_id", Threads.allocateId(context, 0));
        }
        if (values.getAsLong("thread_id") == null && values.getAsString("address") != null) {
            values.put("thread_id", Threads.getOrCreateThreadId(context, values.getAsString("address")));
        }
    }

    /** The threads of the yms rows a selection names. */
    private static Set<Long> threadIdsOf(SQLiteDatabase db, String where, String[] args) {
        final Set<Long> ids = new LinkedHashSet<Long>();
        final Cursor c = db.query(true, "yms", new String[] { "thread_id" }, where, args, null,
                null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private void refreshThreads(SQLiteDatabase db, Set<Long> threadIds) {
        // refreshThread also removes a thread left without messages.
        for (Long threadId : threadIds) {
            Threads.ThreadColumns.refreshThread(getContext(), db, threadId, true);
        }
    }
}
