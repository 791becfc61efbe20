package com.quararex.youni.modules.sprite.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.sprite.desktop.ContactPhotoObserver;
import com.quararex.youni.modules.sprite.desktop.SpriteService;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.net.SimpleResultResponse2;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the desktop sprite settings: up to three contact slots stored under keys suffixed with the
 * slot index 0..2, plus tip and open-count state.
 */
public final class SpriteSettings {

    /** 动态小人悬浮窗 **/
    public static final String SETTINGS_FILENAME = "DESKTOP_YOUNI_SETTINGS";

    private static final String PREF_TIP_DRAG = "TIPS_DRAG";
    private static final String PREF_TIP_SETTING = "TIPS_SETTING";
    private static final String PREF_TIP_DRAG_DATE = "TIPS_DRAG_DATE";
    private static final String PREF_TIP_SETTING_DATE = "TIPS_SETTING_DATE";

    public static final String ACTION_SPRITE_CHANGED = "ACTION_SPRITE_CHANGED";

    public static final String PREF_IS_SHOWING = "IS_SHOWING";
    public static final String PREF_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String PREF_NAME = "NAME";
    public static final String PREF_CONTACT_ID = "CONTACT_ID";
    public static final String PREF_PHOTO_PATH = "PHOTO_PATH";
    public static final String PREF_YOUNI_OPEN_TIMES = "YOUNI_OPEN_TIMES";
    public static final String KEY_CONTACT_SYNCED = "contacts_synced";
    public static final String KEY_DTP_CONTACTS = "server_dtp_contacts";
    public static final String PREF_IGNORE_SERVER = "IGNORE_SERVER";

    /** 动态小人设置保存后调用 **/
    public static void saveContact(final Context poContext, int piIndex, String psNumber,
            String psName, long piContactId, String filePath) {

        SharedPreferences loPrefs = poContext.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);

        String preNumber = loPrefs.getString(PREF_PHONE_NUMBER + piIndex, null);

        SharedPreferences.Editor loEditor = loPrefs.edit();
        loEditor.putString(PREF_PHONE_NUMBER + piIndex, psNumber);
        loEditor.putString(PREF_NAME + piIndex, psName);
        loEditor.putLong(PREF_CONTACT_ID + piIndex, piContactId);
        loEditor.putString(PREF_PHOTO_PATH + piIndex, filePath);
        // Once the user edits a slot locally, later server syncs are skipped so they never
        // overwrite local choices.
        loEditor.putBoolean(PREF_IGNORE_SERVER, true);
        loEditor.commit();
        poContext.sendBroadcast(new Intent(SpriteSettings.ACTION_SPRITE_CHANGED));

        // Uploads only when the number in this slot actually changed, so re-saving the same
        // contact causes no network request.
        if (!PhoneNumberUtils2.compare(psNumber, preNumber))
            uploadContacts(poContext, loPrefs);
        
        QidianTaskHelper.dispatchTask(poContext,"7",true);
    }

    /**
     * Fills slots from the server contact list only while the local settings are untouched and
     * every slot is empty.
     */
    public static void syncContactsFromServer(final Context context) {
        final String serverContacts = AppContext.getPreference(KEY_DTP_CONTACTS, null);
        if (serverContacts == null)
            return;

        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_IGNORE_SERVER, false))
            return;

        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object... params) {
                return queryContacts();
            }

            private Boolean queryContacts() {
                if (!hasEmptySlot())
                    return false;

                boolean hasAdded = false;
                // The slot index is the position in the comma list, so an empty entry keeps its
                // position and leaves that slot unset.
                String[] contacts = serverContacts.split(",");
                for (int i = 0; i < contacts.length; i++) {
                    if (contacts[i].equals(""))
                        continue;

                    String number = contacts[i];
                    Cursor cursor = null;
                    try {
                        cursor = context.getContentResolver().query(
                                YouniContracts.ContactsTable.contactsUri,
                                new String[] {
                                        "phone_number", "contact_id", "photo_timestamp",
                                        "display_name"
                                },
                                "sid=?", new String[] {
                                    PhoneNumberUtils2.toSid(number)
                                }, null);

                        // Numbers with no matching row in the contacts table are skipped, leaving
                        // that slot empty.
                        if (!cursor.moveToNext())
                            continue;

                        long contactId = cursor.getLong(1);
                        String name = cursor.getString(3);

                        SharedPreferences.Editor loEditor = prefs.edit();
                        loEditor.putString(PREF_PHONE_NUMBER + i, number);
                        loEditor.putString(PREF_NAME + i, name);
                        loEditor.putLong(PREF_CONTACT_ID + i, contactId);
                        loEditor.commit();

                        ContactPhotoObserver.applyContactPhoto(context, i, contactId, false);
                        hasAdded = true;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return hasAdded;
            }

            // True only when all three slots are empty; one filled slot blocks the whole server
            // import.
            private boolean hasEmptySlot() {
                for (int i = 0; i < 3; i++) {
                    String phone = prefs.getString(SpriteSettings.PREF_PHONE_NUMBER + i, null);
                    if (!TextUtils.isEmpty(phone))
                        return false;
                }
                return true;
            }

            @Override
            protected final void onPostExecute(Object result) {
                // The service is started only if at least one slot was filled from the server.
                if ((Boolean) result) {
                    Intent intent = new Intent(context, SpriteService.class);
                    context.startService(intent);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Sends all three slots, with empty ones as "", and caches the joined list as the server copy
     * only after a successful response.
     */
    private static void uploadContacts(final Context poContext,
            final SharedPreferences prefs) {
        final SettingsSyncRequest syncReq = new SettingsSyncRequest();
        List<String> phones = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String phone = prefs.getString(PREF_PHONE_NUMBER + i, null);
            if (TextUtils.isEmpty(phone))
                phone = "";
            sb.append(phone);
            // i never reaches 3 inside the loop, so the string ends with a trailing comma, for
            // example "a,,b,".
            if (i != 3)
                sb.append(",");
            phones.add(phone);
        }
        syncReq.setDtpContacts(phones);
        ApiRequests.uploadUserConfig(syncReq,
                new HttpCallback<SettingsSyncRequest, SimpleResultResponse2>() {

                    @Override
                    public final void onResponse(HttpRequest<SettingsSyncRequest> request,
                            HttpResponse<SimpleResultResponse2> response) {
                        AppContext.putPreference(KEY_DTP_CONTACTS, sb.toString());
                    }

                    @Override
                    public final void onError(Exception e, String statusMessage) {
                    }

                }, null, poContext);
    }
    
    /** 查看小人是否显示 **/
    public static boolean isSpriteShowing(final Context poContext){
    	SharedPreferences loPrefs = getSettingsPrefs(poContext);
    	// Defaults to showing when the flag was never written.
    	boolean showing = loPrefs.getBoolean(PREF_IS_SHOWING, true);
    	return showing;    
    }
    
    /** 设置小人是否显示 **/
    public static void setSpriteShowing(final Context poContext,boolean isShow){
    	SharedPreferences loPrefs = getSettingsPrefs(poContext);
    	SharedPreferences.Editor loEditor = loPrefs.edit();
    	loEditor.putBoolean(PREF_IS_SHOWING, isShow);
    	loEditor.commit();
    }

    public static void notifySpriteChanged(final Context poContext) {

        poContext.sendBroadcast(new Intent(SpriteSettings.ACTION_SPRITE_CHANGED));
    }

    public static void resetTip(final Context context, String prefName) {
        SharedPreferences sp = context.getSharedPreferences(SpriteSettings.SETTINGS_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Records the day the tip was dismissed as text such as "03-15-12".
        String today = DateFormat.format("MM-dd-yy", Calendar.getInstance()).toString();
        editor.putBoolean(prefName, false);
        if (PREF_TIP_DRAG.equals(prefName)) {
            editor.putString(PREF_TIP_DRAG_DATE, today);
        } else if (PREF_TIP_SETTING.equals(prefName)) {
            editor.putString(PREF_TIP_SETTING_DATE, today);
        }
        editor.commit();
    }

    /**
     * Clearing sets the number to "" rather than removing it, which the empty checks treat as an
     * unset slot.
     */
    public static void clearContact(final Context poContext, int piIndex) {

        SharedPreferences loPrefs = poContext.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor loEditor = loPrefs.edit();
        loEditor.putLong(PREF_CONTACT_ID + piIndex, 0);
        loEditor.putString(PREF_PHONE_NUMBER + piIndex, "");
        loEditor.putBoolean(PREF_IGNORE_SERVER, true);
        loEditor.commit();
        poContext.sendBroadcast(new Intent(SpriteSettings.ACTION_SPRITE_CHANGED));
        uploadContacts(poContext, poContext.getSharedPreferences(SpriteSettings.SETTINGS_FILENAME,
                Context.MODE_PRIVATE));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static final SharedPreferences getSettingsPrefs(Context context) {
        SharedPreferences prefs;
        // Before Honeycomb the private mode is used; from Honeycomb on, multi-process mode lets
        // other processes see commits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            prefs = context.getSharedPreferences(SETTINGS_FILENAME,
                    Context.MODE_PRIVATE);
        else
            prefs = context.getSharedPreferences(SETTINGS_FILENAME,
                    Context.MODE_MULTI_PROCESS);
        return prefs;
    }

    public static final String getIndexedString(final SharedPreferences preferences,
            final int index, final String key) {

        return preferences.getString(key + index, null);
    }

    public static final long getIndexedLong(final SharedPreferences preferences,
            final int index, final String key) {

        return preferences.getLong(key + index, 0);
    }

    /**
     * 首先判断是否已经绑定联系人，若已经绑定则不再统计，反之，统计打开次数，达到三次时提示.
     * 
     * @return 1 -- 提示 ; 0 -- 不提示 ; -1 -- 不统计
     */
    public static int advanceOpenTimes(SharedPreferences preferences) {
        // -1 means a contact is bound and 3 means the hint was already shown; either value stops
        // the counting for good.
        int times = preferences.getInt(PREF_YOUNI_OPEN_TIMES, 0);
        if (times == -1 || times == 3)
            return -1;

        for (int i = 0; i < 3; i++) {
            String phone = preferences.getString(PREF_PHONE_NUMBER + i, null);
            if (!TextUtils.isEmpty(phone)) {
                // Any bound contact disables counting permanently.
                preferences.edit().putInt(PREF_YOUNI_OPEN_TIMES, -1).commit();
                return -1;
            }
        }

        // At the third open, while contacts are not yet synced, this returns without saving, so
        // the count stays at 2 and the check repeats on the next open.
        if (++times == 3) {
            boolean synced = Boolean.parseBoolean(AppContext.getPreference(
                    KEY_CONTACT_SYNCED, "false"));
            if (!synced)
                return 0;
        }
        preferences.edit().putInt(PREF_YOUNI_OPEN_TIMES, times).commit();
        return times == 3 ? 1 : 0;
    }
}
