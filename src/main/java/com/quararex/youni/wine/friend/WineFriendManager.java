/*
 * Writes WineUser records into a content-provider table of wine users and matches rows by their
 * sdid column. The public static methods insert in bulk, delete, insert-or-update, and set or
 * clear the blacklist flag. Every insert and update builds its row through fillFriendValues, so
 * they all store the same seven columns. Booleans are stored as the text "true" or "false", and
 * the selection in unblockFriend depends on that. Each method resolves the provider from the given
 * Context and returns early when that Context or its input is null.
 */
package com.quararex.youni.wine.friend;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.quararex.youni.wine.model.WineUser;

import java.util.ArrayList;

public final class WineFriendManager {
    /**
     * Column names for the wine user table; _ID comes from BaseColumns. USER_PROJECTION fetches a
     * whole row so blacklistFriend can rebuild a WineUser, while ID_PROJECTION fetches only enough
     * for upsertFriends to test whether an sdid already exists.
     */
    public static interface WineUserColumns extends BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/wineusers");

        final String[] USER_PROJECTION = new String[] { _ID, "sdid", "photeurl", "is_contact", "postnumber",
                "nick", "fans_count", "like_count", "follow_count", "flags", "speaker_count",
                "rank", "phone", "recommend_name", "recommend_sdid", "rewards_price", "is_black", "pinyin", "contact_id" };

        final String[] ID_PROJECTION = new String[] { _ID, "sdid" };
	}

    /**
     * Builds one ContentValues per friend and passes them to the provider in a single bulkInsert
     * call. The count that bulkInsert returns is not checked, so true only means no exception was
     * thrown, and an empty list still makes the call and returns true. Any exception, such as a
     * null element reaching fillFriendValues, is logged and gives false.
     */
    public static boolean insertFriends(Context context, ArrayList<WineUser> friends) {
        if (context == null || friends == null) {
            return false;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            int count = friends.size();
            ContentValues[] cvs = new ContentValues[count];
            for (int i = 0; i < count; i++) {
                ContentValues values = new ContentValues();
                fillFriendValues(values, friends.get(i));
                cvs[i] = values;
            }
            cr.bulkInsert(WineUserColumns.CONTENT_URI, cvs);
            return true;
        } catch (Exception e) {
            Log.e("WineFriendManager", e.toString());
        }
        return false;
    }

    /**
     * Issues one delete per friend, matched on sdid. The deletes run one by one, so if one throws,
     * the rows already deleted stay deleted and the method returns false.
     */
    public static boolean deleteFriends(Context context, ArrayList<WineUser> friends) {

        if (context == null || friends == null) {
            return false;
        }

        try {
            ContentResolver cr = context.getContentResolver();
            for (WineUser user : friends) {
                cr.delete(WineUserColumns.CONTENT_URI, "sdid=?", new String[] { String.valueOf(user.sdid) });
            }
            return true;
        } catch (Exception e) {
            Log.e("WineFriendManager", e.toString());
        }
        return false;
    }

    /**
     * Inserts or updates each friend on its own, and a query on its sdid decides which. It updates
     * when at least one row matches and inserts when the cursor is null or empty. A failure on one
     * friend is printed and sets the result to false, and the loop goes on with the next friend,
     * so false can follow a partial success.
     */
    public static boolean upsertFriends(Context context, ArrayList<WineUser> friends) {

        if (context == null || friends == null) {
            return false;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        boolean result = true;
        for (WineUser user : friends) {
            try {
                cursor = cr.query(WineUserColumns.CONTENT_URI, WineUserColumns.ID_PROJECTION,
                        "sdid=?", new String[] { user.sdid }, null);
                ContentValues values = new ContentValues();
                fillFriendValues(values, user);
                if (cursor != null && cursor.getCount() != 0) {
                    cr.update(WineUserColumns.CONTENT_URI, values,
                            "sdid=?", new String[] { user.sdid });
                } else {
                    cr.insert(WineUserColumns.CONTENT_URI, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

	/**
	 * Reads the stored row for the given sdid, sets its blocked flag and writes the row back. Only
	 * the first matching row is read, and when none exists nothing is inserted. Exceptions from
	 * the update are printed, not thrown. The query sits before the try, so an exception it throws
	 * reaches the caller.
	 */
	public static void blacklistFriend(Context context, String sdid) {
        if (context == null || sdid == null) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
		Cursor cursor = cr.query(WineUserColumns.CONTENT_URI, WineUserColumns.USER_PROJECTION,
                "sdid=?", new String[] { sdid }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                WineUser user = new WineUser(cursor);
                user.blocked = true;
                fillFriendValues(values, user);
                cr.update(WineUserColumns.CONTENT_URI, values, "sdid=?", new String[] { sdid });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	/**
	 * Clears the blocked flag on the caller's own WineUser object, then rewrites its row. The
	 * extra is_black='true' condition limits the update to a row that is currently blacklisted, so
	 * for a friend not on the list no row changes, though the in-memory object is still modified.
	 * Unlike the other methods, this one does not catch exceptions.
	 */
	public static void unblockFriend(Context context, WineUser user) {

        if (context == null || user == null) return;

        ContentValues values = new ContentValues();
        user.blocked = false;
        fillFriendValues(values, user);
        ContentResolver cr = context.getContentResolver();
        cr.update(WineUserColumns.CONTENT_URI, values,
                "sdid=? and is_black='true'", new String[] { user.sdid });
	}

    /**
     * Copies the seven columns shared by every insert and update from a WineUser. Booleans are
     * stored with String.valueOf, so blocked=true becomes "true". Other columns in
     * USER_PROJECTION, such as fans_count or rank, are not part of the values written here.
     */
    private static void fillFriendValues(ContentValues values, WineUser user) {
        values.put("sdid", user.sdid);
        values.put("nick", user.nickname);
        values.put("photeurl", user.headImgUrl);
        values.put("phone", user.phone);
        values.put("is_black", String.valueOf(user.blocked));
        values.put("is_contact", String.valueOf(user.friend));
        values.put("pinyin", String.valueOf(user.pinned));
    }
}
