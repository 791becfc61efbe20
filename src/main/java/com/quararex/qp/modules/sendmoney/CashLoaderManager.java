/*
 * Loads cash style rows from the provider through a CursorLoader and merges them with the built-in
 * CashStyle.STYLES before passing the list to the listener. Loader 0 selects rows whose status is
 * not 2, plus every built-in id. Loader 1 selects only the built-in ids. Both are ordered by
 * expand_data1. When loading finishes, a provider row replaces the built-in default with the same
 * cashId, and any built-in ids missing from the cursor are filled in from the defaults.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;

public class CashLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private LoaderManager loaderManager;
    private CashLoadListener listener;

    public CashLoaderManager(Context context, LoaderManager loaderManager, CashLoadListener listener) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.listener = listener;
    }

    public final void startLoading(int statusId) {
        // initLoader reuses an existing loader with id 0 and its last result. restartLoader below
        // discards it and queries again.
        loaderManager.initLoader(0, null, this);
    }

    public final void restartLoading(int statusId) {
        loaderManager.restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == 0) {
            // With built-in ids 1, 2 and 3, the selection becomes "status != 2 OR cash_id in (1,
            // 2, 3)", so built-in rows are fetched whatever their status.
            int size = CashStyle.STYLES.size();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(CashStyle.STYLES.get(i).cashId);
            }
            String selection = "status != 2";
            selection += " OR cash_id in (" + sb.toString() + ")";
            return new CursorLoader(context, MoneyProviderContract.CashColumns.CONTENT_URI, CashStyle.columnNames,
                    selection, null, "expand_data1 asc");
        } else if (id == 1) {
            int size = CashStyle.STYLES.size();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(CashStyle.STYLES.get(i).cashId);
            }
            String selection = "cash_id in (" + sb.toString() + ")";
            return new CursorLoader(context, MoneyProviderContract.CashColumns.CONTENT_URI, CashStyle.columnNames,
                    selection, null, "expand_data1 asc");
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        switch (id){
            case 0:
            case 1: {
                // Keyed by cashId, so if STYLES holds the same id twice, the later style wins.
                SparseArray<CashStyle> pending = new SparseArray<CashStyle>();
                for (CashStyle style : CashStyle.STYLES) {
                    pending.put(style.cashId, style);
                }
                ArrayList<CashStyle> list = new ArrayList<CashStyle>();
                if (cursor != null) {
                    // Rewinds first, so a cursor that was already read is walked again from its
                    // first row.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        CashStyle item = new CashStyle();
                        item.readFromCursor(cursor);
                        // A provider row for a built-in id removes that id's default. If the row
                        // has status 2 it is also skipped, so that id yields nothing at all.
                        if (pending.indexOfKey(item.cashId) >= 0) {
                            pending.delete(item.cashId);
                            if (item.status == 2) {
                                continue;
                            }
                        }
                        list.add(item);
                    }

                }
                // Sorting happens only when defaults were appended. Otherwise the list keeps the
                // cursor's expand_data1 order.
                if (pending.size() > 0) {
                    int size = pending.size();
                    for (int i = 0; i < size; i++) {
                        CashStyle style = pending.valueAt(i);
                        list.add(style);
                    }
                    Collections.sort(list);
                }
                // The listener is called even when the merged list is empty.
                if (listener != null) {
                    listener.onListLoaded(list);
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        
    }

    public interface CashLoadListener {
        public void onListLoaded(ArrayList<CashStyle> list);
    }
}
