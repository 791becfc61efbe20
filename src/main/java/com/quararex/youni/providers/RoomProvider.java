/*
 * Keeps the room table and the matching rows in the contacts table in step. Each room is mirrored
 * by a contacts row with contact_type 3, whose phone_number and sid hold the room_jid and whose
 * name, pinyin, T9 and sort columns are derived from the room subject. insertRoom, deleteRoom and
 * updateRoom (when the subject changes) do their room and contact writes inside one transaction.
 * In most paths they mark it successful only when the contact side also changed, so otherwise the
 * room change is rolled back. refreshRoomContacts inserts or refreshes the contact row for every
 * room. extractRoomJid recovers a room_jid from a caller's where clause so that update and delete
 * can find the contact row.
 */
package com.quararex.youni.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quararex.youni.R;
import com.quararex.youni.jni.contacts.PinyinTool;
import com.quararex.youni.modules.search.PinyinConverter;
import com.quararex.youni.utils.T9Utils;

public final class RoomProvider {

    public static final class RoomTable implements BaseColumns {

        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/room");

        /**
         * Inserts a room into the database together with its contact entry.
         */
        public static Uri insertRoom(final Context context, final SQLiteDatabase db,
                final ContentValues values) {
            // Stays null when the room insert fails or its contact row cannot be written, so
            // callers get null in both cases.
            Uri result = null;
            // endTransaction in the finally block rolls back the room row as well unless
            // setTransactionSuccessful was reached.
            db.beginTransaction();
            try {
                // SQLiteDatabase.insert returns -1 on failure, which the positive-id check
                // rejects. owner is only the null column hack for empty values.
                final long id = db.insert("room", "owner", values);
                if (id > 0) {
                    final String roomJid = values.getAsString("room_jid");
                    final String subject = values.getAsString("subject");
                    // If a contact row for this jid already exists, insertRoomContact updates its
                    // names and returns that row's id. Inserting a room whose jid is already
                    // mirrored therefore still succeeds.
                    final long contactId = insertRoomContact(context, db, roomJid,
                            subject, true);
                    if (contactId > 0) {
                        db.setTransactionSuccessful();
                        result = ContentUris.withAppendedId(uri, id);
                        // Observers of the room URI with the new row id appended are notified, for
                        // example the room URI plus /5 for row 5.
                        context.getContentResolver().notifyChange(result, null);
                    }
                }
            } finally {
                db.endTransaction();
            }
            return result;
        }

        /**
         * Updates rooms; when the subject changes, the room's contact entry is
         * updated too.
         */
        public static int updateRoom(final Context context, final SQLiteDatabase db,
                final ContentValues values, final String whereClause,
                final String[] whereArgs) {
            int n = 0;
            // Without a subject in values, contacts are not touched at all, even when room_jid
            // changes, and the update runs outside a transaction.
            if (!values.containsKey("subject")) {
                n = db.update("room", values, whereClause, whereArgs);
            } else {
                db.beginTransaction();
                try {
                    n = db.update("room", values, whereClause, whereArgs);
                    if (n > 0) {
                        // The jid in the where clause wins; the new room_jid from values is only
                        // the fallback. This lets the contact row be found by its old jid when
                        // both are known.
                        String roomJid = extractRoomJid(whereClause, whereArgs);
                        final String newRoomJid = values.getAsString("room_jid");
                        if (roomJid == null) {
                            roomJid = newRoomJid;
                        }
                        // With no jid to match, the room update is committed alone and no contact
                        // row is changed.
                        if (roomJid == null) {
                            db.setTransactionSuccessful();
                            return n;
                        }
                        final String subject = values.getAsString("subject");
                        // Returns the number of contact rows renamed; 0 means no room contact held
                        // this jid.
                        final int contactRet = updateRoomContact(context, db, roomJid,
                                subject, true);
                        if (contactRet > 0) {
                            // On a jid change, for example from "a" to "b", the contact row still
                            // found by "a" gets "b" in both phone_number and sid. This keeps the
                            // rule that both columns hold the room's jid.
                            if (newRoomJid != null && !newRoomJid.equals(roomJid)) {
                                final ContentValues jidValues = new ContentValues();
                                jidValues.put("phone_number", newRoomJid);
                                jidValues.put("sid", newRoomJid);
                                db.update("contacts", jidValues,
                                        "phone_number = ? and contact_type=3",
                                        new String[] { roomJid });
                            }
                            db.setTransactionSuccessful();
                        } else {
                            // The room update is rolled back by endTransaction, and the caller is
                            // told 0 rows changed.
                            n = 0;
                        }
                    }
                } finally {
                    db.endTransaction();
                }
            }
            return n;
        }

        /**
         * Deletes rooms, and delete rooms from contacts too.
         */
        public static int deleteRoom(final Context context, final SQLiteDatabase db,
                final String whereClause, final String[] whereArgs) {
            int result = 0;
            // Room rows and their contact row are deleted as one unit and committed only on the
            // success paths below.
            db.beginTransaction();
            try {
                result = db.delete("room", whereClause, whereArgs);
                if (result > 0) {
                    final String roomJid = extractRoomJid(whereClause, whereArgs);
                    // Without a room_jid in the where clause, for example when deleting by _id
                    // alone, the room delete is committed and contact rows are left in place.
                    if (roomJid == null) {
                        db.setTransactionSuccessful();
                        return result;
                    }
                    // assuming that room_jid and phone_number are the same
                    final int count = db.delete("contacts", "phone_number = ? and contact_type=3",
                            new String[] { roomJid });
                    // Contact observers are notified whenever at least one room contact row was
                    // removed.
                    if (count > 0) {
                        context.getContentResolver().notifyChange(
                                YouniContracts.ContactsTable.contactsUri, null);
                    }
                    if (count > 0) {
                        db.setTransactionSuccessful();
                    } else {
                        // If no contact row matched the jid, the room delete is rolled back too,
                        // and 0 is returned.
                        result = 0;
                    }
                }
            } finally {
                db.endTransaction();
            }
            return result;
        }

        /**
         * When modify a room, need to add/update the room into/from contacts.
         */
        private static long insertRoomContact(final Context context,
                final SQLiteDatabase db, final String roomJid, final String subject,
                final boolean notify) {
            // Looks for an existing room contact by jid first, so repeated calls such as those
            // from refreshRoomContacts update rows instead of adding duplicates.
            final Cursor cursor = db.query("contacts", new String[] { "_id" },
                    "phone_number = ? and contact_type=3", new String[] { roomJid }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // 如果已存在, 更新
                        final long contactId = cursor.getLong(0);
                        // The found id is returned even when this update changes nothing, because
                        // its count is not checked.
                        updateRoomContact(context, db, roomJid, subject, notify);
                        return contactId;
                    }
                } finally {
                    cursor.close();
                }
            }

            final String roomName;
            // A null or empty subject falls back to the default room name resource, so every room
            // contact gets a display name.
            if (subject == null || subject.length() == 0) {
                roomName = context.getString(R.string.room_name_default);
            } else {
                roomName = subject;
            }

            // Index 0 of the returned array is used as the pinyin name and index 1 as the search
            // name.
            final String[] nameArray = PinyinTool.getPinyinArray(roomName);
            final String pinyinName = nameArray[0];
            final String searchName = nameArray[1];
            final String pinyinNumber = T9Utils.toKeypadDigits(pinyinName);
            // search_name stores the search name joined with its keypad-digit form, and
            // expand_data4 holds the keypad digits of the pinyin name.
            final String searchNumber = T9Utils.joinKey(searchName,
                    T9Utils.toKeypadDigits(searchName));
            final String sortKey = T9Utils.toPinyinKey(roomName);

            // These derived columns are built the same way in updateRoomContact, so a change here
            // has to be made there too for inserted and updated rows to match.
            final ContentValues values = new ContentValues();
            values.put("pinyin_name", pinyinName);
            values.put("search_name", searchNumber);
            // pinyin_number
            values.put("expand_data4", pinyinNumber);
            // sort key
            values.put("expand_data5", sortKey);
            // phone_number
            values.put("phone_number", roomJid);
            // sid mirrors phone_number; updateRoom relies on both holding the jid when it moves a
            // row to a new jid.
            values.put("sid", roomJid);
            // display_name
            values.put("display_name", roomName);
            // contact_type: 3 - room chat
            values.put("contact_type", Integer.valueOf(3));
            // a negative contact id
            values.put("contact_id", Long.valueOf(-10000000000000L));
            values.put("expand_data1", Integer.valueOf(1));
            // Header letter
            final String headerLetter = PinyinConverter.convertToPinyin(roomName);
            values.put("header_letter", headerLetter);

            // Returns -1 when the insert fails, and insertRoom treats that as failure because it
            // requires a positive id.
            final long rowId = db.insert("contacts", "sid", values);

            // refreshRoomContacts passes false here, so no per-room change notification is sent
            // from that path.
            if (notify && rowId > 0) {
                final Uri result = ContentUris.withAppendedId(
                        YouniContracts.ContactsTable.contactsUri, rowId);
                context.getContentResolver().notifyChange(result, null);
            }
            return rowId;
        }

        /**
         * Updates the room's contact entry.
         * 
         * @return affected rows.
         */
        private static int updateRoomContact(final Context context,
                final SQLiteDatabase db, final String roomJid, final String subject,
                final boolean notify) {
            // Uses the same name fallback and derived columns as insertRoomContact, but leaves
            // phone_number, sid, contact_type and the fixed columns as they are.
            final String roomName;
            if (subject == null || subject.length() == 0) {
                roomName = context.getString(R.string.room_name_default);
            } else {
                roomName = subject;
            }

            final String[] nameArray = PinyinTool.getPinyinArray(roomName);
            final String pinyinName = nameArray[0];
            final String searchName = nameArray[1];
            final String pinyinNumber = T9Utils.toKeypadDigits(pinyinName);
            final String searchNumber = T9Utils.joinKey(searchName,
                    T9Utils.toKeypadDigits(searchName));
            final String sortKey = T9Utils.toPinyinKey(roomName);

            final ContentValues values = new ContentValues();
            values.put("pinyin_name", pinyinName);
            values.put("search_name", searchNumber);
            // pinyin_number
            values.put("expand_data4", pinyinNumber);
            // sort key
            values.put("expand_data5", sortKey);
            // display_name
            values.put("display_name", roomName);
            // Header letter
            final String headerLetter = PinyinConverter.convertToPinyin(roomName);
            values.put("header_letter", headerLetter);

            // Matches only contact_type 3 rows, so an ordinary contact that happens to share the
            // phone number is never renamed.
            final int n = db.update("contacts", values, "phone_number = ? and contact_type=3",
                    new String[] { roomJid });
            if (notify && n > 0) {
                context.getContentResolver().notifyChange(
                        YouniContracts.ContactsTable.contactsUri, null);
            }
            return n;
        }

        /**
         * Refresh contact entries of the table {@code room}.
         * 
         * @param context
         * @param db
         */
        public static void refreshRoomContacts(final Context context,
                final SQLiteDatabase db) {
            // Reads room_jid and subject of every room; each row goes through insertRoomContact,
            // which inserts missing contact rows and refreshes existing ones.
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("room");
            final Cursor cursor = builder.query(db, new String[] { "room_jid", "subject" },
                    null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        insertRoomContact(context, db, cursor.getString(0),
                                cursor.getString(1), false);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Finds the room_jid argument of a where clause.
         */
        private static String extractRoomJid(final String whereClause,
                final String[] whereArgs) {
            String roomJid = null;
            // Only the first occurrence of "room_jid" in the clause is considered.
            final int index = whereClause == null ? -1
                    : whereClause.indexOf("room_jid");
            if (index != -1) {
                // 8 is the length of "room_jid", so offset points just past the column name.
                final int offset = index + 8;
                final int lastIndex = whereArgs == null ? 0 : whereArgs.length;
                int i = 0;
                // With no where args, null is returned whatever the clause contains.
                if (lastIndex > 0) {
                    do {
                        // delta is measured to the first '?' in the whole clause and does not
                        // depend on i, so the loop either stops at i = 0 or runs to lastIndex. For
                        // "room_jid = ?", offset is 8 and '?' is at 11, so delta is 3 and
                        // whereArgs[0] is returned. For "_id = ? and room_jid = ?", '?' is at 6
                        // and offset is 20, so delta is -14 and null is returned.
                        final int delta = whereClause.indexOf("?") - offset;
                        if (delta > 0 && delta < 4) {
                            break;
                        }
                        i++;
                    } while (i < lastIndex);
                    if (i < lastIndex) {
                        roomJid = whereArgs[i];
                    }
                }
            }
            return roomJid;
        }
    }
}
