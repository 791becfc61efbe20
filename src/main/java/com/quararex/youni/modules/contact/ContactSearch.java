package com.quararex.youni.modules.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.T9Utils;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public class ContactSearch {

    private static final String TAG = ContactSearch.class.getSimpleName();
    
    public static void printError(Exception e) {
        e.printStackTrace();
    }
    
    /**
     * 回调接口，当有新的搜索结果时立即将结果返回，并且不关闭cursor
     * 如果客户端希望能动态显示结果，可以实现该接口
     * 
     */
    public static interface CursorCallback {
        public void onResult(final Cursor result);
    }
    
    /**
     * Cursor wrapper that does not close underlying cursor. It's useful for
     * returning part of the result as incremental result.
     * 
     */
    private static final class NonClosingMergedCursor extends MergedCursor {
        
        public NonClosingMergedCursor(Cursor[] cursors) {
            super(cursors);
        }

        @Override
        public final void close() {
            
        }
        
    }
    
    /**
     * A fuzzy match result: the row position, the name pieces and which
     * pieces matched.
     * 
     */
    private static final class FuzzyMatchEntry {
        
        private int position;
        
        private ArrayList<String> pieces;
        
        private ArrayList<Integer> matches;
        
        private Stack<Integer> matchPositions;

        private String text;
        
        public FuzzyMatchEntry(int position, ArrayList<String> pieces,
                ArrayList<Integer> matches) {
            super();
            this.position = position;
            this.pieces = pieces;
            this.matches = matches;
            this.text = joinPieces();
            this.matchPositions = computeMatchPositions();
        }
        
        private Stack<Integer> computeMatchPositions() {
            Stack<Integer> positions = new Stack<Integer>();
            int count = pieces.size();
            int currentPosition = 0;
            for (int i = 0; i < count; i++) {
                int matched = matches.get(i);
                if (matched != 0) {
                    positions.push(currentPosition);
                }
                currentPosition += pieces.get(i).length();
            }
            return positions;
        }
        
        private String joinPieces() {
            if (pieces != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pieces.size(); i++) {
                    sb.append(pieces.get(i));
                }
                return sb.toString();
            } else {
                return "";
            }
        }

        private static Comparator<FuzzyMatchEntry> comparator = new Comparator<FuzzyMatchEntry> () {
            @Override
            public int compare(FuzzyMatchEntry arg0, FuzzyMatchEntry arg1) {
                Stack<Integer> positions0 = arg0.matchPositions;
                Stack<Integer> positions1 = arg1.matchPositions;
                int size0 = positions0.size();
                int size1 = positions1.size();
                String text0 = arg0.text;
                String text1 = arg1.text;
                int i = 0;
                int d = 0;
                while (i < size0 && i < size1) {
                    int pos0 = positions0.get(i);
                    int pos1 = positions1.get(i);
                    if ((d = pos0 - pos1) != 0) {
                        // the first matched characters have different positions,
                        // we put it who's matched word appear earlier at first
                        return d; 
                    } else {
                        // if the two inputs has same character position
                        // compare the character at the position
                        char ch0 = text0.charAt(pos0);
                        char ch1 = text1.charAt(pos1);
                        if ((d = ch0 - ch1) != 0) {
                            return d;
                        }
                    }
                    i++;
                }
                return size0 - size1;
            }
        };
        
        public static Comparator<FuzzyMatchEntry> comparator() {
            return comparator;
        }
        
        @Override
        public final String toString() {
            return "{" + position + "," + pieces + "," + matches + "}";
        }
    }

    /**
     * Search raw contact cursor by fuzzy match on both pinyin and digits.
     * The input cursor is closed when a fuzzy match is done.
     * 
     * @param cursor input raw contact cursor.
     * @return an ordered cursor matched fuzzy search condition.
     */
    private static Cursor applyFuzzyMatch(Cursor cursor, Object override)
            throws Exception
    {
        if (cursor == null)
            return null;
        
        String input = (String) override;
        if (TextUtils.isEmpty(input))
            return cursor;
        
        boolean fuzzyLatin = false;
        boolean fuzzyDigit = false;
        if (isDigits(input))
            fuzzyDigit = true;
        else if (isLatin(input))
            fuzzyLatin = true;
        if (!fuzzyLatin && !fuzzyDigit)
            return cursor;
        
        ArrayList<FuzzyMatchEntry> result = new ArrayList<FuzzyMatchEntry>();
        PinyinMatrixCursor c = 
            new PinyinMatrixCursor(ContactsActivity.ContactColumns.PROJECTION);
        try {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String number = cursor.getString(2);
                String es = cursor.getString(9);
                
                String[] ss = es == null ? null : es.split(String.valueOf('\u0001'));
                ArrayList<String> pieces = null;
                ArrayList<String> pinyinName = null;
                if (ss != null && ss.length == 2) {
                    pieces = new ArrayList<String>(Arrays.asList(ss[0].split(String.valueOf('\u0002'))));
                    pinyinName = new ArrayList<String>(Arrays.asList(ss[1].split(String.valueOf('\u0002'), -1)));
                }
                // A malformed row is skipped
                if (pieces == null || pinyinName == null)
                    continue;
                
                ArrayList<Integer> matches = new ArrayList<Integer>();
                try {
                    if (fuzzyLatin) {
                        pinyinName = pieces;
                    }
                    if (T9Utils.matchPinyin(input, pinyinName, matches)) {
                        result.add(new FuzzyMatchEntry(cursor.getPosition(), pieces, matches));
                    }
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("FuzzySearch==>").append(input).append(",")
                        .append(number);
                    sb.append(pieces).append(pinyinName).append(",").append(matches);
                    ViewUtils.logException(new Exception(sb.toString(), e));
                }
            }
            
            Collections.sort(result, FuzzyMatchEntry.comparator());
            for (int i = 0; i < result.size(); i++) {
                FuzzyMatchEntry e = result.get(i);
                cursor.moveToPosition(e.position);
                Object[] row = 
                    new Object[ContactsActivity.ContactColumns.PROJECTION.length];
                row[0] = cursor.getLong(0);
                row[1] = cursor.getLong(1);
                row[2] = cursor.getString(2);
                row[3] = cursor.getString(3);
                row[4] = cursor.getInt(4);
                row[5] = cursor.getString(5);
                row[6] = cursor.getString(6);
                row[7] = cursor.getString(7);
                row[8] = cursor.getString(8);

                c.addMatchRow(row, e.pieces, e.matches);
            }
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }

        return c;
    }
    
    /**
     * Search contacts in the contacts table: first rows whose search name
     * starts with the key, then rows whose search name contains it, then rows
     * whose pinyin name contains it. Latin or digit keys are also fuzzily
     * matched and ordered; getExtras() of the result gives the pinyin pieces
     * and matched lengths of the current row.
     * 
     * @param contentResolver the content resolver used to query database.
     * @param key input key for search.
     * @param filter extra filter for contacts table; a default filter is used
     *   if it is empty.
     * @param callback if not <code>null</code>, it receives the partial result
     *   after each of the first two queries that found rows.
     * @return the merged results of all queries, in the form of MergedCursor.
     */
    public static Cursor searchContacts(
            ContentResolver contentResolver, String key, String filter, 
            CursorCallback callback) throws Exception 
    {
        ArrayList<Cursor> matches = new ArrayList<Cursor>();
        Cursor c = null;
        
        if (TextUtils.isEmpty(filter))
            filter = "((contact_id >= -1 OR contact_id=-10000000000000) AND pinyin_name>='a' AND pinyin_name<'{')";

        // Quotes are doubled so the key stays inside the SQL string literal
        String sqlKey = key == null ? null : key.replace("'", "''");

        String falg = "";
        falg = String.valueOf('\u0001');
        
        Cursor c1;
        
        String filterPrefix;

        filterPrefix = filter + " AND (search_name" + " like '" + sqlKey + falg + "%')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
            ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, null);
        c1 = applyFuzzyMatch(c1, key);
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
                if (callback != null) {
                    callback.onResult(new NonClosingMergedCursor(matches.toArray(new Cursor[0])));
                }
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }

        filterPrefix = filter + " AND (search_name" + " not like '" + sqlKey + falg + "%' AND " 
            + "search_name LIKE '%" + sqlKey + "%')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
            ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, null);
        c1 = applyFuzzyMatch(c1, key);
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
                if (callback != null) {
                    MergeCursor p = new NonClosingMergedCursor(matches.toArray(new Cursor[0]));
                    if (p.getCount() > 0)
                        callback.onResult(p);
                }
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }
        
        filterPrefix = filter + " AND (pinyin_name LIKE '%" + sqlKey + "%' AND " + "search_name not LIKE '%" + sqlKey + "%')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
            ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, null);
        c1 = applyFuzzyMatch(c1, key);
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }
        
        if (matches.isEmpty()) {
            matches.add(new MatrixCursor(ContactsActivity.ContactColumns.PROJECTION, 0));
        }

        c = new MergedCursor(matches.toArray(new Cursor[0]));
        return c;
    }

    /**
     * Search contacts in the contacts table, each query ordered by header
     * letter and pinyin name: first rows whose search name ends with the key
     * after a separator, then rows whose search name contains it, then rows
     * whose expand_data4 contains it, then rows whose phone number contains it,
     * then rows whose display name contains it. The first three results are
     * fuzzily matched for latin or digit keys.
     * 
     * @param contentResolver the content resolver used to query database.
     * @param key input key for search.
     * @param filter extra filter for contacts table; a default filter is used
     *   if it is empty.
     * @param callback if not <code>null</code>, it receives the partial result
     *   after each of the first two queries that found rows.
     * @return the merged results of all queries, in the form of MergedCursor.
     */
    public static Cursor searchContactsSorted(
            ContentResolver contentResolver, String key, String filter, 
            CursorCallback callback) throws Exception 
    {
        ArrayList<Cursor> matches = new ArrayList<Cursor>();
        Cursor c = null;
        
        if (TextUtils.isEmpty(filter))
            filter = "((contact_id >= -1 OR contact_id=-10000000000000) AND pinyin_name>='a' AND pinyin_name<'{')";

        // Quotes are doubled so the key stays inside the SQL string literal
        String sqlKey = key == null ? null : key.replace("'", "''");

        String falg = "";
        falg = "%" + '\u0001';
        
        Cursor c1;
        
        String filterPrefix;

        filterPrefix = filter + " AND (search_name" + " like '" + falg + sqlKey + "')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
            ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, "header_letter asc, pinyin_name ASC");
        c1 = applyFuzzyMatch(c1, key);
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
                if (callback != null) {
                    callback.onResult(new NonClosingMergedCursor(matches.toArray(new Cursor[0])));
                }
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }
        
        filterPrefix = filter + " AND (search_name" + " not like '" + falg + sqlKey + "' AND " 
            + "search_name LIKE '%" + sqlKey + "%')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
            ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, "header_letter asc, pinyin_name ASC");
        c1 = applyFuzzyMatch(c1, key);
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
                if (callback != null) {
                    MergeCursor p = new NonClosingMergedCursor(matches.toArray(new Cursor[0]));
                    if (p.getCount() > 0)
                        callback.onResult(p);
                }
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }
        
        filterPrefix = filter + " AND (expand_data4" + " like '%" + sqlKey + "%' AND "
                + "search_name not LIKE '%" + sqlKey + "%')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
                ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, "header_letter asc, pinyin_name ASC");
            c1 = applyFuzzyMatch(c1, key);
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }
        
        filterPrefix = filter + " AND (phone_number LIKE '%" + sqlKey + "%' AND " + "expand_data4 not like '%" + sqlKey + "%')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
            ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, "header_letter asc, pinyin_name ASC");
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }
        
        filterPrefix = filter + " AND (display_name" + " like '%" + sqlKey + "%' AND "
                + "search_name not LIKE '%" + sqlKey + "%')";
        c1 = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
                ContactsActivity.ContactColumns.PROJECTION, filterPrefix, null, "header_letter asc, pinyin_name ASC");
        if (c1 != null) {
            if (c1.getCount() > 0) {
                matches.add(c1);
            } else if (!c1.isClosed()) {
                c1.close();
            }
        }
        
        
        if (matches.isEmpty()) {
            matches.add(new MatrixCursor(ContactsActivity.ContactColumns.PROJECTION, 0));
        }

        c = new MergedCursor(matches.toArray(new Cursor[0]));
        return c;
    }
    
    public static final class PinyinMatrixCursor extends MatrixCursor {
    
        private ArrayList<ArrayList<String>> pinyinNames = new ArrayList<ArrayList<String>>();
        private ArrayList<ArrayList<Integer>> matchedLens = new ArrayList<ArrayList<Integer>>();
        private int columnCount;
        private int matchedLenColumn;
        
        public PinyinMatrixCursor(String[] columnNames) {
            super(columnNames);
            this.columnCount = columnNames.length;
            this.matchedLenColumn = columnCount + 1;
        }

        @Override
        public final String[] getColumnNames() {
            String[] ss = super.getColumnNames();
            String[] ss0 = new String[ss.length + 2];
            System.arraycopy(ss, 0, ss0, 0, ss.length);
            ss0[columnCount] = "pinyin_array";
            ss0[matchedLenColumn] = "matched_len";
            return ss0;
        }
        
        public final void addMatchRow(Object[] values, ArrayList<String> pinyinName, 
                ArrayList<Integer> matchedLen) 
        {
            addRow(values);
            pinyinNames.add(pinyinName);
            matchedLens.add(matchedLen);
        }
        
        @Override
        public final Bundle getExtras() {
            ArrayList<String> pinyinName = null;
            ArrayList<Integer> matchedLen = null;
            if (mPos >= 0 && mPos < pinyinNames.size())
                pinyinName = pinyinNames.get(mPos);
            if (mPos >= 0 && mPos < matchedLens.size())
                matchedLen = matchedLens.get(mPos);
            Bundle b;
            if (pinyinName == null || matchedLen == null) {
                b = Bundle.EMPTY;
            } else {
                b = new Bundle();
                b.putStringArrayList("pinyin_array", pinyinName);
                b.putIntegerArrayList("matched_len", matchedLen);
            }
            return b;
        }
    }

    public static boolean isLatin(String s) {
        int l = s.length();
        if (l == 0) return false;
        
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            if (c >= 255)
                return false;
        }
        
        return true;
    }

    public static boolean isDigits(String s) {
        int l = s.length();
        if (l == 0) return false;
        
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        
        return true;
    }

    private static class MergedCursor extends MergeCursor {
        
        private Cursor[] cursors;

        public MergedCursor(Cursor[] cursors) {
            super(cursors);
            this.cursors = cursors;
        }

        @Override
        public Bundle getExtras() {
            int position = mPos;
            int offset = 0;
            Cursor cc = null;
            for (Cursor c : cursors) {
                if (c == null)
                    continue;
                if (position < offset + c.getCount()) {
                    cc = c;
                    break;
                }
                offset += c.getCount();
            }

            return cc == null ? Bundle.EMPTY : cc.getExtras();
        }
    }

    /**
     * Searches contacts whose pinyin name does not start with a letter by
     * phone number or display name, then the remaining contacts with
     * searchContactsSorted. The display_name argument is not used.
     * 
     * @param filter base filter for contacts table.
     * @param contentResolver the content resolver used to query database.
     * @param key input key for search.
     * @param display_name not used.
     * @return the merged results of both searches.
     * @throws Exception
     */
    public static Cursor searchPinyinContacts(String filter, 
            ContentResolver contentResolver, String key, String display_name) throws Exception 
    {
        ArrayList<Cursor> matches = new ArrayList<Cursor>();
        Cursor c = null;

        String filterPrefix;
        filterPrefix = filter + " AND (pinyin_name" + "<'a' OR pinyin_name" + ">='{')";
        c = contentResolver.query(YouniContracts.ContactsTable.contactsUri, 
                ContactsActivity.ContactColumns.PROJECTION, buildFilter(filterPrefix, key), null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                matches.add(c);
            } else if (!c.isClosed()) {
                c.close();
            }
        }

        c = ContactSearch.searchContactsSorted(contentResolver, key,
                filter + " AND pinyin_name" + ">='a' AND pinyin_name" + "<'{'", null);
        if (c != null) {
            if (c.getCount() > 0) {
                matches.add(c);
            } else if (!c.isClosed()) {
                c.close();
            }
        }

        if (matches.isEmpty()) {
            matches.add(new MatrixCursor(ContactsActivity.ContactColumns.PROJECTION, 0));
        }

        c = new MergedCursor(matches.toArray(new Cursor[0]));
        return c;
    }

    public static String buildFilter(String filter, String key) {
        String prefix;
        // Quotes are doubled so the key stays inside the SQL string literal
        String sqlKey = key.replace("'", "''");
        if (sqlKey.indexOf("_") == -1) {
            prefix = filter +
                    " AND ((" + "contact_type!=" + 3
                    + " AND "
                    + "phone_number LIKE '%" + sqlKey + "%') OR "
                    + "display_name LIKE '%" + sqlKey + "%')";
        } else {
            String keya = sqlKey.replaceAll("_", "\\\\_");
            prefix = filter +
                    " AND ((" + "contact_type!=" + 3
                    + " AND "
                    + "phone_number LIKE '%" + keya + "%' escape '\\') OR "
                    + "display_name LIKE '%" + keya + "%' escape '\\')";
        }
        return prefix;
    }
}
