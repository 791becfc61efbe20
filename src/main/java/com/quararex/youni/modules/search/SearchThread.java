/*
 * Background looper thread that owns the native search engines. It loads a query's rows into a new
 * engine, matches search keys against the latest engine, and rebuilds both together, posting each
 * result to the reply handler under the same what code (0, 1 or 2) it received. Requests are
 * queued from the caller's side and run one at a time in order. The busy and deletePending flags,
 * guarded by the thread's monitor, let release run from another thread during a task: the task
 * then deletes the engine itself and sends no reply.
 */
package com.quararex.youni.modules.search;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.quararex.youni.jni.contacts.ContactSearchEngine;

public final class SearchThread extends HandlerThread implements Handler.Callback {
    /**
     * Result of a rebuild: the new engine handle, its cursor, and the matches, or null matches
     * when no key was active.
     */
    public final static class SearchPayload {
        public int engineId;
        public Cursor cursor;
        public long[] matchIds;

        public SearchPayload(int engineId, Cursor cursor, long[] matchIds) {
            this.engineId = engineId;
            this.cursor = cursor;
            this.matchIds = matchIds;
        }
    }

    /**
     * Latest key set by requestFilter on the caller's thread; the worker skips any filter message
     * whose key no longer equals it and reapplies it after a rebuild.
     */
    String currentQuery = null;
    private Handler replyHandler;
    private Handler workerHandler;
    /**
     * Handle of the engine most recently created on the worker, or the one passed to release.
     */
    private int engineId;
    private boolean busy = false;
    private boolean deletePending = false;

    public SearchThread(Handler handler) {
        super("SEARCH_THREAD", 5);
        this.replyHandler = handler;
    }

    /**
     * Stores the engine to free, then quits the looper, which drops queued requests; the result is
     * false if the thread was never started.
     */
    public final boolean release(int engineId) {
        this.engineId = engineId;
        boolean result = super.quit();
        synchronized (this) {
            if (busy) {
                deletePending = true;
                // do not delete engine, if deletePending is true,
                // engine will be deleted automatically
            } else {
                ContactSearchEngine.deleteEngine(this.engineId);
            }
        }
        return result;
    }

    /**
     * Created lazily because getLooper returns a looper only once the thread is running, so
     * start() must come before the first request.
     */
    private void ensureWorker() {
        if (workerHandler == null)
            workerHandler = new Handler(getLooper(), this);
    }

    public final void requestLoad(SearchQuery query) {
        ensureWorker();
        workerHandler.sendMessage(workerHandler.obtainMessage(0, query));
    }

    /**
     * The engineId argument travels as arg1, but the worker matches against its own latest engine.
     */
    public final void requestFilter(int engineId, String query) {
        ensureWorker();
        // Set before the message is queued. If "a" and then "ab" are typed quickly, the "a"
        // message is stale by the time it runs and only "ab" is matched.
        currentQuery = query;
        workerHandler.sendMessage(workerHandler.obtainMessage(1, engineId, 0,
                query));
    }

    public final void requestRebuild(SearchQuery query) {
        ensureWorker();
        workerHandler.sendMessage(workerHandler.obtainMessage(2, query));
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = false;
        boolean skip = false;
        synchronized (this) {
            // Marks a task as running so that a concurrent release leaves engine deletion to this
            // task.
            busy = true;
        }

        switch (msg.what) {
            case 0: {
                SearchQuery query = (SearchQuery) msg.obj;
                Cursor cursor = query.query();
                // Each load creates a new engine and replaces this.engineId; row ids are cursor
                // positions from 0, which the adapter's matchIds refer to.
                int engineId = ContactSearchEngine.newEngine();
                this.engineId = engineId;
                int rowId = 0;
                while (cursor.moveToNext()) {
                    ContactSearchEngine.insertItem(engineId,
                            cursor.getString(query.keyColumn),
                            cursor.getString(query.valueColumn), rowId);
                    rowId++;
                }

                handled = true;
                synchronized (this) {
                    busy = false;
                    // If release came during the load, the new engine is deleted and the cursor is
                    // not posted.
                    if (deletePending) {
                        ContactSearchEngine.deleteEngine(this.engineId);
                        skip = true;
                    }
                }

                if (!skip) {
                    replyHandler.sendMessage(replyHandler.obtainMessage(0,
                            engineId, -1, cursor));
                }
                break;
            }
            case 1: {
                String query = (String) msg.obj;
                int engineId = this.engineId;
                // Stale key: nothing is matched or posted.
                if (!query.equals(currentQuery)) {
                    handled = true;
                    synchronized (this) {
                        busy = false;
                        if (deletePending) {
                            ContactSearchEngine.deleteEngine(this.engineId);
                        }
                    }
                    break;
                }

                query = query.toLowerCase();
                // A key made only of digits, with an optional leading '+', uses digit matching;
                // any other key uses pinyin matching after lowercasing.
                long[] matchIds = isDigits(query) ? ContactSearchEngine
                        .matchDigit(engineId, query) : ContactSearchEngine
                        .matchPinyin(engineId, query);

                handled = true;
                synchronized (this) {
                    busy = false;
                    if (deletePending) {
                        ContactSearchEngine.deleteEngine(this.engineId);
                        skip = true;
                    }
                }

                if (!skip) {
                    replyHandler.sendMessage(replyHandler.obtainMessage(1,
                            matchIds));
                }
                break;
            }
            case 2: {
                // A rebuild also creates a fresh engine; the adapter deletes the previous one
                // after swapping.
                int engineId = ContactSearchEngine.newEngine();
                this.engineId = engineId;
                SearchQuery query = (SearchQuery) msg.obj;
                Cursor cursor = query.query();
                int rowId = 0;
                while (cursor.moveToNext()) {
                    ContactSearchEngine.insertItem(engineId,
                            cursor.getString(query.keyColumn),
                            cursor.getString(query.valueColumn), rowId);
                    rowId++;
                }

                // With no active key, the payload carries null matches.
                if (TextUtils.isEmpty(currentQuery)) {
                    handled = true;
                    synchronized (this) {
                        busy = false;
                        if (deletePending) {
                            ContactSearchEngine.deleteEngine(this.engineId);
                            skip = true;
                        }
                    }

                    if (!skip) {
                        replyHandler
                                .sendMessage(replyHandler.obtainMessage(2,
                                        new SearchPayload(engineId, cursor, null)));
                    }
                    break;
                }

                String lowerQuery = currentQuery.toLowerCase();
                long[] matchIds = isDigits(lowerQuery) ? ContactSearchEngine
                        .matchDigit(engineId, lowerQuery)
                        : ContactSearchEngine
                        .matchPinyin(engineId, lowerQuery);

                handled = true;
                synchronized (this) {
                    busy = false;
                    if (deletePending) {
                        ContactSearchEngine.deleteEngine(this.engineId);
                        skip = true;
                    }
                }

                if (!skip) {
                    replyHandler.sendMessage(replyHandler
                            .obtainMessage(2, new SearchPayload(engineId,
                                    cursor, matchIds)));
                }
                break;
            }
        }
        return handled;
    }

    /**
     * True when every character is a digit, with '+' allowed only at index 0. For example, "+123"
     * passes, "1+2" fails, and an empty string passes.
     */
    private static boolean isDigits(CharSequence str) {
        int len = str.length();
        for (int i = 0; i < len; ++i) {
            if (!(((i == 0) && (str.charAt(i) == '+')) || Character
                    .isDigit(str.charAt(i))))
                return false;
        }
        return true;
    }

}
