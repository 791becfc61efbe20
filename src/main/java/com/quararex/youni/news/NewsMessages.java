/*
 * Deletes and loads the messages of a news robot's conversation, using the address from
 * NewsUtils.toRobotAddress. deleteNewsSms and loadNewsMessages both walk up to two stores in a
 * fixed order, the app's own message table first and the system SMS provider second.
 * SmsHelper.getSmsMode() sets how many stores are visited and indexes two-element arrays, so it
 * must not exceed 2.
 */
package com.quararex.youni.news;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import com.quararex.youni.AppContext;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.news.paper.loader.RequestInfo;
import com.quararex.youni.providers.Threads;

public final class NewsMessages {

    /**
     * Resolves the thread id with getOrCreateThreadId, so a thread may be created for the address
     * just before it is cleared; an id of 0 skips the clear.
     */
    public static void deleteNewsThread(String robotId) {
        String to = NewsUtils.toRobotAddress(robotId);
        long threadId = Threads.getOrCreateThreadId(AppContext.getContext(), to);
        if (threadId != 0) {
            MessageSender.getInstance().clearThread(threadId);
        }
    }

    /**
     * date is matched as given against the date column, so it must be in the same text form the
     * rows store.
     */
    public static int deleteNewsSms(String robotId, String date) {
        int deleted = 0;
        String to = NewsUtils.toRobotAddress(robotId);

        // Index 0 is the app's message table and index 1 the system SMS table; the loop counter
        // indexes this array.
        Uri[] uris = { Threads.YmsColumns.CONTENT_URI, Uri.parse("content://sms/") };
        for (int k = 0; k < SmsHelper.getSmsMode(); k++) {
            try {
                // Each pass adds to deleted, so the return value is the total over the stores
                // tried.
                deleted += AppContext.getContext().getContentResolver().delete(uris[k],
                        "address=? AND date=?", new String[] { to, date });
            } catch (Exception e) {
                e.printStackTrace();
                // If the address delete throws, the same store is retried by protocol and date,
                // which matches every youni_news row at that date whatever its robot.
                try {
                    deleted += AppContext.getContext().getContentResolver().delete(uris[k],
                            "protocol=? AND date=?", new String[] { "youni_news", date });
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        return deleted;
    }

    public static final LongSparseArray<RequestInfo> loadNewsMessages(String robotId) {

        final String to = NewsUtils.toRobotAddress(robotId);

        // Thread ids are looked up per store: index 0 from the app's thread table and index 1
        // through MucHelper, each paired with the Uri at the same index.
        long[] threadIds = new long[2];
        threadIds[0] = Threads.getOrCreateThreadId(AppContext.getContext(), to);
        threadIds[1] = MucHelper.getThreadIdByAddress(AppContext.getContext().getContentResolver(), to);
        String[] columns = {
                "_id",
                "date",
                "body",
                "subject",
                "type"
        };

        Uri[] uris = new Uri[2];
        uris[0] = Threads.YmsColumns.CONTENT_URI;
        // The SMS store is queried through its per-conversation Uri for that thread id, and the
        // selection below still filters on thread_id.
        uris[1] = ContentUris.withAppendedId(Uri.parse("content://sms/conversations/"), threadIds[1]);

        LongSparseArray<RequestInfo> messages = new LongSparseArray<RequestInfo>(50);

        Cursor cursor = null;
        for (int k = 0; k < SmsHelper.getSmsMode(); k++) {
            try {
                cursor = AppContext.getContext().getContentResolver().query(uris[k], columns,
                        "thread_id=?", new String[] { String.valueOf(threadIds[k]) }, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // RequestInfo takes the row id, the subject (column 3) and the type
                        // (column 4).
                        RequestInfo info = new RequestInfo(cursor.getLong(0),
                                cursor.getString(3), cursor.getInt(4));

                        // Messages are keyed by their date parsed from text. Rows with the same
                        // date keep only the last one read, so the second store overwrites the
                        // first on a clash, and a non-numeric date throws after the cursor is
                        // closed in finally.
                        long key = Long.parseLong(cursor.getString(1));
                        messages.put(key, info);
                    }
                }
            } finally {
                // Runs once per store, so each cursor is closed before the next query reassigns
                // the variable.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return messages;
    }
}
