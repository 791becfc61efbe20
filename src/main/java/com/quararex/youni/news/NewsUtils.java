/*
 * Static helpers for news robots. Robot addresses are the prefix "nrobot_" plus an id, recognized
 * by isRobotAddress and split by parseRobotId. saveContact inserts or updates a robot contact in
 * the app's contacts table keyed by phone_number and, when a photo is stored, broadcasts the
 * contact id. getPaperName reads the saved display name back by the same key. typeToCode maps the
 * type-name fields to small integer codes, and extractTag pulls a short tag out of a message body.
 */
package com.quararex.youni.news;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.providers.YouniContracts;

import java.util.ArrayList;

public class NewsUtils {

    private static final String TAG = NewsUtils.class.getSimpleName();

    /**
     * News message type names.
     */
    public static String typeNews = "news";
    /**
     * These fields are public and not final, and typeToCode compares against their current values,
     * so reassigning one changes the mapping.
     */
    public static String typePlain = "plain";
    public static String typeMixed = "mixed";
    public static String typeGuide = "guide";
    public static String typeActivity = "activity";
    public static String typeText = "text";

    public static boolean isRobotAddress(String address) {
        // A null or empty address is never a robot address.
        return !TextUtils.isEmpty(address) ? address.startsWith("nrobot_") : false;
    }

    public static int parseRobotId(String address) {
        // Drops the 7-character prefix, e.g. "nrobot_12" gives 12. Non-robot addresses give -1,
        // and a non-numeric suffix throws NumberFormatException.
        return isRobotAddress(address) ? Integer.parseInt(address.substring(7)) : -1;
    }

    /**
     * Prefers the text between the last '{' and the next '}' (or ']'), else between the last '['
     * and the next ']'; a bracket at index 0 is ignored. E.g. "Weather{rain}" gives "rain", and
     * "Hello world" falls back to its first six characters, "Hello ". Null bodies and bodies of
     * three characters or fewer come back unchanged.
     */
    public static String extractTag(String body) {
        if (body != null && body.length() > 3) {
            int start = body.lastIndexOf('{');
            if (start <= 0) {
                start = body.lastIndexOf('[');
            }

            if (start > 0) {
                int end = body.indexOf('}', start);
                if (end <= 0) {
                    end = body.indexOf(']', start);
                }

                if (end > 0) {
                    return body.substring(start + 1, end);
                }
            }
            return body.substring(0, body.length() > 6 ? 6 : body.length());
        }
        return body;
    }

    public static String toRobotAddress(String robotId) {
        return "nrobot_" + robotId;
    }

    public static void saveContact(Context context, String name, String robotId, String avatar) {
        // fails early on a malformed robot address
        parseRobotId(robotId);

        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            // robotId serves as phone_number and sid, and it is the same key that getPaperName
            // queries.
            c = cr.query(YouniContracts.ContactsTable.contactsUri,
                    new String[] { "contact_id" },
                    "phone_number=?",
                    new String[] { robotId }, null);
            ContentValues values = new ContentValues();
            values.put("phone_number", robotId);
            values.put("sid", robotId);
            if (!TextUtils.isEmpty(name)) {
                values.put("display_name", name);
                // photo_timestamp receives the name text, not a time.
                values.put("photo_timestamp", name);
            }
            byte[] icons = null;
            if (!TextUtils.isEmpty(avatar)) {
                // The photo column is set only when the avatar file yields bytes; otherwise an
                // update leaves the stored photo untouched.
                icons = ContactPhotoLoader.fileToPhotoBytes(context, avatar);
                if (icons != null) {
                    values.put("photo", icons);
                }
            }
            int contactId;
            // A match updates the row in place and reuses its contact_id, while no match inserts a
            // new row.
            if (c != null && c.getCount() > 0) {
                cr.update(YouniContracts.ContactsTable.contactsUri, values, "phone_number=?",
                        new String[] { robotId });
                if (c.moveToFirst()) {
                    contactId = c.getInt(0);
                } else {
                    contactId = -1;
                }
            } else {
                // robot contacts get a negative contact id
                values.put("contact_id", -System.currentTimeMillis());
                Uri saved = cr.insert(YouniContracts.ContactsTable.contactsUri, values);

                // The new row's id is the last segment of the returned Uri; a null Uri gives -1.
                contactId = saved != null ? Integer.parseInt(saved.getLastPathSegment()) : -1;
            }
            // The broadcast goes out only when a new photo was stored and a contact id is known.
            if (icons != null && contactId != -1) {
                Intent intent = new Intent("com.quararex.youni.action.FRIEND_LIST_CHANGED");
                ArrayList<String> idArr = new ArrayList<String>();
                idArr.add(String.valueOf(contactId));
                if (!idArr.isEmpty()) {
                    intent.putStringArrayListExtra("com.quararex.youni.extra_icon_updated_contact_ids", idArr);
                }
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Any failure, including a non-numeric Uri segment, is only logged, and the cursor is
            // still closed in finally.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Null and unknown types give 0, and typeNews has no code of its own, so it also maps to 0;
     * e.g. "guide" gives 3.
     */
    public static final int typeToCode(String type) {
        int code = 0;

        if (type != null) {
            if (TextUtils.equals(type, typePlain)) {
                code = 1;
            } else if (TextUtils.equals(type, typeMixed)) {
                code = 2;
            } else if (TextUtils.equals(type, typeGuide)) {
                code = 3;
            } else if (TextUtils.equals(type, typeActivity)) {
                code = 4;
            } else if (TextUtils.equals(type, typeText)) {
                code = 5;
            }
        }

        return code;
    }

    /**
     * The name saved for the paper's robot contact by saveContact, or null when it has none.
     */
    public static String getPaperName(String robotId) {
        Cursor c = null;
        try {
            // Uses the application instance instead of a passed Context and returns the first
            // matching row's name. A query exception is logged and also yields null.
            c = com.quararex.youni.AppContext.getInstance().getContentResolver().query(
                    YouniContracts.ContactsTable.contactsUri, new String[] { "display_name" },
                    "phone_number=?", new String[] { robotId }, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
