/*
 * Shows a cursor of receipt rows in a list. Each row becomes a ReceiptRecord through fromCursor
 * and is bound into a ReceiptPersonView. Item ids come from the cursor's first column and are
 * declared stable.
 */
package com.quararex.qp.facepay.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.qp.modules.f2f.ReceiptPersonView;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;

import java.util.HashMap;

public class ReceiptAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    
    public ReceiptAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ReceiptPersonView v = new ReceiptPersonView(context, null);
        // The view tags itself, so getTag in bindView returns the same recycled view, ready to
        // bind.
        v.setTag(v);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ReceiptPersonView v = (ReceiptPersonView) view.getTag();
        ReceiptRecord record = ReceiptRecord.fromCursor(cursor);
        v.bind(record);
    }
    
    @Override
    public boolean hasStableIds() {
        // The ids stay stable only while column 0 keeps the same value for a row across requeries.
        return true;
    }
    
    @Override
    public long getItemId(int position) {
        // Reads column 0 as the id, so the query must put the row id first; no cursor or an
        // invalid position gives -1, and the call moves the cursor's position.
        Cursor c = getCursor();
        if(c != null && c.moveToPosition(position)) {
            return c.getLong(0);
        }
        return -1;
    }

    HashMap<Object, Integer> idPositions = new HashMap<Object, Integer>();
}
