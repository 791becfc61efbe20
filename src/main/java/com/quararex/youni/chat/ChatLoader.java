/*
 * Loads chat rows in the background as one MergedCursor built from two queries: a primary query on
 * the Yms thread columns, and a subclass-defined query that also fills a thread-id-to-protocol
 * map. Both queries pass through queryWithDateRange, where startDate and limit split rows into a
 * newer part and a capped older part. After each load, startDate moves to the merged cursor's
 * first time and limit drops to 0. The last cursor is cached, redelivered on start, closed when
 * replaced or reset, and reloaded when its observer reports a change.
 */
package com.quararex.youni.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.quararex.youni.modules.chat.MergedCursor;
import com.quararex.youni.providers.Threads;

import java.util.Map;

abstract public class ChatLoader extends AsyncTaskLoader<Object> {

    /**
     * The result cursor
     */
    Cursor lastCursor;

    /**
     * The column to sort by
     */
    private int sortColumn;

    /**
     * The projection to use
     */
    private String[] projection;

    // start date used to split queries by date
    long startDate;

    /**
     * Row cap for the older part of a query. A value of 0 means no cap, and then no older-part
     * query is run.
     */
    int limit = 0;
    private String sortOrder;
    /**
     * Used for observing changes in the contentprovider
     */
    final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    /**
     * The caller's map is stored as is, and fillProtocols writes thread id to protocol name into
     * it on each load.
     */
    Map<Long, String> protocols;

    @Override
    public void deliverResult(Object data) {
        // Every result is routed through replaceCursor, so reset state is honoured and the
        // previous cursor is closed.
        replaceCursor((Cursor) data);
    }

    @Override
    public Object loadInBackground() {
        final ContentResolver resolver = getContext().getContentResolver();
        Cursor modernCursor = queryPrimary(resolver);
        Cursor legacyCursor = queryWithProtocols(resolver);
        MergedCursor merged = new MergedCursor(legacyCursor, modernCursor, sortColumn, MergedCursor.SortOrder.DESCEND_NEED_REVERSE, startDate, limit);
        // Later loads start from the merged cursor's first time with no limit. A reload after a
        // content change therefore queries date >= that time only.
        startDate = merged.getFirstTime();
        limit = 0;

        if (merged != null) {
            merged.getCount();
            // Changes seen by the merged cursor call the loader's observer, which forces a reload
            // while started or marks the content changed while stopped.
            merged.registerContentObserver(observer);
        }
        return merged;
    }

    @Override
    public void onCanceled(Object data) {
        Cursor cur = (Cursor) data;
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    /**
     * sortColumn is the index of sortColumnName in the projection. For example, projection {_id,
     * date, body} with the name date gives 1. An empty or absent name throws.
     */
    public ChatLoader(Context context, String[] projection, String sortColumnName, String sortOrder, Map<Long, String> protocolMap, long startDate, int limit) {
        super(context);
        this.projection = projection;
        this.sortColumn = -1;
        for (int i = 0; i < this.projection.length; i ++) {
            if (!TextUtils.isEmpty(sortColumnName) && sortColumnName.equals(this.projection[i])) {
                this.sortColumn = i;
                break;
            }
        }

        if (sortColumn == -1) {
            throw new IllegalArgumentException("Can not found specified sort column in projection");
        }
        this.startDate = startDate;
        this.limit = limit;

        this.sortOrder = sortOrder;

        this.protocols = protocolMap;
    }

    public final int getSortColumn() {
        return sortColumn;
    }

    public final String[] getProjection() {
        return projection;
    }

    protected void onStartLoading() {
        if (lastCursor != null) {
            replaceCursor(lastCursor);
        }
        // Reloads when a change arrived while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || lastCursor == null) {
            forceLoad();
        }
    }

    protected void onStopLoading() {
        cancelLoad();
    }

    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (lastCursor != null && !lastCursor.isClosed()) {
            lastCursor.close();
        }
        lastCursor = null;
    }

    private void replaceCursor(Cursor cur) {
        // After a reset, a late result is closed rather than kept.
        if (isReset()) {
            if (cur != null) {
                cur.close();
            }
        } else {
            Cursor old = lastCursor;
            lastCursor = cur;

            if (isStarted()) {
                super.deliverResult(cur);
            }
            // The old cursor is closed only after the new one has been delivered. It is not closed
            // when the same cursor is delivered again, as onStartLoading does.
            if (old != null && old != cur && !old.isClosed()) {
                old.close();
            }
        }
    }

    private final Cursor queryPrimary(ContentResolver resolver) {
        final Uri uri = Threads.YmsColumns.CONTENT_URI;
        final String selection = getPrimarySelection();

        Cursor result = null;
        try {
            result = query(resolver, uri, getQueryColumns(), selection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Iterate over the query result and put thread ID and mapped protocol name
     * into the map.
     * 
     * @param protocolMap 存储查询数据的Map
     * @param queryCur 数据库查询结果
     */
    public void fillProtocols(Map<Long, String> protocolMap, Cursor queryCur) {
        if (protocolMap == null || queryCur == null)
            return;

        // The thread id is read from column 0, so the projection queried must start with it. Rows
        // with a null protocol are skipped.
        final int protocolColumn = queryCur.getColumnIndex("protocol");
        while (queryCur.moveToNext()) {
            long threadId = queryCur.getLong(0);
            String protocol = queryCur.getString(protocolColumn);
            if (protocol != null) {
                protocolMap.put(threadId, protocol);
            }
        }
    }

    public Cursor queryWithProtocols(ContentResolver resolver) {
        final String selection = getSelection();
        final Uri chatUri = getUri();

        Cursor chatCursor = null;
        // A null selection or a null Uri skips the query and returns null. A thrown query
        // exception is printed rather than passed on.
        if (selection != null && chatUri!=null) {
            try {
                chatCursor = query(resolver, chatUri, projection, selection);
                fillProtocols(protocols, chatCursor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chatCursor;
    }

    /**
     * Query the provider with a date range
     */
    public final Cursor query(ContentResolver resolver, Uri uri, final String[] projection, String selection) {
        return queryWithDateRange(resolver, uri, projection, selection, false);
    }

    public final Cursor queryWithDateRange(ContentResolver resolver, Uri uri, final String[] projection,
            String selection, boolean isMillis) {
        String referenceValue = selection;
        String newSelection = selection;
        // Example with startDate 1000 and isMillis false: the newer part uses "sel AND date >=
        // 1000" and the older part uses "sel AND date < 1000". With isMillis true, startDate
        // 1500000 becomes 1500.
        if (startDate > 0) {
            newSelection = selection + " AND date >= " + (isMillis ? startDate/1000 : startDate);
            referenceValue = selection + " AND date < " + (isMillis ? startDate/1000 : startDate);
        }
        
        // without a start date and with a limit only the limited query runs
        Cursor newMessageCursor = null;
        // startDate 0 with limit 0 runs only the unsplit selection. startDate 0 with limit 20 runs
        // only the older query, which is the whole selection capped at 20 rows. When both are set,
        // the result is newer rows followed by the 20 older ones.
        if (startDate > 0 || limit == 0) {
            newMessageCursor = resolver.query(uri, projection, newSelection, null, sortOrder);
        }
        Cursor oldMessageCursor = null;
        if (limit > 0) {
            oldMessageCursor = resolver.query(uri, projection, referenceValue, null, sortOrder + " limit " + limit);
        }
        if (oldMessageCursor != null) {
            if (newMessageCursor != null) {
                return new MergeCursor(new Cursor[] { newMessageCursor, oldMessageCursor });
            }
            return oldMessageCursor;
        }
        return newMessageCursor;
    }

    public String[] getQueryColumns() {
        return projection;
    }

    public abstract String getSelection();

    public abstract String getPrimarySelection();

    public abstract Uri getUri();
}
