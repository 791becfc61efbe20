/*
 * Maps recipient lists to conversation thread rows and keeps those rows in step with the messages
 * table. getOrCreateThreadId turns the recipients into one key string and looks it up in the
 * recipient_ids column through the thread provider. On a miss it inserts a new row whose id comes
 * from allocateId, which reads and advances a per-type counter in the id table. refreshThreads and
 * refreshThread work directly on an open SQLiteDatabase: they recount each thread's messages in
 * yms, leaving out rows whose protocol is youni_history. They then either delete an empty thread
 * or write its count, latest snippet and date, and notify observers of that thread's URI.
 */
package com.quararex.youni.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quararex.youni.inbox.SortedAddressKey;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Threads {
    private static final String TAG = Threads.class.getSimpleName();

    /**
     * Wraps the single address in a one-element array, so it always takes the single-recipient key
     * path of the array overload.
     */
    public static long getOrCreateThreadId(Context context, String rec) {
        return getOrCreateThreadId(context, new String[] {
                rec
        });
    }

    /**
     * Looks up the thread for the given recipients and creates it if it does not exist.
     *
     * @return the thread id, or 0 on failure
     */
    public static synchronized long getOrCreateThreadId(Context context, String[] recipients) {
        // Stays 0 unless the lookup or the insert yields an id; any exception inside the try block
        // is printed, and the method returns whatever this holds at that point.
        long threadId = 0;
        String recipient = "";
        // The key must match how rows were stored: several recipients become a SortedAddressKey
        // string, and a single recipient is kept as is when MucHelper reports a MUC domain,
        // otherwise normalized. recipients must hold at least one element, because recipients[0]
        // is read before the try block, so an empty array throws out of the method.
        if (recipients.length > 1) {
            SortedAddressKey sortedKey = new SortedAddressKey(recipients);
            recipient = sortedKey.toString();
        } else {
            if (MucHelper.hasMucDomain(recipients[0])) {
                recipient = recipients[0];
            } else {
                recipient = ViewUtils.normalizeAddress(recipients[0]);
            }
        }
        Cursor cursor = null;
        try {

            // Matches on the key string itself, so two recipient lists that produce the same key
            // share one thread.
            cursor = context.getContentResolver().query(ThreadColumns.CONTENT_URI, new String[] {
                    ThreadColumns._ID
            }, "recipient_ids =?", /* compared with not id but address */
            new String[] {
                    recipient
            }, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                threadId = cursor.getLong(0);
            } else {
                threadId = 0;
            }

            // A miss inserts a row with a counter-allocated id and zero messages. The id returned
            // is parsed from the last segment of the URI the provider hands back, not taken from
            // the allocated value.
            if (threadId == 0) {

                ContentValues values = new ContentValues(1);
                values.put(ThreadColumns._ID, allocateId(context, 1));
                values.put("recipient_ids", recipient);
                values.put("message_count", 0);
                Uri retUri = context.getContentResolver().insert(ThreadColumns.CONTENT_URI, values);
                String threadIdStr = retUri.getLastPathSegment();
                if (threadIdStr != null) {
                    threadId = Long.parseLong(threadIdStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * Like {@link #getOrCreateThreadId(Context, String[])}, but sets bit 0 of the signal when a new thread
     * is created.
     *
     * @return the thread id, or 0 on failure
     */
    public static synchronized long getOrCreateThreadId(Context context, String[] recipients, BitSet signal) {
        long threadId = 0;
        String recipient = "";
        // Same key derivation as the two-argument overload; the two must stay identical, or the
        // same recipients would find different threads depending on which overload is called.
        if (recipients.length > 1) {
            SortedAddressKey sortedKey = new SortedAddressKey(recipients);
            recipient = sortedKey.toString();
        } else {
            if (MucHelper.hasMucDomain(recipients[0])) {
                recipient = recipients[0];
            } else {
                recipient = ViewUtils.normalizeAddress(recipients[0]);
            }
        }
        Cursor cursor = null;
        try {

            cursor = context.getContentResolver().query(ThreadColumns.CONTENT_URI, new String[] {
                    ThreadColumns._ID
            }, "recipient_ids =?", /* compared with not id but address */
            new String[] {
                    recipient
            }, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                threadId = cursor.getLong(0);
            } else {
                threadId = 0;
            }

            if (threadId == 0) {
                // Bit 0 is only ever set here, never cleared, so a caller reusing one BitSet
                // across calls must clear it first. It is set before the insert, so it stays set
                // even when the insert then throws and 0 is returned.
                signal.set(0, true);
                ContentValues values = new ContentValues(1);
                values.put(ThreadColumns._ID, allocateId(context, 1));
                values.put("recipient_ids", recipient);
                values.put("message_count", 0);
                Uri retUri = context.getContentResolver().insert(ThreadColumns.CONTENT_URI, values);
                String threadIdStr = retUri.getLastPathSegment();
                if (threadIdStr != null) {
                    threadId = Long.parseLong(threadIdStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * Takes the next id of the given type and advances the stored counter.
     *
     * @return the negated id, or 0 if there is no counter for this type
     */
    public static synchronized long allocateId(Context context, int idType) {
        ContentResolver cr = context.getContentResolver();
        String selection = "idtype =" + idType;
        Cursor cursor = cr.query(YmsIdColumns.CONTENT_URI, new String[] {
                YmsIdColumns._ID
        }, selection, null, null);
        // With no counter row for this type, nothing is allocated or written and 0 is returned.
        if (cursor.getCount() == 0) {

            cursor.close();
            return 0;
        } else {
            if (!cursor.isFirst()) {
                cursor.moveToFirst();
            }
            // The stored value is negated for the result, and the counter is rewritten as 1 -
            // result, which is one more than before: a stored 5 returns -5 and leaves 6.
            long result = 0 - cursor.getLong(0);

            ContentValues values = new ContentValues(1);
            values.put(YmsIdColumns._ID, 1 - result);
            // allocateId and both getOrCreateThreadId overloads synchronize on Threads.class, so
            // this read and update are not interleaved with another allocation made through these
            // methods in the same process.
            cr.update(YmsIdColumns.CONTENT_URI, values, "idtype=?", new String[] {
                    String.valueOf(idType)
            });
            cursor.close();
            return result;
        }
    }

    public static final class YmsColumns implements BaseColumns {

        /**
         * Provider URI of the message collection; the refresh methods below read the underlying
         * yms table through the database handle instead.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/yms/");

        /**
         * Column names of the yms table, including the thread_id and protocol columns that the
         * refresh queries filter on.
         */
        public static final String[] COLUMNS = new String[] {
                "_id", "address", "sid", "thread_id", "sms_id",
                "subject", "body", "date", "read", "type",
                "status", "service_center", "protocol", "device_id",
                "e_d1", "e_d2", "e_d3", "e_d4", "e_d5"

        };

    }

    public static final class ThreadColumns implements BaseColumns {

        /**
         * Thread collection URI; per-thread change notifications append the thread id to it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/yms_thread/");

        /**
         * Recounts several threads with one grouped query and hands a single id to refreshThread.
         * Every thread that is updated or deleted gets its own notifyChange on CONTENT_URI plus
         * its id.
         */
        public static void refreshThreads(Context context, SQLiteDatabase db, Long[] threadIds) {
            // Any length other than one takes the batch path; with zero ids, every loop below does
            // nothing.
            if (threadIds.length != 1) {
                ContentValues values = new ContentValues();
                long threadId;
                Cursor cursor = null;
                List<Long> ids = new ArrayList<Long>();
                Map<Long, Long> map = new HashMap<Long, Long>();
                StringBuffer sBuffer = new StringBuffer();
                sBuffer.append("thread_id IN (");
                boolean first = true;
                for (Long id : threadIds) {
                    if (!first) {
                        sBuffer.append(',');
                    } else {
                        first = false;
                    }
                    // Each id is written as a quoted string, so {3, 7} builds thread_id IN
                    // ('3','7').
                    sBuffer.append('\'').append(String.valueOf(id)).append('\'');
                }
                // Rows with protocol youni_history are left out of every count and snippet here,
                // as in refreshThread.
                sBuffer.append(") AND protocol !='youni_history'");
                try {
                    try {
                        // Yields one row per listed thread that still has counted messages,
                        // holding its thread id and message count.
                        cursor = db
                                .query("yms", new String[] {
                                        "thread_id", "count(*)"
                                }, sBuffer.toString(), null, "thread_id", null, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                threadId = cursor.getLong(0);
                                long count = cursor.getLong(1);
                                // GROUP BY only returns threads that still have messages, so ids
                                // with no messages never enter this list; they go through
                                // refreshThread below.
                                ids.add(threadId);
                                map.put(threadId, count);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Ids missing from the grouped result have no counted messages, so refreshThread
                // deletes their rows and notifies. An id listed twice is passed twice, and the
                // second delete finds no row and only logs.
                for (Long id : threadIds) {
                    if (!map.containsKey(id)) {
                        refreshThread(context, db, id, true);
                    }
                }

                // values is reused for each thread, but every pass writes all three keys, so
                // nothing carries over from the previous thread.
                for (Long id : ids) {
                    threadId = id;
                    long count = map.get(threadId);
                    if (count == 0) {
                        try {
                            db.delete("yms_thread", "protocol !='youni_history' AND " + ThreadColumns._ID + "=?",
                                    new String[] {
                                String.valueOf(threadId)
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        continue;

                    }

                    int rtn = 0;
                    try {
                        // Takes the newest counted message by date as the snippet. When no row
                        // comes back, no update runs, rtn stays 0 and only the debug log is hit.
                        // An exception from this query is not caught and leaves the method.
                        cursor = db.query("yms", new String[] {
                                "body", "date"
                        }, "protocol!='youni_history' AND thread_id=?", new String[] {
                            String.valueOf(threadId)
                        }, null, null, "date DESC", "1");

                        if (cursor != null && cursor.moveToFirst()) {
                            String body = cursor.getString(0);
                            long date = cursor.getLong(1);
                            values.put("snippet", body);
                            values.put("date", date);
                            values.put("message_count", count);
                            try {
                                rtn = db.update("yms_thread", values, ThreadColumns._ID + "=?", new String[] {
                                    String.valueOf(threadId)
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Observers hear only about threads whose row was actually updated.
                    if (rtn <= 0) {
                        DebugLog.e();
                    } else {

                        context.getContentResolver().notifyChange(
                                Uri.withAppendedPath(ThreadColumns.CONTENT_URI, String.valueOf(threadId)), null);
                    }
                }
            } else {

                refreshThread(context, db, threadIds[0], true);
            }
        }

        /**
         * Updates the message count, snippet and date of a thread, or deletes it when it has no messages left.
         */
        public static void refreshThread(Context context, SQLiteDatabase db, long threadId, boolean isDelay) {

            // values gains message_count only when the count is positive; snippet and date are
            // added later, so a single update writes all three.
            ContentValues values = new ContentValues();
            boolean isInvalid = false;
            int rtn = 0;

            Cursor cursor = null;
            try {
                // count(*) always yields one row, so isInvalid turns on exactly when the thread
                // has no messages outside youni_history. An exception from this query is not
                // caught and reaches the caller.
                cursor = db.query("yms", new String[] {
                    "count(*)"
                }, "protocol!=? AND thread_id=?", new String[] {
                        "youni_history", String.valueOf(threadId)
                }, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    long count = cursor.getLong(0);
                    if (count > 0) {
                        values.put("message_count", count);
                    } else {
                        isInvalid = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (isInvalid) {
                try {
                    // This delete has no protocol condition, so the thread row is removed whatever
                    // its own protocol.
                    rtn = db.delete("yms_thread", ThreadColumns._ID + "=?", new String[] {
                        String.valueOf(threadId)
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {

                try {
                    cursor = db.query("yms", new String[] {
                            "body", "date"
                    }, "protocol!=? AND thread_id=?", new String[] {
                            "youni_history", String.valueOf(threadId)
                    }, null, null, "date DESC", "1");

                    // If no row comes back, the update below still runs with message_count alone.
                    if (cursor != null && cursor.moveToFirst()) {
                        String body = cursor.getString(0);
                        long date = cursor.getLong(1);
                        values.put("snippet", body);
                        values.put("date", date);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                try {
                    rtn = db.update("yms_thread", values, ThreadColumns._ID + "=?", new String[] {
                        String.valueOf(threadId)
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // rtn holds the rows deleted or updated; a notification needs both a positive result
            // and isDelay, so passing false suppresses it.
            if (rtn <= 0) {
                DebugLog.e();
            } else {
                if (isDelay) {
                    context.getContentResolver().notifyChange(
                            Uri.withAppendedPath(ThreadColumns.CONTENT_URI, String.valueOf(threadId)), null);
                }
            }

        }
    }

    public static final class YmsIdColumns implements BaseColumns {
        /**
         * URI of the id counter table that allocateId reads by idtype and advances.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/ymsid/");
    }
}
