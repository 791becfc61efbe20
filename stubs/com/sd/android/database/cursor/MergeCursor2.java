// Stand-in for a library's sorted merge cursor: the rows of several cursors with the same columns,
// in the order of one numeric column (ties by a second column when one is named).
package com.sd.android.database.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MergeCursor2 extends AbstractCursor {
    public enum SortOrder {
        ASCEND, DESCEND
    }

    private final Cursor[] cursors;
    /** Each merged row as {cursor index, row in that cursor}, in the sorted order. */
    private final ArrayList<int[]> rows = new ArrayList<int[]>();
    private Cursor current;

    public MergeCursor2(Cursor[] cursors, final String sortColumn, final String secondColumn,
            final SortOrder order) {
        this.cursors = cursors;
        final ArrayList<long[]> keys = new ArrayList<long[]>();
        for (int c = 0; c < cursors.length; c++) {
            Cursor cursor = cursors[c];
            if (cursor == null) {
                continue;
            }
            int col = cursor.getColumnIndex(sortColumn);
            int col2 = secondColumn == null ? -1 : cursor.getColumnIndex(secondColumn);
            for (int r = 0; cursor.moveToPosition(r); r++) {
                rows.add(new int[] { c, r });
                keys.add(new long[] { col < 0 ? 0 : cursor.getLong(col), col2 < 0 ? 0 : cursor.getLong(col2) });
            }
        }
        final ArrayList<Integer> index = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i++) {
            index.add(i);
        }
        Collections.sort(index, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                long[] ka = keys.get(a), kb = keys.get(b);
                int result = ka[0] != kb[0] ? (ka[0] < kb[0] ? -1 : 1)
                        : (ka[1] == kb[1] ? 0 : (ka[1] < kb[1] ? -1 : 1));
                return order == SortOrder.DESCEND ? -result : result;
            }
        });
        ArrayList<int[]> sorted = new ArrayList<int[]>();
        for (Integer i : index) {
            sorted.add(rows.get(i));
        }
        rows.clear();
        rows.addAll(sorted);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        int[] row = rows.get(newPosition);
        current = cursors[row[0]];
        return current.moveToPosition(row[1]);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                return cursor.getColumnNames();
            }
        }
        return new String[0];
    }

    @Override
    public String getString(int column) {
        return current.getString(column);
    }

    @Override
    public short getShort(int column) {
        return current.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return current.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return current.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return current.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return current.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return current.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return current.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return current.isNull(column);
    }

    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
        super.close();
    }
}
