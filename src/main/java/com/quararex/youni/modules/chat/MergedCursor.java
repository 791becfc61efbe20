/*
 * Presents two cursors as one by interleaving their rows in time order. The constructor runs merge
 * once to build an array of MergedRow entries, each pointing at a source cursor and position.
 * Moving this cursor repositions the matching source and makes it current, and every getter reads
 * from that source. Column metadata comes from the first non-null source, while observers are
 * registered on each non-null source. Rows carry a header flag where the gap to the previous row
 * exceeds 180 seconds, and an optional limit trims the list and records a header position.
 */
package com.quararex.youni.modules.chat;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.Collections;
import java.util.LinkedList;

public final class MergedCursor extends AbstractCursor {
    
    public static enum SortOrder{
        /** 顺序排 （时间顺排）*/
        ASCEND,  
        /** 逆序排（直接时间逆排）*/
        DESCEND,
        /** 按时间逆序合并后再整体反转 */
        DESCEND_NEED_REVERSE;
    }

    SortOrder order = SortOrder.ASCEND;
    
    Cursor[] cursors;
    Cursor current;

    /**
     * Merged rows in display order; getCount and onMove index into this array.
     */
    MergedRow[] rows;

    /**
     * position is the index from the last successful onMove, which isHeader reads.
     */
    int position,headerPosition;
    
    int limit;
    /**
     * The scaled time of the row most recently built by toRow; merge reads it to decide whether a
     * row counts toward the limit.
     */
    long lastTime;
    
    public final void setHeaderPosition(int headerPosition) {
		this.headerPosition = headerPosition;
	}
    
    /**
     * 将time_column所指定列的记录按照时间合并两个cursor
     * 限制时间差180*1000毫秒
     * 
     * @param c0
     * @param c1
     * @param column
     * @param sortOrder 按时间顺排或者逆排
     * @param timeTick tick前或者tick后表头
     * @param maxCount0 最大读取行数
     */  
    public MergedCursor(Cursor c0, Cursor c1, int column,
    		            SortOrder sortOrder, long timeTick, int maxCount0) {
    	// cursors is set before merge; close, requery, the column getters and observer
    	// registration all iterate it.
    	cursors = new Cursor[]{c0,c1};
    	limit = maxCount0;
    	merge(c0, c1, column, sortOrder,timeTick,maxCount0);
    }
    
    /**
     * 将time_column所指定列的记录按时间合并两个cursor
     * 
     * @param c0
     * @param c1
     * @param column
     *            select column in cursor to merge
     */
    public MergedCursor(Cursor c0, Cursor c1, int column) {
        // Ascending, with no time tick and no limit: all rows are kept and every row is counted.
        this(c0, c1, column,SortOrder.ASCEND,0,0);
    }
    
    /**
     * 合并CURSOR
     */
    private void merge(Cursor c0, Cursor c1, int column, SortOrder order,long timeTick,int maxCursorCount) {
        // Each non-empty source is moved to its first row; the loops below walk them forward.
        if (c0 != null && c0.getCount() > 0) {
            c0.moveToFirst();
        }
        if (c1 != null && c1.getCount() > 0) {
            c1.moveToFirst();
        }

        LinkedList<MergedRow> len = new LinkedList<MergedRow>();
        
        int i = 0;
        // While both sources have rows, ASCEND takes the earlier current row and the other orders
        // take the later one, and ties take c1. For example, ASCEND with c0 [10, 30] and c1 [20]
        // yields 10, 20, then the leftover 30.
        if (c0 != null && c1 != null && c0.getCount() > 0 && c1.getCount() > 0) {
            while (!c0.isAfterLast() && !c1.isAfterLast()) {
                long it = 0;

                long c0time = c0.getLong(column);
                
                int transtypeIdx = c0.getColumnIndex("transport_type");
                if(transtypeIdx!=-1){
                    String transType = c0.getString(transtypeIdx);
                    // A transport_type of mms (in any case) multiplies the time by 1000 before
                    // comparing; for example 1,700,000 becomes 1,700,000,000.
                    if("mms".equalsIgnoreCase(transType))
                        c0time*=1000;
                }

                long c1time = c1.getLong(column);
                int c1TypeIdx = c1.getColumnIndex("transport_type");
                if(c1TypeIdx!=-1 && "mms".equalsIgnoreCase(c1.getString(c1TypeIdx)))
                    c1time*=1000;

                if (order == SortOrder.ASCEND) {
                    if (c1time > c0time) {
                        it = -1;
                    } else {
                        it = 1;
                    }
                } else {
                    if (c1time < c0time) {
                        it = -1;
                    } else {
                        it = 1;
                    }
                }

                MergedRow row = null;
                if (it < 0) {
                    row = toRow(c0, 0, column);
                    c0.moveToNext();
                } else {
                    row = toRow(c1, 1, column);
                    c1.moveToNext();
                }
                
                len.add(row);
                // A row counts toward the limit when its scaled time is below timeTick, or always
                // when timeTick is 0 or less.
                if (lastTime < timeTick || timeTick <= 0) {
					i++;
				}
            }
        }

        // Rows left in a source are appended in their own order, and each source is then reset to
        // before its first row.
        if (c0 != null) {
            while (!c0.isAfterLast()) {
                len.add(toRow(c0, 0, column));
                if (lastTime < timeTick || timeTick <= 0) {
					i++;
				}
                c0.moveToNext();
            }
            c0.moveToPosition(-1);
        }
        if (c1 != null) {
            while (!c1.isAfterLast()) {
                len.add(toRow(c1, 1, column));
                if (lastTime < timeTick || timeTick <= 0) {
					i++;
				}
                c1.moveToNext();
            }
            c1.moveToPosition(-1);
        }

        // Reverses the newest-first merge into oldest-first order.
        if (order == SortOrder.DESCEND_NEED_REVERSE) {
            Collections.reverse(len);
        }

        headerPosition = 0;
        // With a limit, headerPosition becomes min(counted, limit) and the extra counted rows are
        // dropped from the end for DESCEND or from the start otherwise. For example, 10 counted
        // with limit 6 removes 4 rows and sets headerPosition to 6.
        if (maxCursorCount > 0) {
			headerPosition = Math.min(i, maxCursorCount);
			int si = i - maxCursorCount;
			for (int p = 0; p < si; p++) {
				if (order == SortOrder.DESCEND) {
					len.removeLast();
				} else {
					len.removeFirst();
				}
			}
		}
        // Header flags are recomputed in final order, replacing those set by toRow. A row is a
        // header when it comes more than 180,000 ms after the previous row, so the first row is
        // one when its time exceeds 180,000.
        long prev = 0;
        for (MergedRow r : len) {
            r.header = false;
            if ((r.time - prev) > 180 * 1000) {
                r.header = true;
            }
            prev = r.time;
        }
        
        // Forces a header at headerPosition when that index lies inside the list.
        if (headerPosition > 0 && headerPosition < len.size()) {
			len.get(headerPosition).header = true;
		}
        // The row array stays fixed after construction; requery does not rebuild it.
        rows = len.toArray(new MergedRow[0]);
    }


	public final int getHeaderPosition() {
		return headerPosition;
	}
   
	public final int getLimit() {
		return limit;
	}
	
    /**
     * 取得第一条记录的时间
     * 
     * @return
     */
    public final long getFirstTime() {
        // Returns 0 when there are no rows.
        return rows==null || rows.length==0 ? 0 : rows[0].time;
    }

    /**
     * a merged row
     */
    private static final class MergedRow {
        /** 在那个cursor */
        int cursorIndex;
        /** 记录位置 */
        int cursorPosition;
        /** 时间 */
        long time;
        /** 是否显示标题 */
        boolean header;
    }

    /**
     * to row
     * 
     * @param cursor
     * @param index
     * @param column
     * @return
     */
    private MergedRow toRow(Cursor cursor, int index, int column) {
        // Stores the source index and current position. It tests the raw value against lastTime
        // before the mms scaling but stores the scaled value; merge later overwrites this header
        // flag.
        MergedRow r = new MergedRow();
        r.cursorIndex = index;
        r.cursorPosition = cursor.getPosition();
        long t = cursor.getLong(column);
        if ((t - lastTime) > 1000 * 180) {
            r.header = true;
        }
        int transtypeIdx = cursor.getColumnIndex("transport_type");
        if(transtypeIdx!=-1){
            String transType = cursor.getString(transtypeIdx);
            if("mms".equalsIgnoreCase(transType))
                t*=1000;
        }
        r.time = t;
        lastTime = t;

        return r;
    }
    
    public boolean isHeader()
    {
    	// Reads the row at the position saved by the last successful onMove.
    	return rows[position].header;
    }
    
    @Override
    public boolean isClosed() {
        // Reports closed only when every non-null source is closed.
        for (int i = 0; i < cursors.length; ++i) {
            if (cursors[i] != null && !cursors[i].isClosed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        // Closes each non-null source and clears current before the base close.
        for (int i = 0; i < cursors.length; ++i) {
            if (cursors[i] != null) {
                cursors[i].close();
            }
        }
        current = null;
        super.close();
    }

    @Override
    public void deactivate() {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                cursors[i].deactivate();
            }
        }
        super.deactivate();
    }

    @Override
    public boolean requery() {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            // Stops at the first source whose requery fails; the rows array is not rebuilt.
            if (cursors[i] != null && !cursors[i].requery()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // A valid index selects the row's source and moves it to the stored position, and that
        // move's result is returned. An out-of-range index leaves position unchanged and returns
        // false.
        if (newPosition < rows.length && newPosition >= 0) {
            position = newPosition;
            MergedRow row = rows[newPosition];
            current = cursors[row.cursorIndex];
            return current.moveToPosition(row.cursorPosition);
        }
        return false;
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public String[] getColumnNames() {
        // Column names come from the first non-null source, so both sources must share one column
        // layout.
        if (cursors != null) {
            for (int i = 0; i < cursors.length; ++i) {
                if (cursors[i] != null) {
                    return cursors[i].getColumnNames();
                }
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    public String getString(int column) {
        if (current == null) {
            return null;
        } else {
            // An index one past the current source's columns returns the literal sim1 when some
            // source has exactly that column count; otherwise the call is delegated.
            if (column >= current.getColumnCount()) {
                for (int i = 0, I = cursors.length; i < I; ++i) {
                    if (cursors[i] != null) {
                        if (column == cursors[i].getColumnCount()) {
                            return "sim1";
                        }
                    }
                }
            }
            return current.getString(column);
        }
    }

    @Override
    public short getShort(int column) {
        // Before onMove sets current, the getters return 0, 0f or null and isNull returns true.
        return current == null ? 0 : current.getShort(column);
    }

    @Override
    public int getInt(int column) {
    	int result = 0;
        if (current != null) {
        	result = current.getInt(column);
        }
        
        return result;
    }

    @Override
    public long getLong(int column) {
    	long result = 0;
        if (current != null) {
        	result = current.getLong(column);
        }
        return result;
    }

    @Override
    public float getFloat(int column) {
    	float result = 0f;
        if (current != null) {
        	result = current.getFloat(column);
        }
        return result;
    }

    @Override
    public double getDouble(int column) {
    	double result = 0f;
        if (current != null) {
        	result = current.getDouble(column);
        }
        return result;
    }

    @Override
    public boolean isNull(int column) {
        boolean result = true;
        if (current != null) {
        	result = current.isNull(column);
        }
        
        return result;
    }

    @Override
    public int getColumnIndex(String columnName) {
    	// Delegates to the first non-null source, and returns -1 only when both sources are null.
    	int result = -1;
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                return cursors[i].getColumnIndex(columnName);
            }
        }
        
        return result;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName)
            throws IllegalArgumentException {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                return cursors[i].getColumnIndexOrThrow(columnName);
            }
        }

        // Reached only when both sources are null.
        throw new IllegalArgumentException(columnName + " is not found in cursor");
    }

    @Override
    public String getColumnName(int columnIndex) {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                return cursors[i].getColumnName(columnIndex);
            }
        }
        return null;
    }

    @Override
    public int getColumnCount() {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                return cursors[i].getColumnCount();
            }
        }
        return 0;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Each non-null source gets the observer, so a change in either one notifies it.
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                cursors[i].registerContentObserver(observer);
            }
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                cursors[i].unregisterContentObserver(observer);
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                cursors[i].registerDataSetObserver(observer);
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (int i = 0, I = cursors.length; i < I; ++i) {
            if (cursors[i] != null) {
                cursors[i].unregisterDataSetObserver(observer);
            }
        }
    }
}
