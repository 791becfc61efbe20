/*
 * Saves app data as JSON text files in one directory on external storage and reads it back into
 * content providers and preferences. The backup methods query a provider, turn each row into a
 * JSONObject keyed by column name, and write the JSONArray with writeFile. The providers hold
 * favorite messages (message_black=0), blocked messages (message_black=1) and blacklist contacts;
 * the popup setting comes from preferences instead. restoreAll reads the settings files into
 * preferences, then reads the three row files and bulk-inserts their rows. Each I/O and JSON error
 * is caught and ignored, so a missing or broken file restores nothing for that part.
 */
package com.quararex.youni.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.MessageTableUpgrader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupRestoreHelper {
    private static final String TAG = BackupRestoreHelper.class
            .getSimpleName();

    /**
     * Projection for backupFavorites; the loop reads these by index 0 to 6, so reordering or
     * adding a name means changing the matching getX(n) calls too.
     */
    private static final String[] messageColumns = new String[] {
            "message_id", "message_body", "message_receiver",
            "message_box", "message_date", "message_subject",
            "contactid" };
    /**
     * Projection for backupBlackContacts, read by index 0 to 3, all as strings.
     */
    private static final String[] blackerColumns = new String[] {
            "blacker_rid", "blacker_name",
            "blacker_phone", "blacker_sid" };
    /**
     * Projection for backupBlackMessages; indexes 0 to 9 map to these names in this order, e.g.
     * index 9 is message_box, read with getInt.
     */
    private static final String[] blackMessageColumns = new String[] {
            "message_receiver", "message_status", "message_date",
            "message_subject", "message_body", "message_person_id",
            "message_thread_id", "message_service_center",
            "message_type", "message_box" };

    static {
        // Runs once when the class loads, so the directory is there before any backup creates
        // files in it; the mkdirs result is not checked, and a missing parent later makes
        // createNewFile throw IOException, which the callers catch.
        File backupDir = new File("/sdcard/youni/.data/");
        if (!backupDir.exists())
            backupDir.mkdirs();
    }

    /**
     * Returns the whole file as a String, or null when it does not exist; callers treat null like
     * empty and substitute "{}" or "[]" before parsing.
     */
    private static String readFile(File file) throws IOException {
        if (!file.exists()) {
            return null;
        } else {
            FileChannel fc = null;
            WritableByteChannel wc = null;
            FileInputStream fis = null;
            ByteArrayOutputStream baos = null;
            try {
                fis = new FileInputStream(file);
                fc = fis.getChannel();
                // Presized to the file length so the copy below fills the buffer without regrowing
                // it.
                baos = new ByteArrayOutputStream((int) file.length());
                wc = Channels.newChannel(baos);
                // Copies file.length() bytes, starting at position 0, into the in-memory channel.
                fc.transferTo(0, file.length(), wc);
                // Decodes with the platform default charset, the same one writeFile uses in
                // getBytes, so text round-trips on one device.
                return baos.toString();
            } finally {
                if (fc != null)
                    fc.close();
                if (wc != null)
                    wc.close();
            }
        }
    }

    /**
     * Replaces the file's content with the string's bytes; a FileOutputStream opened without
     * append truncates old content, so a shorter backup leaves no trailing data. Each close in
     * finally has its own try, so one failing close does not skip the others.
     */
    private static void writeFile(File file, String content) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fos = null;
        FileChannel fc = null;
        ReadableByteChannel rc = null;
        ByteArrayInputStream bais = null;
        try {
            fos = new FileOutputStream(file);
            fc = fos.getChannel();

            byte b[] = content.getBytes();
            bais = new ByteArrayInputStream(b);
            rc = Channels.newChannel(bais);
            // Writes b.length bytes from offset 0; an empty string leaves an empty file, which the
            // restore methods treat as "{}" or "[]".
            fc.transferFrom(rc, 0, b.length);
        } finally {
            if (fc != null)
                try {
                    fc.close();
                } catch (Exception e) {
                }
            if (rc != null)
                try {
                    rc.close();
                } catch (Exception e) {
                }
            if (bais != null)
                try {
                    bais.close();
                } catch (Exception e) {
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Restores in a fixed order: popup setting, SMS over-limit settings, favorites, blacklist
     * contacts, blocked messages. Each settings block has its own try and each row restore catches
     * its own errors, so one bad file does not stop the rest.
     */
    public static void restoreAll(Context context) {
        // 先恢复通知弹窗设置
        try {
            File backupDir = new File("/sdcard/youni/.data/");
            File settingsPopupFile = new File(backupDir,
                    "settings_popup");
            String settingsPopupStr = readFile(settingsPopupFile);
            // A missing or empty file becomes "{}", which parses to an object with no keys, so no
            // preference is changed.
            if (TextUtils.isEmpty(settingsPopupStr)) {
                settingsPopupStr = "{}";
            }
            JSONObject popup = new JSONObject(settingsPopupStr);
            // -1 marks an absent or non-numeric key; e.g. {"popup_name":2} saves "2", while {}
            // saves nothing and the current preference stays.
            int name = popup.optInt("popup_name", -1);
            if (name != -1) {
                AppContext.savePreference("popup_name", String.valueOf(name));
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }

        // 再恢复短信超量提醒设置
        try {
            File backupDir = new File("/sdcard/youni/.data/");
            File settingsFile = new File(backupDir,
                    "settings");
            String settingsStr = readFile(settingsFile);
            if (TextUtils.isEmpty(settingsStr)) {
                settingsStr = "{}";
            }
            JSONObject setting = new JSONObject(settingsStr);
            // With a null fallback, optString returns null only when the key is missing, so only
            // keys present in the file overwrite preferences.
            String used = setting.optString("sms_over_remind", null);
            String max = setting.optString("sms_over_num", null);
            if (used != null) {
                AppContext.savePreference("sms_over_remind", used);
            }
            if (max != null) {
                AppContext.savePreference("sms_over_num", max);
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        }

        // Row restores run after the settings; each reads its own file.
        restoreFavorites(context);
        restoreBlackContacts(context);
        restoreBlackMessages(context);
    }

    /**
     * Writes each row of the message table with message_black=0 to the "favorite" file, using the
     * column names as keys, which restoreFavorites reads back. A null cursor returns before
     * writing, so the previous backup stays; a query with no rows writes "[]".
     */
    public static void backupFavorites(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MessageTableUpgrader.MessageTable.uri, messageColumns,
                    "message_black=0", null, null);
            if (cursor == null)
                return;
            JSONArray favoritesArray = new JSONArray();
            // Rewinds to before the first row so the moveToNext loop visits every row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String body = cursor.getString(1);
                String reciever = cursor.getString(2);
                int box = cursor.getInt(3);
                long date = cursor.getLong(4);
                String subject = cursor.getString(5);
                long contactid = cursor.getLong(6);

                JSONObject message = new JSONObject();
                message.put("message_id", id);
                message.put("message_body", body);
                message.put("message_receiver", reciever);
                message.put("message_box", box);
                message.put("message_date", date);
                // put with a null value removes the key instead of storing it, so a null subject
                // or body is absent from the object; restore then falls back to its optX defaults.
                message.put("message_subject", subject);
                message.put("contactid", contactid);

                favoritesArray.put(message);
            }

            // backup
            String favoritesStr = favoritesArray.toString();
            File backupDir = new File("/sdcard/youni/.data/");
            File favoritesFile = new File(backupDir,
                    "favorite");
            if (!favoritesFile.exists())
                favoritesFile.createNewFile();
            // Overwrites the earlier backup entirely; the file holds only the rows of this query.
            writeFile(favoritesFile, favoritesStr);
        } catch (JSONException e) {
        } catch (IOException e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the "favorite" array and bulk-inserts one message row per object with message_black
     * forced to 0. Existing rows are not deleted first, so the rows are added to whatever the
     * table holds.
     */
    private static void restoreFavorites(Context context) {
        try {
            // get back up json string
            File backupDir = new File("/sdcard/youni/.data/");
            File favoritesFile = new File(backupDir,
                    "favorite");
            String favoritesStr = readFile(favoritesFile);
            // A missing or empty file becomes "[]", so bulkInsert gets an empty array.
            if (TextUtils.isEmpty(favoritesStr)) {
                favoritesStr = "[]";
            }

            // parse json string
            JSONArray favoritesArray = new JSONArray(favoritesStr);
            int length = favoritesArray.length();
            ContentResolver resolver = context.getContentResolver();

            ContentValues[] values = new ContentValues[length];

            for (int i = 0; i < length; i++) {
                // getJSONObject throws JSONException when an element is not an object, which ends
                // the method before bulkInsert, so no row from this file is inserted.
                JSONObject message = favoritesArray.getJSONObject(i);
                // Absent keys fall back to defaults: 0 for id, box, date and contactid, "" for
                // body and receiver, and null only for subject.
                long id = message.optLong("message_id");
                String body = message.optString("message_body");
                String receiver = message.optString("message_receiver");
                int box = message.optInt("message_box");
                long date = message.optLong("message_date");
                String subject = message.optString("message_subject", null);
                long contactid = message.optLong("contactid");

                values[i] = new ContentValues();
                values[i].put("message_id", id);
                values[i].put("message_body", body);
                values[i].put("message_receiver", receiver);
                values[i].put("message_box", box);
                values[i].put("message_date", date);
                values[i].put("message_subject", subject);
                values[i].put("contactid", contactid);
                // Sets the same flag value that backupFavorites filters on, so restored rows are
                // picked up by the next favorites backup.
                values[i].put("message_black", 0);
            }
            resolver.bulkInsert(MessageTableUpgrader.MessageTable.uri, values);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the popup_name preference, defaulting to "1", as a JSON number in "settings_popup" so
     * restoreAll can read it with optInt; e.g. preference "3" is written as {"popup_name":3}.
     */
    public static void savePopupSetting() {
        try {
            String name = AppContext.loadPreference("popup_name", String.valueOf(1));

            JSONObject popup = new JSONObject();
            // A non-numeric stored value makes Integer.valueOf throw NumberFormatException, which
            // neither catch clause handles, so it reaches the caller.
            popup.put("popup_name", Integer.valueOf(name));

            String popupStr = popup.toString();
            File backupDir = new File("/sdcard/youni/.data/");
            File settingsPopupFile = new File(backupDir,
                    "settings_popup");
            if (!settingsPopupFile.exists())
                settingsPopupFile.createNewFile();
            writeFile(settingsPopupFile, popupStr);
        } catch (JSONException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Runs the contact backup and then the message backup; each opens and closes its own cursor
     * and file and catches its own errors.
     */
    public static void backupBlacklist(Context context) {
        backupBlackContacts(context);
        backupBlackMessages(context);
    }

    /**
     * Copies every row of the blacklist provider, with no selection, into "black_list_contact";
     * null columns drop their key. A null cursor skips the backup and leaves the old file
     * untouched.
     */
    public static void backupBlackContacts(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(BlacklistContract.Blacklist.CONTENT_URI, blackerColumns,
                null, null, null);
        if (cursor != null)
            try {
                JSONArray blackerArray = new JSONArray();
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String rid = cursor.getString(0);
                    String name = cursor.getString(1);
                    String phone = cursor.getString(2);
                    String sid = cursor.getString(3);

                    JSONObject blackContact = new JSONObject();
                    blackContact.put("blacker_rid", rid);
                    blackContact.put("blacker_name", name);
                    blackContact.put("blacker_phone", phone);
                    blackContact.put("blacker_sid", sid);

                    blackerArray.put(blackContact);
                }

                // backup
                String blackerStr = blackerArray.toString();
                File backupDir = new File("/sdcard/youni/.data/");
                File blackerFile = new File(backupDir,
                        "black_list_contact");
                if (!blackerFile.exists())
                    blackerFile.createNewFile();
                writeFile(blackerFile, blackerStr);
            } catch (JSONException e) {
            } catch (IOException e) {
            } finally {
                if (cursor != null)
                    cursor.close();
            }
    }

    /**
     * Writes rows with message_black=1 to "black_list_message"; date, thread id and box are stored
     * as JSON numbers and the other columns as strings, with null columns dropped.
     */
    public static void backupBlackMessages(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MessageTableUpgrader.MessageTable.uri, blackMessageColumns,
                "message_black=1", null, null);
        if (cursor != null)
            try {
                JSONArray messageArray = new JSONArray();
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String receiver = cursor.getString(0);
                    String status = cursor.getString(1);
                    long date = cursor.getLong(2);
                    String subject = cursor.getString(3);
                    String body = cursor.getString(4);
                    String person_id = cursor.getString(5);
                    long thread_id = cursor.getLong(6);
                    String service_center = cursor.getString(7);
                    String type = cursor.getString(8);
                    int box = cursor.getInt(9);

                    JSONObject blackMessage = new JSONObject();
                    blackMessage.put("message_receiver", receiver);
                    blackMessage.put("message_status", status);
                    blackMessage.put("message_date", date);
                    blackMessage.put("message_subject", subject);
                    blackMessage.put("message_body", body);
                    blackMessage.put("message_person_id", person_id);
                    blackMessage.put("message_thread_id", thread_id);
                    blackMessage.put("message_service_center",
                            service_center);
                    blackMessage.put("message_type", type);
                    blackMessage.put("message_box", box);

                    messageArray.put(blackMessage);
                }

                // backup
                String messageStr = messageArray.toString();
                File backupDir = new File("/sdcard/youni/.data/");
                File blackerFile = new File(backupDir,
                        "black_list_message");
                if (!blackerFile.exists())
                    blackerFile.createNewFile();
                writeFile(blackerFile, messageStr);
            } catch (JSONException e) {
            } catch (IOException e) {
            } finally {
                if (cursor != null)
                    cursor.close();
            }
    }

    /**
     * Reads "black_list_contact" and bulk-inserts one blacklist row per object; optString without
     * a fallback turns an absent key into "", so a contact backed up without a name is restored
     * with an empty name, not null.
     */
    private static void restoreBlackContacts(Context context) {
        try {
            // get back up json string
            File backupDir = new File("/sdcard/youni/.data/");
            File blackerFile = new File(backupDir,
                    "black_list_contact");
            String blackerStr = readFile(blackerFile);
            if (TextUtils.isEmpty(blackerStr)) {
                blackerStr = "[]";
            }

            // parse json string
            JSONArray blackerArray = new JSONArray(blackerStr);
            int length = blackerArray.length();
            ContentResolver resolver = context.getContentResolver();

            ContentValues[] values = new ContentValues[length];

            // Values are built in the same order as the array, so values[i] matches element i; a
            // non-object element throws and cancels the whole insert.
            for (int i = 0; i < length; i++) {
                JSONObject blackContact = blackerArray.getJSONObject(i);
                String rid = blackContact
                        .optString("blacker_rid");
                String name = blackContact
                        .optString("blacker_name");
                String phone = blackContact
                        .optString("blacker_phone");
                String sid = blackContact
                        .optString("blacker_sid");

                values[i] = new ContentValues();
                values[i].put("blacker_rid", rid);
                values[i].put("blacker_name", name);
                values[i].put("blacker_phone", phone);
                values[i].put("blacker_sid", sid);
            }
            resolver.bulkInsert(BlacklistContract.Blacklist.CONTENT_URI, values);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
    }

    /**
     * Rebuilds blocked-message rows with message_black set to 1. Absent keys become null columns:
     * strings use a null fallback, and the numeric keys use markers, -1 for date and box and 0 for
     * thread id, that are stored as null.
     */
    private static void restoreBlackMessages(Context context) {
        try {
            // get back up json string
            File backupDir = new File("/sdcard/youni/.data/");
            File blackMessageFile = new File(backupDir,
                    "black_list_message");
            String blackMessageStr = readFile(blackMessageFile);
            if (TextUtils.isEmpty(blackMessageStr)) {
                blackMessageStr = "[]";
            }

            // parse json string
            JSONArray messageArray = new JSONArray(blackMessageStr);
            int length = messageArray.length();
            ContentResolver resolver = context.getContentResolver();

            ContentValues[] values = new ContentValues[length];

            for (int i = 0; i < length; i++) {
                JSONObject blackMessage = messageArray.getJSONObject(i);
                String receiver = blackMessage.optString(
                        "message_receiver", null);
                String status = blackMessage.optString("message_status",
                        null);
                long date = blackMessage.optLong("message_date", -1);
                String subject = blackMessage.optString("message_subject",
                        null);
                String body = blackMessage
                        .optString("message_body", null);
                String person_id = blackMessage.optString(
                        "message_person_id", null);
                long thread_id = blackMessage.optLong("message_thread_id",
                        0);
                String service_center = blackMessage.optString(
                        "message_service_center", null);
                String type = blackMessage.optString("message_type", null);
                int box = blackMessage.optInt("message_box", -1);

                values[i] = new ContentValues();
                values[i].put("message_receiver", receiver);
                values[i].put("message_status", status);
                // E.g. an object without message_date gives -1 and is stored as SQL NULL, while a
                // real timestamp is stored unchanged; a backed-up date of exactly -1 also becomes
                // null.
                values[i].put("message_date", date == -1 ? null : date);
                values[i].put("message_subject", subject);
                values[i].put("message_body", body);
                values[i].put("message_person_id", person_id);
                // Both an absent thread id and one backed up as 0 are stored as null.
                values[i].put("message_thread_id", thread_id == 0 ? null
                        : thread_id);
                values[i].put("message_service_center", service_center);
                values[i].put("message_type", type);
                values[i].put("message_box", box == -1 ? null : box);
                values[i].put("message_black", 1);
            }
            resolver.bulkInsert(MessageTableUpgrader.MessageTable.uri, values);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
    }
}
