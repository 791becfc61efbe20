// Stand-in for the MMS library's contact cache (it names the phone's contact for an address):
// looks numbers up in the system contacts (ContactsContract) and keeps the answers until refresh().
// The library spells its members several ways; each form its callers use is here.
package com.sd.android.mms.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.HashMap;

public class ContactNameResolver {
    private static ContactNameResolver instance;

    /** A number with no contact maps to NONE, so it is not looked up again. */
    private static final ContactInfo NONE = new ContactInfo();

    private final HashMap<String, ContactInfo> cache = new HashMap<String, ContactInfo>();

    public static class ContactInfo {
        public long id;
        public long contactId;
        public String name;
        public String displayName;
        public String nickName;
        public String phoneNumber;
        public String signature;
        public int type;
        public String expandData;
        public boolean isRobot;
        public long photoId;
        public String sdid;
    }

    protected ContactNameResolver() {
    }

    public static synchronized ContactNameResolver getInstance() {
        if (instance == null) {
            instance = new ContactNameResolver();
        }
        return instance;
    }

    /** Forgets every answer, so the next look-ups read the contacts again. */
    public synchronized void refresh() {
        cache.clear();
    }

    public synchronized void removeNumber(String number) {
        cache.remove(number);
    }

    /**
     * The contact whose phone number equals the given one (loosely, as the phone compares numbers),
     * or null; useCache false reads the contacts even when an answer is kept.
     */
    public ContactInfo resolve(Context context, String number, boolean useCache) {
        if (TextUtils.isEmpty(number) || context == null) {
            return null;
        }
        if (useCache) {
            synchronized (this) {
                ContactInfo kept = cache.get(number);
                if (kept != null) {
                    return kept == NONE ? null : kept;
                }
            }
        }
        ContactInfo info = query(context, number);
        synchronized (this) {
            cache.put(number, info == null ? NONE : info);
        }
        return info;
    }

    private static ContactInfo query(Context context, String number) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] { "contact_id", "display_name", "data1", "photo_id" },
                    "mimetype='vnd.android.cursor.item/phone_v2' AND PHONE_NUMBERS_EQUAL(data1,?)",
                    new String[] { number }, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContactInfo info = new ContactInfo();
                info.id = info.contactId = cursor.getLong(0);
                info.name = info.displayName = cursor.getString(1);
                info.phoneNumber = cursor.getString(2);
                info.photoId = cursor.getLong(3);
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public ContactInfo lookup(Context context, String number, boolean useCache) {
        return resolve(context, number, useCache);
    }

    public ContactInfo findContact(Context context, String number, boolean useCache) {
        return resolve(context, number, useCache);
    }

    public ContactInfo getContactInfo(Context context, String number) {
        return resolve(context, number, true);
    }

    /** The contact's name, or null when the number is no contact's. */
    public String getName(Context context, String number) {
        ContactInfo info = resolve(context, number, true);
        return info == null ? null : info.displayName;
    }

    public String getContactName(Context context, String number) {
        return getName(context, number);
    }

    public String lookupName(Context context, String number) {
        return getName(context, number);
    }

    /** The contact's name, or the number itself when it is no contact's. */
    public String getDisplayName(Context context, String number) {
        String name = getName(context, number);
        return TextUtils.isEmpty(name) ? number : name;
    }
}
