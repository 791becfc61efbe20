// Stand-in for the messaging library's draft cache (com.sd.android.mms.cache.MmsCache): the ids of
// the threads that hold a draft, read from the platform's SMS/MMS provider when it is made.
package com.sd.android.mms.cache;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.HashSet;

public final class MmsCache {

	private static MmsCache instance;

	private final HashSet<Long> draftThreads = new HashSet<Long>();

	private MmsCache(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Telephony.MmsSms.CONTENT_DRAFT_URI,
					new String[] { "thread_id" }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				draftThreads.add(cursor.getLong(0));
			}
		} catch (RuntimeException e) {
			// No provider: no drafts known.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static synchronized void init(Context context) {
		instance = new MmsCache(context.getApplicationContext());
	}

	/** Null until init has run. */
	public static synchronized MmsCache getInstance() {
		return instance;
	}

	public synchronized boolean contains(long threadId) {
		return draftThreads.contains(threadId);
	}
}
