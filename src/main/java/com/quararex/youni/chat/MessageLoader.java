/*
 * Loads the message list for one chat as a Cursor on a background thread, from the mms-sms
 * conversation provider, the Yms provider, or both merged. The constructor sorts its two ids by
 * sign: a positive id selects the conversation query and a negative id selects the Yms thread
 * query. The loader keeps the last delivered cursor and hands it back on restart. It closes that
 * cursor when a newer one replaces it or on reset, and reloads when its content observer reports a
 * change.
 */
package com.quararex.youni.chat;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.chat.MergedCursor;
import com.quararex.youni.providers.Threads;

public class MessageLoader extends AsyncTaskLoader<Cursor> {
    /**
     * Last cursor handed to the client; this loader owns it and closes it once it is replaced or
     * the loader is reset.
     */
    Cursor cursor;
    long conversationId;
    long threadId;

    /**
     * A result that arrives after a reset is closed and dropped. Otherwise the new cursor is
     * stored and delivered if the loader is started, and only then is the old one closed, so the
     * client is not left holding a closed cursor. Redelivering the same cursor leaves it open
     * because oldCursor equals c.
     */
    private void replaceCursor(Cursor c) {
        if (isReset()) {
            if (c != null) {
                c.close();
                return;
            }

            return;
        } else {
            Cursor oldCursor = cursor;
            cursor = c;

            if (isStarted()) {
                super.deliverResult(c);
            }

            if (oldCursor != null && oldCursor != c && !oldCursor.isClosed()) {
                oldCursor.close();
            }

            return;
        }
    }

    /**
     * Starts an asynchronous load of the message cursor. A cursor that is already loaded
     * is delivered immediately.
     * 
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            replaceCursor(cursor);
        }

        // A change flagged while stopped, or having no cached cursor, triggers a fresh query.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Clearing the field makes the next onStartLoading run a new load instead of redelivering.
        cursor = null;
    }

    /**
     * Registered on each loaded cursor; a change to its data reloads at once if the loader is
     * started, or on the next start otherwise.
     */
    final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public MessageLoader(Context context, long conversationId, long threadId) {
        super(context);
        // Positive ids become conversationId and negative ids become threadId, whichever parameter
        // they arrive in. For example, (-4, 9) gives threadId -4 and conversationId 9. (5, 7)
        // keeps only conversationId 5 and leaves threadId 0, so no Yms query runs.
        if (conversationId > 0) {
            this.conversationId = conversationId;
            if (threadId < 0) {
                this.threadId = threadId;
            }
        } else if (conversationId < 0) {
            this.threadId = conversationId;
            if (threadId > 0) {
                this.conversationId = threadId;
            }
        } else {
            if (threadId > 0) {
                this.conversationId = threadId;
            }
            else if (threadId < 0) {
                this.threadId = threadId;
            }
        }
    }


    @Override
    public void deliverResult(Cursor cursor) {
        replaceCursor(cursor);
    }

    @Override
    public Cursor loadInBackground() {
        Context context = getContext();
        Cursor cursor = null;
        Cursor ymsCursor = null;
        if (conversationId > 0) {
            // dual-SIM devices use their own projection
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://mms-sms/conversations"), conversationId);
            String[] PROJECTION = DualSimManager.getInstance(AppContext.getInstance())
                    .isSupportedDualSim() ? DualSimManager.getInstance(AppContext.getInstance())
                    .getAllSimFieldNames() : MessageListAdapter.PROJECTION;

            // Rows with type 3 are excluded while rows whose type is null are kept, oldest first.
            cursor = context.getContentResolver().query(uri, PROJECTION, " (type!=3 or type is null) ", null,
                    "date ASC");
        }
        if (threadId < 0) {
            String selection2 = " (type!=3 or type is null) and thread_id = " + threadId;
            String[] PROJECTION = null;
            if (DualSimManager.getInstance(AppContext.getInstance()).isSupportedDualSim()) {
                DualSimManager.getInstance(AppContext.getInstance());
                PROJECTION = DualSimManager.getFieldNames();
            } else {
                PROJECTION = MessageListAdapter.PROJECTION;
            }
            ymsCursor = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                    PROJECTION, selection2, null, "date ASC");
        }
        // When both queries return, MergedCursor combines them; if only one does, it is returned
        // alone, and null is returned when neither ran.
        if (cursor != null && ymsCursor != null) {
            cursor = new MergedCursor(cursor, ymsCursor, 5);
        } else if (cursor != null && ymsCursor == null) {
            // only the conversation cursor is used
        } else if ((ymsCursor != null && cursor == null)) {
            cursor = ymsCursor;

        } else {
            cursor = null;
        }

        if (cursor != null) {
            // Ensure the cursor window is filled
            cursor.getCount();
            cursor.registerContentObserver(observer);
        }

        return cursor;
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    public void onCanceled(Cursor cursor) {
        // A result finished after cancellation is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
