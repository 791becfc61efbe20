// Stand-in for the MMS library's draft cache: which threads hold a draft, read once from the
// telephony provider's draft list and then kept up to date by the app.
package com.sd.android.mms.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.HashSet;

public class DraftCache {
    private static DraftCache instance;

    private final HashSet<Long> draftThreads = new HashSet<Long>();

    private DraftCache(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Telephony.MmsSms.CONTENT_DRAFT_URI,
                    new String[] { Telephony.Sms.THREAD_ID }, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                draftThreads.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            // No provider or no drafts: the cache starts empty.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DraftCache(context.getApplicationContext());
        }
    }

    public static DraftCache getInstance() {
        return instance;
    }

    public synchronized boolean contains(long threadId) {
        return draftThreads.contains(threadId);
    }

    public synchronized void setHasDraft(long threadId, boolean hasDraft) {
        if (hasDraft) {
            draftThreads.add(threadId);
        } else {
            draftThreads.remove(threadId);
        }
    }
}
