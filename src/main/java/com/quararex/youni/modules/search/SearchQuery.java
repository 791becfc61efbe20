/*
 * Holds the arguments of one ContentResolver query so the search worker can rerun it on each load
 * or rebuild. It also records which projection columns feed the search engine.
 */
package com.quararex.youni.modules.search;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public final class SearchQuery {
    private ContentResolver resolver;

    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    /**
     * Projection indexes that the worker reads as the two strings passed to
     * ContactSearchEngine.insertItem for each row.
     */
    public int keyColumn;
    public int valueColumn;

    public SearchQuery(ContentResolver resolver, int keyColumn,
            int valueColumn, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The projection must be non-null with "_id" first; an empty array fails with
        // ArrayIndexOutOfBoundsException on the index-0 check.
        if (projection == null) {
            throw new IllegalArgumentException(
                    "the projection can not be NULL.");
        }

        if (!projection[0].equals("_id")) {
            throw new IllegalArgumentException(
                    "the first projection should be _id.");
        }

        this.resolver = resolver;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;

        // The columns are set to projection indexes 2 and 3, so the projection needs at least four
        // columns for the worker's getString calls.
        this.keyColumn = 2;
        this.valueColumn = 3;
    }

    /**
     * Runs the query anew on every call; the returned cursor goes to the adapter, which then
     * closes it through changeCursor or release.
     */
    public final Cursor query() {
        return resolver.query(uri, projection, selection, selectionArgs,
                sortOrder);
    }

}
