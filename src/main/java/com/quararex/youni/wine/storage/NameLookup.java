/*
 * Resolves contact display names for sdids in the background and caches them in a static map.
 * Callers queue ids through enqueueSdid or enqueueSdidList, which start a worker thread when none
 * is running. The worker drains the queue in batches, queries the contacts provider with an IN
 * clause, stores each returned sdid-name pair, and sends a local find_name_by_sdid_finished
 * broadcast. Readers poll getName, which returns null until a batch containing that id has been
 * resolved.
 */
package com.quararex.youni.wine.storage;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.providers.YouniContracts;

import java.util.ArrayList;
import java.util.HashMap;

public final class NameLookup {
	/**
	 * Shared between the worker, which writes, and getName, which reads; both touch it only inside
	 * synchronized (sdidNames).
	 */
	private static final HashMap<String, String> sdidNames = new HashMap<String, String>();
	private static final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AppContext.getInstance());
	/**
	 * Replaced by a new worker whenever the previous one is null or has ended, for example after
	 * an exception left run.
	 */
	private static SdidNameLookupThread lookupThread;

	public static void enqueueSdids(ArrayList<String> sdids) {
		if ((lookupThread == null) || (!lookupThread.isAlive())) {
			lookupThread = new SdidNameLookupThread();
			lookupThread.start();
		}
		lookupThread.enqueueSdidList(sdids);
	}

	public static void enqueueSdid(String sdid) {
		if ((lookupThread == null) || (!lookupThread.isAlive())) {
			lookupThread = new SdidNameLookupThread();
			lookupThread.start();
		}
		lookupThread.enqueueSingleSdid(sdid);
	}

	/**
	 * Returns null for a null id and for any id not yet resolved or absent from the contacts
	 * table.
	 */
	public static String getName(String sdid) {
		if (sdid == null)
			return null;
		synchronized (sdidNames) {
			return sdidNames.get(sdid);
		}
	}

	/**
	 * True only for non-empty ids of exactly 10 characters that begin with the fixed prefix.
	 */
	public static boolean isValidSdid(String sdid) {
		return (!TextUtils.isEmpty(sdid)) && (sdid.length() == 10) && (sdid.startsWith("82000001"));
	}

	private static final class SdidNameLookupThread extends Thread {
		private final Object lock = new Object();
		private boolean stopped = false;
		private boolean paused = false;
		private ArrayList<String> pendingSdids = new ArrayList<String>();

		public SdidNameLookupThread() {
			super("FindNameBySdidThread");
		}

		public final void enqueueSdidList(ArrayList<String> sdids) {
			synchronized (this.lock) {
				this.pendingSdids.addAll(sdids);
				this.lock.notify();
				return;
			}
		}

		public final void enqueueSingleSdid(String sdid) {
			synchronized (this.lock) {
				this.pendingSdids.add(sdid);
				this.lock.notify();
				return;
			}
		}

		@Override
		public final void run() {
			try {
				while (!this.stopped) {
					synchronized (this.lock) {
						while (this.paused && !this.stopped) {
							this.lock.wait();
						}

						// Waits once for an enqueue call to notify; wait releases the lock so the
						// enqueue can proceed.
						if (this.pendingSdids.isEmpty()) {
							this.lock.wait();
						}
					}

					// The lock is held for the whole query, so enqueue calls block until the batch
					// has been read and the broadcast sent.
					synchronized (this.lock) {
						ContentResolver resolver = AppContext.getInstance().getContentResolver();
						// Builds "sdid IN ( ?,?,... )" for all queued ids
						StringBuilder sb = new StringBuilder("sdid");
						sb.append(" IN ( ");
						int count = this.pendingSdids.size();
						String[] selectionArgs = new String[count];

						for (int index = 0; index < count; ++index) {
							sb.append("?,");
							selectionArgs[index] = String.valueOf(this.pendingSdids.get(index));
						}

						// Turns the trailing comma into the closing parenthesis; for two ids the
						// selection becomes "sdid IN ( ?,?)".
						sb.setCharAt(sb.length() - 1, ')');
						// The queue is cleared before querying, so ids in a batch whose query
						// throws are not retried.
						this.pendingSdids.clear();
						String[] projection = new String[]{"sdid", "display_name"};
						Cursor cursor = null;
						try {
							cursor = resolver.query(YouniContracts.ContactsTable.contactsUri, projection, sb.toString(), selectionArgs, (String)null);
							while(cursor.moveToNext()) {
								synchronized (sdidNames) {
									sdidNames.put(cursor.getString(0), cursor.getString(1));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if(cursor != null) {
								cursor.close();
							}
						}

						// Sent after every batch, including one whose query threw.
						broadcastManager.sendBroadcast(new Intent("find_name_by_sdid_finished"));
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
