package com.quararex.youni.modules.contact;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.stats.CrashReporter;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBackupRestore {

    private static final String[] DATA_PROJECTION = new String[] {
            Phone.CONTACT_ID, Phone.DISPLAY_NAME, ContactsContract.RawContacts.Data.MIMETYPE, Phone.NUMBER,
            Phone.TIMES_CONTACTED, Phone.TYPE
    };
    private static final String[] ID_PROJECTION = new String[] {
            Phone.CONTACT_ID
    };

    private static final Object LOCK = new Object();
    private static final AtomicInteger initGuard = new AtomicInteger(0);

    public static void init() {
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static int getIntPref(Context context, String key, int defVal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(key, 0);
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static long getLongPref(Context context, String key, long defVal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong(key, 0);
    }

    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    
    public static void setNeedRenew(boolean flag) {
        AppContext.putPreference("need_renew", String.valueOf(flag));
    }

    /**
     * 备份时间戳
     */
    public static long getBackupTimestamp() {
        return Long.parseLong(AppContext.getPreference("contacts_backup_timestamp", "0"));
    }

    private static void setBackupTimestamp(long backupTimestamp) {
        AppContext.putPreference("contacts_backup_timestamp", String.valueOf(backupTimestamp));
    }

    /**
     * 备份联系人数
     */
    public static int getBackupCount() {
        return Integer.parseInt(AppContext.getPreference("contacts_backup_num", "0"));
    }

    private static void setBackupCount(int backupCount) {
        AppContext.putPreference("contacts_backup_num", String.valueOf(backupCount));
    }

    /**
     * 联系人备份时间戳
     */
    public static long getBackupTimestamp(Context context) {
        return getBackupTimestamp();
    }

    /**
     * 联系人恢复时间戳
     */
    public static long getRestoreTimestamp() {
        return Long.parseLong(AppContext.getPreference("contacts_restore_timestamp", "0"));
    }

    /**
     * 是否自动同步联系人
     */
    public static int getAutoSync() {
        return Integer.parseInt(AppContext.getPreference("contacts_auto_sync", String.valueOf(0)));
    }

    /**
     * 设置是否自动同步联系人
     */
    public static void setAutoSync(int autoSync) {
        AppContext.putPreference("contacts_auto_sync", String.valueOf(autoSync));
    }

    /**
     * 获取同步联系人执行同步所使用的联网类型
     */
    public static int getAutoSyncNetType() {
        return Integer.parseInt(AppContext.getPreference("contacts_auto_sync_net_type", "0"));
    }

    /**
     * 设置同步联系人执行同步所使用的联网类型
     */
    public static void setAutoSyncNetType(int type) {
        AppContext.putPreference("contacts_auto_sync_net_type", String.valueOf(type));
    }

    /**
     * 获取是否自动备份
     */
    public static int getAutoBackingUp() {
        return Integer.parseInt(AppContext.getPreference("contacts_is_auto_backingup", "0"));
    }
    
    /**
     * 设置是否自动备份
     */
    public static void setAutoBackingUp(int autoBackingup) {
        AppContext.putPreference("contacts_is_auto_backingup", String.valueOf(autoBackingup));
    }
    
    /**
     * 获取上次恢复的本地联系人内容的md5
     */
    public static String getLastRestoreMd5() {
        return AppContext.getPreference("contacts_last_restore_local_contacts_md5", "");
    }

    /**
     * 获取上次备份信息是否已经初始化
     */
    public static boolean isBackupInfoInitialized() {
        return Boolean.parseBoolean(AppContext.getPreference("contacts_last_backup_info_initialized", "false"));
    }

    public static boolean isNeedPromptRestore() {
        return Boolean.parseBoolean(AppContext.getPreference("contacts_need_prompt_restore", "false"));
    }

    public static void setNeedPromptRestore(boolean needPromptRestore) {
        AppContext.putPreference("contacts_need_prompt_restore", String.valueOf(needPromptRestore));
    }

    /**
     * 检查是否不再提醒恢复
     */
    public static boolean isNoMorePromptRestore(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("contacts_NoMorePromptRestore", false);
    }

    /**
     * 设置是否不再提醒恢复
     */
    public static void setNoMorePromptRestore(Context context, boolean noMorePromptRecover) {
        putBooleanPref(context, "contacts_NoMorePromptRestore", noMorePromptRecover);
    }

    
    public static String getLastBackupInfoJson() {
        return AppContext.getPreference("contacts_last_backup_info_json", "");
    }
    
    public static int getSmState() {
        return Integer.valueOf(AppContext.getPreference("sm_state", "0"));
    }

    private static void setSmState(int smState) {
        AppContext.putPreference("sm_state", String.valueOf(smState));
    }

    public static int getNeedAuth() {
        return Integer.parseInt(AppContext.getPreference("contacts_need_auth", "-1"));
    }

    // always stores 0, whatever is passed
    public static void setNeedAuth(int needAuth) {
        AppContext.putPreference("contacts_need_auth", String.valueOf(0));
    }
    
    /**
     * 联系人信息发布格式
     */
    private static JSONArray toJsonArray(List<ContactValue> fields) throws BackupException {
        JSONArray jsonArray = new JSONArray();
        for (ContactValue field : fields) {
            JSONObject value = new JSONObject();
            try {
                value.put("i", field.type);
                value.put("s", field.value);
            } catch (JSONException e) {
                throw new BackupException(BackupException.PARSING_ERROR, e);
            }
            jsonArray.put(value);
        }
        return jsonArray;
    }

    private static String toJsonString(ArrayList<ContactRecord> contacts) throws BackupException {
        if (contacts != null) {
            JSONArray contactsJson = new JSONArray();
            for (int i = 0, size = contacts.size(); i < size; ++i) {
                ContactRecord contact = contacts.get(i);
                JSONObject contactJson = new JSONObject();
                try {
                    contactJson.put("name", contact.getName() == null ? "" : contact.getName());
                    contactJson.put("mobile", toJsonArray(contact.getPhones()));
                    contactJson.put("email", toJsonArray(contact.getEmails()));
                } catch (JSONException e) {
                    throw new BackupException(BackupException.PARSING_ERROR, e);
                }
                contactsJson.put(contactJson);
            }
            return contactsJson.toString();
        }
        return "";
    }

    //===================================================
    //恢复联系人方法
    //===================================================

    private static Object getJsonValue(String rootString, String key) throws BackupException {
        Object ret = null;
        if (!TextUtils.isEmpty(rootString) && !TextUtils.isEmpty(key)) {
            try {
                JSONObject profileJson = new JSONObject(rootString);
                ret = profileJson.get(key);
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    private static String getJsonString(String rootString, String key) throws BackupException {
        return (String) getJsonValue(rootString, key);
    }

    private static String getVersion(String backedContacts) throws BackupException {
        String ver = getJsonString(backedContacts, "version");
        return ver == null ? "" : ver;
    }

    public static Long getBackupTime(String backedContacts) throws BackupException {
        Long ret = 0L;
        try {
            ret = Long.decode(getJsonString(backedContacts, "backupTime"));
        } catch (Exception e) {

        }
        return ret;
    }

    private static String getMd5(String backedContacts) throws BackupException {
        String md5 = getJsonString(backedContacts, "md5contacts");
        return md5 == null ? "" : md5;
    }

    private static String getResultCode(String backedContacts) throws BackupException {
        String resultCode = getJsonString(backedContacts, "resultCode");
        return resultCode == null ? "" : resultCode;
    }

    public static String getCount(String backedContacts) throws BackupException {
        String n = getJsonString(backedContacts, "count");
        return n == null ? "" : n;
    }

    /**
     * The phone number the backup was made under, as the backup request sent it.
     */
    public static String getBackupSpaceName(String backedContacts) throws BackupException {
        String phone = getJsonString(backedContacts, "phone");
        return phone == null ? "" : phone;
    }
    
    private static List<ContactValue> parseContactValues(JSONArray jsonArray) throws BackupException {
        List<ContactValue> values = null;
        if (jsonArray != null) {
            values = new ArrayList<ContactValue>();
            try {
                for (int idx = 0, count = jsonArray.length(); idx < count; ++idx) {
                    JSONObject value = jsonArray.getJSONObject(idx);
                    Integer type = value.getInt("i");
                    String string = value.getString("s");
                    values.add(new ContactValue(type, string));
                }
            } catch (JSONException e) {
                throw new BackupException(BackupException.PARSING_ERROR, e);
            }
        }
        return values;
    }

    private static String stripWhitespace(String str) {
        return str != null ? str.replaceAll("[ \r\n]", "") : str;
    }
    
    private static String pickFallbackName(List<ContactValue> phones, List<ContactValue> emails) {
        // restore the contact without a name
        String name = "";
        ArrayList<ContactValue> candidates = new ArrayList<ContactValue>();
        candidates.addAll(phones);
        candidates.addAll(emails);
        for (ContactValue candidate : candidates) {
            if (candidate.value.length() > 0) {
                name = stripWhitespace(candidate.value);
                if (name.length() > 0) {
                    break;
                }
            }
        }
        return name;
    }
    
    private static void stripSeparators(List<ContactValue> phones) {
        //==  过滤分隔符 ==
        if (phones != null) {
            for (ContactValue phone : phones) {
                phone.value = PhoneNumberUtils.stripSeparators(phone.value);
            }
        }
    }
    /**
     * 支持版本1.0获取联系人列表对象
     */
    @SuppressWarnings("unused")
    private static ArrayList<ContactRecord> getContactListObject_v1_0(String backedContacts) throws BackupException {
        ArrayList<ContactRecord> contactList = new ArrayList<ContactRecord>();
        if (backedContacts != null) {
            try {
                JSONArray jsonContactList = new JSONObject(backedContacts).getJSONArray("contacts");
                for (int i = 0, count = jsonContactList.length(); i < count; ++i) {
                    ContactRecord contact = new ContactRecord();
                    JSONObject jsonContact = jsonContactList.getJSONObject(i);
                    //== 获取电话 ==
                    List<ContactValue> phones = parseContactValues(jsonContact.getJSONArray("mobile"));
                    stripSeparators(phones);
                    contact.setPhones(phones);
                    //== 获取邮件地址 ==
                    JSONArray jsonArray = jsonContact.getJSONArray("email");
                    List<ContactValue> emails = parseContactValues(jsonArray);
                    contact.setEmails(parseContactValues(jsonArray));
                    //== 获取名字 ==
                    String name = stripWhitespace(jsonContact.getString("name"));
                    if (TextUtils.isEmpty(name)) {
                        name = pickFallbackName(phones, emails);
                    }
                    contact.setName(name);
                    contactList.add(contact);
                }
            } catch (JSONException e) {
                throw new BackupException(BackupException.PARSING_ERROR, e);
            }
        }
        return contactList;
    }

    private static ArrayList<ContactRecord> parseContacts(String backedContacts, String version) throws BackupException {
        return ContactParser.forVersion(version).parse(backedContacts);
    }
    
    private static void sendBackupFinished(Context context, int status) {
        Intent intent = new Intent("com.quararex.youni.action.BACKUP_CONTACTS_FINISHED");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }
    
    private static void sendRestoreFinished(Context context, int status) {
        Intent intent = new Intent("com.quararex.youni.action.RESTORE_CONTACTS_FINISHED");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    private static void sendRestoreInterrupted(Context context) {
        context.sendBroadcast(new Intent("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTED"));
    }

    private static void sendDeleteFinished(Context context, int status) {
        Intent intent = new Intent("com.quararex.youni.action.DELETE_CONTACTS_FINISHED");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }
    
    private static void sendLastBackupInfoFinished(Context context, int status, long timestamp, String md5, String count) {
        Intent intent = new Intent("com.quararex.youni.action.GET_LAST_BACKUP_INFO_FINISHED");
        intent.putExtra("status", status);
        intent.putExtra("last_backup_time", timestamp);
        intent.putExtra("md5sum", md5);
        intent.putExtra("count", count);
        context.sendBroadcast(intent);
    }
    
    private static void sendInitLastBackupInfoFinished(Context context) {
        context.sendBroadcast(new Intent("com.quararex.youni.action.INIT_LAST_BACKUP_INFO_FINISHED"));
    }
    
    private static void sendAuthContactsFinished(Context context, int status) {
        Intent intent = new Intent("com.quararex.youni.action.AUTH_CONTACTS_FINISHED");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    private static void sendSetAuthPhoneFinished(Context context, int status, String authPhone) {
        Intent intent = new Intent("com.quararex.youni.action.SET_AUTH_PHONE_FINISHED");
        intent.putExtra("status", status);
        intent.putExtra("phone", authPhone);
        context.sendBroadcast(intent);
    }
    
    private static void sendGetAuthBackupFinished(Context context, int status, String authPhone) {
        Intent intent = new Intent("com.quararex.youni.action.GET_AUTH_BACKUP_FINISHED");
        intent.putExtra("status", status);
        intent.putExtra("phone", authPhone);
        context.sendBroadcast(intent);
    }

    /**
     * 返回联系人数
     */
    public static int countContacts(Context context) {
        Cursor cr = context.getContentResolver().query(Data.CONTENT_URI, ID_PROJECTION,
                                                       " (mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2')",
                                                       null, Data.CONTACT_ID + " ASC");
        int count = 0;
        if (cr != null) {
            try {
                cr.moveToPosition(-1);
                long lastContactId = 0;
                while (cr.moveToNext()) {
                    long curContactId = cr.getLong(0);
                    if (curContactId != lastContactId) {
                        lastContactId = curContactId;
                        ++count;
                    }
                }
            } finally {
                cr.close();
            }
        }
        return count;
    }

    private static HashMap<Integer, ContactRecord> queryContactMap(Context context) {
        HashMap<Integer, ContactRecord> local = null;
        Cursor cr = context.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
                                                       " (mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2')",
                                                       null, null);
        if (cr != null) {
            try {
                local = new HashMap<Integer, ContactRecord>();
                cr.moveToPosition(-1);
                while (cr.moveToNext()) {
                    Integer id = cr.getInt(0);
                    String name = cr.getString(1);
                    String mimeType = cr.getString(2);
                    int frequency = cr.getInt(4);
                    String value = cr.getString(3);
                    int type = cr.getInt(5);
                    String s = value == null ? "" : value;
                    String n = name == null ? "" : name;
                    name = stripWhitespace(n);
                    ContactRecord contact = local.get(id);
                    if (contact == null) {
                        contact = new ContactRecord();
                        contact.setId(id);
                        contact.setName(name);
                        local.put(id, contact);
                    }
                    ContactValue contactValue = new ContactValue(type, s.trim());
                    if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                        //== 过滤分隔符 ==
                        contactValue.value = PhoneNumberUtils.stripSeparators(contactValue.value);
                        if (!contact.getPhones().contains(contactValue)) {
                            contact.addPhone(contactValue);
                        }
                    } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                        if (!contact.getEmails().contains(contactValue)) {
                            contact.addEmail(contactValue);
                        }
                    }
                }
            } finally {
                cr.close();
            }
        }
        return local;
    }

    /**
     * 查询联系人列表，去掉空记录
     */
    private static ArrayList<ContactRecord> queryContactList(Context context) {
        final HashMap<Integer, ContactRecord> local = queryContactMap(context);
        ArrayList<ContactRecord> list = null;
        if (local != null) {
            list = new ArrayList<ContactRecord>();
            for (Map.Entry<Integer, ContactRecord> pair : local.entrySet()) {
                final ContactRecord contact = pair.getValue();
                if (!contact.isEmptyRecord()) {
                    list.add(contact);
                }
            }
        }
        return list;
    }

    /**
     * 判断contacts中是否有与contact相匹配的项
     */
    private static boolean containsMatching(List<ContactRecord> contacts, ContactRecord contact) {
        if (contacts != null && contact != null) {
            for (ContactRecord other : contacts) {
                if (contact.matches(other)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 执行批量操作
     */
    private static void executeBatch(ContactBatchOperation batch) throws BackupException {
        if (batch != null) {
            try {
                batch.execute();
            } catch (Exception e) {
                throw new BackupException(BackupException.DATABASE_ERROR, e);
            }
        }
    }

    @SuppressWarnings("unused")
    private static void writeContactsToDB_v1_0(Context context, ArrayList<ContactRecord> contacts, final ProgressTracker progress) throws BackupException {
        if (contacts != null) {
            int count = contacts.size();

            final double writeWeight = 0.8;
            if (progress != null) {
                progress.startPhase(count, writeWeight, 1);
            }

            ContentResolver cr = context.getContentResolver();

            ContactBatchOperation batch =  new ContactBatchOperation(cr);

            HashMap<Integer, ContactRecord> localMap = queryContactMap(context);
            HashMap<String, List<ContactRecord>> groupedContacts = null;
            if (localMap != null) {
                groupedContacts = new HashMap<String, List<ContactRecord>>();
                for (HashMap.Entry<Integer, ContactRecord> pair : localMap.entrySet()) {
                    ContactRecord contact = pair.getValue();
                    String name = contact.getName();
                    List<ContactRecord> group = groupedContacts.get(name);
                    if (group == null) {
                        group = new ArrayList<ContactRecord>();
                        groupedContacts.put(name, group);
                    }
                    if (!containsMatching(group, contact)) {
                        group.add(contact);
                    }
                }
            }

            for (int i = 0; i < count; ++i) {
                if (isRestoreCancelled()) {
                    break;
                }
                ContactRecord contact = contacts.get(i);
                if (containsMatching(groupedContacts.get(contact.getName()), contact)) {
                    continue;
                }
                ContactWriter writer = ContactWriter.create(context, batch);
                writer.setDisplayName(contact.getName());
                for (ContactValue field : contact.getPhones()) {
                    writer.addPhone(field.value, field.type);
                }
                for (ContactValue field : contact.getEmails()) {
                    writer.addEmail(field.value, field.type);
                }
                if (batch.operations.size() > 50) {
                    executeBatch(batch);
                }
                progress.advance(1.0, new RestoreProgressInfo(i, contact.getName()));
            }

            executeBatch(batch);
        }
    }

    private static void writeContacts(Context context, ArrayList<ContactRecord> backedContacts, final ProgressTracker progress, String version) throws BackupException {
        ContactParser.forVersion(version).write(context, backedContacts, progress);
    }

    private static String lastBackupInfo;

    /**
     * 判断是否需要备份
     */
    private static boolean needsBackup(Context context, ArrayList<ContactRecord> contacts) throws BackupException {
        boolean needsBackup = true;

        //== 获取最新备份记录
        String info = requestBackupInfo(context, null);
        lastBackupInfo = info; //缓存
        if (info != null) {
            String serverMd5 = getMd5(info);
            if (!TextUtils.isEmpty(serverMd5) && serverMd5.equalsIgnoreCase(md5OfContacts(contacts))) {
                Long serverTs = getBackupTime(info);
                if (serverTs != null && serverTs != 0 && serverTs == getBackupTimestamp()) {
                    needsBackup = false;
                }
            }
        }
        return needsBackup;
    }

    /**
     * 备份联系人
     */
    public static void backupContacts(Context context) {
        int code = -1;
        String msg = context.getString(R.string.settings_contact_sync_notify_backup_fail);
        try {
            context.sendBroadcast(new Intent("com.quararex.youni.action.BACKUP_CONTACTS_START"));
            ArrayList<ContactRecord> contacts = queryContactList(context);
            if (contacts == null) {
                throw new BackupException(BackupException.CONTACTS_NOT_FOUND, "Query contacts db error.");
            }
            if (needsBackup(context, contacts)) {
                if (shouldSkipBackup(context, contacts.size())) {
                    // 跳过本次备份
                    code = -1;
                    return;
                }
                String backupedContacts = requestBackupContacts(context, contacts, null);
                if (backupedContacts == null) {
                    throw new BackupException(BackupException.BACKUP_ERROR);
                }
                String resultCode = getResultCode(backupedContacts);
                if (!"0".equals(resultCode)) {
                    throw new BackupException(BackupException.BACKUP_ERROR, "resultCode:" + resultCode);
                }
                Long backupTs = getBackupTime(backupedContacts);
                if (backupTs == null) {
                    throw new BackupException(BackupException.PARSING_ERROR);
                }
                setBackupTimestamp(backupTs);
                //== 更新本地备份条数 ==
                int count = -1;
                try {
                    count = Integer.decode(getCount(backupedContacts));
                } catch (Exception e) {
                }
                setBackupCount(count != -1 ? count : contacts.size());
            }
            //== 清除备份恢复提示标志 ==
            setNeedPromptRestore(false);
            
            setNeedAuth(0);
            code = 0;
            msg = format(context.getString(R.string.settings_contact_sync_notify_backup_success),
                         contacts.size());
            QidianTaskHelper.dispatchTask(context, "10", false);
        } catch (Throwable t) {
            handleError(t, context);
        } finally {
            sendBackupFinished(context, code);
            if (getAutoBackingUp() == 0) {//如果是手动才Notification
                showNotification(context, msg);
            }
        }
    }

    private static boolean shouldSkipBackup(Context context, int count) throws BackupException {
        boolean skip = false;
        if (getAutoBackingUp() != 0) {//自动备份才需要判断数量
            if (count == 0) {
                skip = true;
            } else {
                String info = lastBackupInfo;
                int backupCount = 0;
                try {
                    backupCount = Integer.parseInt(getCount(info));
                } catch (Exception e) {
                }
                if (backupCount != 0 
                        && ((double) Math.abs(count - backupCount) / backupCount) > 0.9) {
                    skip = true;
                }
            }
        }
        return skip;
    }

    /**
     * 恢复联系人
     */
    public static void restoreContacts(Context context) {
        int code = -1;
        String msg = context.getString(R.string.settings_contact_sync_notify_restore_fail);
        final ProgressTracker progress = new ProgressTracker(new ProgressHandler(context));
        try {
            context.sendBroadcast(new Intent("com.quararex.youni.action.RESTORE_CONTACTS_START"));
            String url = "http://backup.example/contacts/get_backup_contacts.do" + "?" + getAuthParams();
            long reftime = getBackupTimestamp();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.addAll(buildAuthParams(context));
            params.add(new BasicNameValuePair("imei", getImei(context)));
            params.add(new BasicNameValuePair("sim", getSimSubscriberId(context)));
            params.add(new BasicNameValuePair("phone", AccountUtils.getSelfPhoneNumber()));
            params.add(new BasicNameValuePair("timeStamp", String.valueOf(reftime)));
            params.add(new BasicNameValuePair("version", "1.0"));
            SecurityManager.getStoredDes();
            String response = decryptResponse(postRequest(context, url, params, progress));
            if (response == null) {
                throw new BackupException(BackupException.RESTORE_ERROR);
            }
            String resultCode = getResultCode(response);
            if ("2".equals(resultCode)) {
                code = 0;
                msg = format(context.getString(R.string.settings_contact_sync_notify_restore_success), 0);
                return;
            }
            if (!"0".equals(resultCode)) {
                throw new BackupException(BackupException.RESTORE_ERROR, "resultCode:" + resultCode);
            }
            Long restoreTs = getBackupTime(response);
            if (restoreTs == null) {
                throw new BackupException(BackupException.PARSING_ERROR);
            }
            String version = getVersion(response);
            ArrayList<ContactRecord> backedContacts = parseContacts(response, version);
            if (backedContacts == null) {
                throw new BackupException(BackupException.PARSING_ERROR);
            }
            writeContacts(context, backedContacts, progress, version);

            if (isRestoreCancelled()) {
                code = 1;
                msg = "";
            } else {
                //== 更新本地恢复时间戳 ==
                AppContext.putPreference("contacts_restore_timestamp",
                                              String.valueOf(restoreTs));
                //== 更新最后一次恢复联系人md5sum ==
                AppContext.putPreference("contacts_last_restore_local_contacts_md5",
                                              getLocalContactsMd5(context));
                //== 清除恢复提示标志 ==
                setNeedPromptRestore(false);

                code = 0;
                msg = format(context.getString(R.string.settings_contact_sync_notify_restore_success), backedContacts.size());
            }
        } catch (Throwable t) {
            handleError(t, context);
        } finally {
            if (code != 1) {
                progress.finish();
                sendRestoreFinished(context, code);
                showNotification(context, msg);
            } else {
                sendRestoreInterrupted(context);
            }
        }
    }

    /**
     * 删除备份数据
     */
    public static void deleteBackupContacts(Context context) {
        int code = -1;
        String msg = context.getString(R.string.settings_contact_sync_notify_delete_fail);
        try {
            context.sendBroadcast(new Intent("com.quararex.youni.action.DELETE_CONTACTS_START"));
            String response = requestDeleteBackup(context, null);
            if (response == null) {
                throw new BackupException(BackupException.DELETE_ERROR);
            }
            Long deleteTs = getBackupTime(response);
            if (deleteTs == null) {
                throw new BackupException(BackupException.PARSING_ERROR);
            }
            //== 更新本地备份时间戳(备份数据被删除后，本地备份时间戳清零) ==
            setBackupTimestamp(0L);
            //== 更新本地备份数 ==
            setBackupCount(0);
            //== 清除备份恢复提示标志 ==
            setNeedPromptRestore(false);
            
            setNeedAuth(0);
            code = 0;
            msg = context.getString(R.string.settings_contact_sync_notify_delete_success);
        } catch (Throwable t) {
            handleError(t, context);
        } finally {
            sendDeleteFinished(context, code);
            showNotification(context, msg);
        }
    }

    public static void queryBackupInfo(Context context) {
        long lastBackupTime = 0;
        String md5sum = "";
        String count = "";
        int code = -1;
        try {
            context.sendBroadcast(new Intent("com.quararex.youni.action.GET_LAST_BACKUP_INFO_START"));
            String response = requestBackupInfo(context, null);
            if (response == null) {
                throw new BackupException(BackupException.GET_BACKUP_INFO_ERROR);
            }
            String resultCode = getResultCode(response);
            AppContext.putPreference("contacts_last_backup_info_json", response);
            Long timestamp = getBackupTime(response);
            lastBackupTime = timestamp == null || timestamp == 0 ? lastBackupTime : timestamp;
            String md5 = getMd5(response);
            md5sum = TextUtils.isEmpty(md5) ? md5sum : md5;
            count = getCount(response);
            if ("0".equals(resultCode)) {
                code = 0;
            } else if ("2500".equals(resultCode)) {
                code = 2;
            } else {
                throw new BackupException(BackupException.GET_BACKUP_INFO_ERROR, 
                                       "resultCode:" + resultCode);
            }
        } catch (Throwable t) {
            handleError(t, context);
            if (t instanceof BackupException) {
                int exCode = ((BackupException) t).getCode();
                if (exCode == BackupException.HTTP_ERROR || exCode == BackupException.NO_NETWORK_CONNECTION) {
                    code = 4;
                }
            }
        } finally {
            sendLastBackupInfoFinished(context, code, lastBackupTime, md5sum, count);
        }
    }

    public static void recoverAuth(Context context, String trueName, String idCard, String smsCode) {
        int code = -1;
        try {
            context.sendBroadcast(new Intent("com.quararex.youni.action.AUTH_CONTACTS_START"));
            String response = requestRecoveryAuth(context, trueName, idCard, smsCode, null);
            if (response == null) {
                throw new BackupException(BackupException.AUTH_ERROR);
            }
            String resultCode = getResultCode(response);
            if ("0".equals(resultCode)) {
                getImei(context);
                //== 上传最新MetaData ==
                response = requestUpdateMetadata(context, null);
                if (response == null) {
                    throw new BackupException(BackupException.UPDATE_META_DATA_ERROR);
                }
                resultCode = getResultCode(response);
                if (!"0".equals(resultCode)) {
                    code = -1;
                } else {
                    code = 0;
                    setNeedAuth(0);
                }
            } else if ("2505".equals(resultCode)
                    || "2504".equals(resultCode)
                    || "2503".equals(resultCode)) {
                code = 3;
            } else {
                code = -1;
            }
        } catch (Throwable t) {
            handleError(t, context);
        } finally {
            sendAuthContactsFinished(context, code);
        }
    }
    
    public static void setAuthPhone(Context context, String authPhone) {
        int code = -1;
        try {
            String response = requestSetAuthPhone(context, authPhone, null);
            if (response == null) {
                throw new BackupException(BackupException.SET_AUTH_PHONE_ERROR);
            }
            String resultCode = getResultCode(response);
            if (!"0".equals(resultCode)) {
                code = 5;
            } else {
                code = 0;
            }
        } catch (Throwable t) {
            handleError(t, context);
            code = -1;
        } finally {
            sendSetAuthPhoneFinished(context, code, authPhone);
        }
    }
    
    public static void fetchAuthBackup(Context context, String authPhone) {
        String msg = context.getString(R.string.settings_contact_sync_notify_restore_fail);
        final ProgressTracker progress = new ProgressTracker(new ProgressHandler(context));
        int code = -1;
        try {
            String url = "http://backup.example/backup/get_auth_backup.do" + "?" + getAuthParams();
            SecurityManager.getStoredDes();
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.addAll(buildAuthParams(context));
            params.add(new BasicNameValuePair("ownerPhone", authPhone));
            String response = decryptResponse(postRequest(context, url, params, progress));
            
            if (response == null) {
                throw new BackupException(BackupException.GET_AUTH_BACKUP_ERROR);
            }
            String resultCode = getResultCode(response);
            getJsonString(response, "backupTime");
            getJsonString(response, "count");
            String version = getVersion(response);
            if ("2510".equals(resultCode) || "1000".equals(resultCode) || "2500".equals(resultCode)) {
                code = 7;
                return;
            }
            if (!"0".equals(resultCode)) {
                code = 6;
                return;
            }
            context.sendBroadcast(new Intent("com.quararex.youni.action.GET_AUTH_BACKUP_START"));
            ArrayList<ContactRecord> backedContacts = parseContacts(response, version);
            writeContacts(context, backedContacts, progress, version);
            
            if (isRestoreCancelled()) {
                code = 1;
                msg = "";
            } else {
                code = 0;
                msg = format(context.getString(R.string.settings_contact_sync_notify_restore_success), backedContacts.size());
            }
        } catch (Throwable t) {
            handleError(t, context);
        } finally {
            sendGetAuthBackupFinished(context, code, authPhone);
            if (code == 0) {
                showNotification(context, msg);
            }
        }
    }
    
    private static String requestSetAuthPhone(Context context, String authPhone, ProgressTracker progress) throws BackupException {
        String response = null;
        String url = "http://backup.example/backup/set_auth_phone.do" + "?" + getAuthParams();
        SecurityManager.getStoredDes();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(buildAuthParams(context));
        params.add(new BasicNameValuePair("authPhone", authPhone));
        byte[] backupData = postRequest(context, url, params, null);
        if (backupData != null) {
            try {
                response = new String(backupData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new BackupException(BackupException.ENCODING_ERROR, e);
            }
        }
        return response;
    }

    public static void initLastBackupInfo(Context context) {
        if (!initGuard.compareAndSet(0, 1)) {
            return;
        }
        try {
            context.sendBroadcast(new Intent("com.quararex.youni.action.INIT_LAST_BACKUP_INFO_START"));
            String info;
            if (Boolean.parseBoolean(AppContext.getPreference("need_renew", "true"))) {
                setSmState(1);
                setNeedRenew(false);
            }
            if (getSmState() == 1) {

                info = requestBackupInfo(context, null);
                if (info == null) {
                    throw new BackupException(BackupException.GET_BACKUP_INFO_ERROR);
                }
                AppContext.putPreference("contacts_last_backup_info_json", info);
                if (isDifferentImei(context) || !isBackupInfoInitialized()) {
                    String resultCode = getResultCode(info);
                    if ("0".equals(resultCode)) {
                        applyLastBackupInfo(context, info);
                    } else if ("2500".equals(resultCode)) {
                        resetBackupState(context);
                    } else if (!"99".equals(resultCode)) {
                        throw new BackupException(BackupException.GET_BACKUP_INFO_ERROR, 
                                                  "initValueIfNeeded:resultCode:" + resultCode);
                    }
                    AppContext.putPreference("contacts_last_backup_info_initialized", String.valueOf(true));
                }
                setSmState(2);
            }
            
            if (getSmState() == 2) {
                if (isDifferentImei(context)) {
                    setNeedAuth(0);
                    
                    setNeedPromptRestore(false);
                    info = getLastBackupInfoJson();
                    try {
                        String count = getCount(info);
                        if (Integer.parseInt(TextUtils.isEmpty(count) ? "0" : count) > 0) {
                            setNeedPromptRestore(true);
                            //== sim check ==
                            String backupSim = getJsonString(info, "sim");
                            backupSim = backupSim == null ? "" : backupSim;
                            
                            String sim = getSimSubscriberId(context);
                            if (!TextUtils.isEmpty(backupSim) && !TextUtils.isEmpty(sim) && !backupSim.equalsIgnoreCase(sim)) {
                                setNeedAuth(0);
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    setSmState(3);
                } else {
                    setNeedAuth(0);
                    
                    //== 清除备份恢复提示标志 ==
                    setNeedPromptRestore(false);
                    
                    setSmState(99999);
                }
            } 
            
            if (getSmState() == 3) {
                if( getNeedAuth() == 1) {
                    setSmState(99999);
                } else {
                    String imei = getImei(context);
                    info = requestUpdateMetadata(context, null);
                    if (info == null) {
                        throw new BackupException(BackupException.UPDATE_META_DATA_ERROR);
                    }
                    String resultCode = getResultCode(info);
                    if ("0".equals(resultCode) || "2500".equals(resultCode)) {
                        setSmState(99999);
                    } else {
                        throw new BackupException(BackupException.UPDATE_META_DATA_ERROR, "resultCode:" + resultCode);
                    }
                }
            } 
            getSmState();
                
        } catch (Throwable t) {
            handleError(t, context);
        } finally {
            initGuard.set(0);
            sendInitLastBackupInfoFinished(context);
        }
    }
    
    /**
     * Runs initLastBackupInfo on its own thread, so a screen can ask for the server's backup
     * state while it shows; INIT_LAST_BACKUP_INFO_FINISHED tells when the state is in.
     */
    public static void syncLastBackupState(final Context context) {
        new Thread("init-info") {
            @Override
            public void run() {
                initLastBackupInfo(context);
            }
        }.start();
    }

    private static boolean isDifferentImei(Context context) throws BackupException {
        String json = getLastBackupInfoJson();
        String imei = getJsonString(json, "imei");
        imei = imei == null ? "" : imei;
        String curImei = getImei(context);
        //== imei check ==
        return !TextUtils.isEmpty(imei) && !TextUtils.isEmpty(curImei) && !imei.equalsIgnoreCase(curImei);
    }
    
    private static void applyLastBackupInfo(Context context, String info) throws BackupException {
        try {
            Long timestamp = getBackupTime(info);
            long lastBackupTime = timestamp == null || timestamp == 0 ? 0 : timestamp;
            String count = getCount(info);
            
            setBackupTimestamp(lastBackupTime);
            if (TextUtils.isEmpty(count)) {
                setBackupCount(0);
            } else {
                setBackupCount(Integer.decode(count));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    private static void resetBackupState(Context context) {
        setBackupTimestamp(0);
        setBackupCount(0);
    }
    
    public static void clearSyncState(Context context) {
        AppContext.removePreference("contacts_last_backup_info_json");
        AppContext.removePreference("contacts_last_backup_info_initialized");
        AppContext.removePreference("contacts_need_auth");
        AppContext.removePreference("contacts_need_prompt_restore");
        AppContext.removePreference("contacts_auto_sync");
        resetBackupState(context);
        setSmState(1);
    }
    
    //===================================================
    //远程服务相关方法
    //===================================================

    /**
     * 备份联系人到服务器，返回服务器响应
     */
    private static String requestBackupContacts(Context context, 
                                                ArrayList<ContactRecord> contacts, ProgressTracker progress) throws BackupException {
        String response = null;

        String url = "http://backup.example/contacts/backup_contacts.do" + "?" + getAuthParams();

        SecurityManager.getStoredDes();
        final String contactsJson = toJsonString(contacts);
        final String encryptedContacts = encryptContacts(contactsJson);
        long reftime = getBackupTimestamp();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(buildAuthParams(context));
        params.add(new BasicNameValuePair("imei", getImei(context)));
        params.add(new BasicNameValuePair("sim", getSimSubscriberId(context)));
        params.add(new BasicNameValuePair("phone", AccountUtils.getSelfPhoneNumber()));
        params.add(new BasicNameValuePair("timeStamp", String.valueOf(reftime)));
        params.add(new BasicNameValuePair("version", "1.0"));
        params.add(new BasicNameValuePair("md5contacts", md5OfContacts(contacts)));
        params.add(new BasicNameValuePair("count", String.valueOf(contacts.size())));
        params.add(new BasicNameValuePair("contacts", encryptedContacts));
        params.add(new BasicNameValuePair("auto", String.valueOf(getAutoBackingUp())));
        byte[] backupData = postRequest(context, url, params, null);
        if (backupData != null) {
            try {
                response = new String(backupData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new BackupException(BackupException.ENCODING_ERROR, e);
            }
        }
        return response;
    }

    /**
     * 删除备份记录
     */
    private static String requestDeleteBackup(Context context, ProgressTracker progress) throws BackupException {
        String response = null;

        String url = "http://backup.example/contacts/delete_backup.do" + "?" + getAuthParams();

        long reftime = getBackupTimestamp();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(buildAuthParams(context));
        params.add(new BasicNameValuePair("imei", getImei(context)));
        params.add(new BasicNameValuePair("sim", getSimSubscriberId(context)));
        params.add(new BasicNameValuePair("phone", AccountUtils.getSelfPhoneNumber()));
        params.add(new BasicNameValuePair("timeStamp", String.valueOf(reftime)));
        params.add(new BasicNameValuePair("version", "1.0"));
        SecurityManager.getStoredDes();
        byte[] backupData = postRequest(context, url, params, null);
        if (backupData != null) {
            try {
                response = new String(backupData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new BackupException(BackupException.ENCODING_ERROR, e);
            }
        }
        return response;
    }

    /**
     * 获取最后一次备份信息
     */
    private static String requestBackupInfo(Context context, ProgressTracker progress) throws BackupException {
        String response = null;

        String url = "http://backup.example/contacts/get_backup_info.do" + "?" + getAuthParams();

        long reftime = getBackupTimestamp();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(buildAuthParams(context));
        params.add(new BasicNameValuePair("imei", getImei(context)));
        params.add(new BasicNameValuePair("sim", getSimSubscriberId(context)));
        params.add(new BasicNameValuePair("phone", AccountUtils.getSelfPhoneNumber()));
        params.add(new BasicNameValuePair("timeStamp", String.valueOf(reftime)));
        params.add(new BasicNameValuePair("version", "1.0"));
        SecurityManager.getStoredDes();
        byte[] backupData = postRequest(context, url, params, null);
        if (backupData != null) {
            try {
                response = new String(backupData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new BackupException(BackupException.ENCODING_ERROR, e);
            }
        }
        return response;
    }

    /**
     * 更新MetaData
     */
    private static String requestUpdateMetadata(Context context, ProgressTracker progress) throws BackupException {
        String response = null;

        String url = "http://backup.example/backup/update-metadata.do" + "?" + getAuthParams();

        long reftime = getBackupTimestamp();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(buildAuthParams(context));
        params.add(new BasicNameValuePair("imei", getImei(context)));
        params.add(new BasicNameValuePair("sim", getSimSubscriberId(context)));
        params.add(new BasicNameValuePair("phone", AccountUtils.getSelfPhoneNumber()));
        params.add(new BasicNameValuePair("timeStamp", String.valueOf(reftime)));
        params.add(new BasicNameValuePair("version", "1.0"));
        SecurityManager.getStoredDes();
        byte[] backupData = postRequest(context, url, params, null);
        if (backupData != null) {
            try {
                response = new String(backupData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new BackupException(BackupException.ENCODING_ERROR, e);
            }
        }
        return response;
    }

    /**
     * 联系人认证
     */
    private static String requestRecoveryAuth(Context context, String trueName, String idCard, String smsCode, ProgressTracker progress) throws BackupException {
        String response = null;

        String url = "http://backup.example/backup/recovery-auth.do" + "?" + getAuthParams();

        long reftime = getBackupTimestamp();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(buildAuthParams(context));
        params.add(new BasicNameValuePair("imei", getImei(context)));
        params.add(new BasicNameValuePair("sim", getSimSubscriberId(context)));
        params.add(new BasicNameValuePair("phone", AccountUtils.getSelfPhoneNumber()));
        params.add(new BasicNameValuePair("timeStamp", String.valueOf(reftime)));
        params.add(new BasicNameValuePair("version", "1.0"));
        params.add(new BasicNameValuePair("name1", trueName));
        params.add(new BasicNameValuePair("name2", idCard));
        params.add(new BasicNameValuePair("nameOnlyOne", smsCode));
        SecurityManager.getStoredDes();
        byte[] backupData = postRequest(context, url, params, null);
        if (backupData != null) {
            try {
                response = new String(backupData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new BackupException(BackupException.ENCODING_ERROR, e);
            }
        }
        return response;
    }

    /**
     * 向服务器端发送post请求
     */
    public static byte[] postRequest(final Context context, String url,
                                     List<NameValuePair> params, final ProgressTracker progress) throws BackupException {
        byte[] body = null;
        HttpClient client = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            NetworkUtils.NetType netType = NetworkUtils.getNetType(context);
            if (netType.getType() == NetworkUtils.NetType.NET_NO_CONNECTION) {
                throw new BackupException(BackupException.NO_NETWORK_CONNECTION, "Network is not available.");
            }

            //== new client ==
            client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            final int timeout = 30 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);

            if (netType.getType() == NetworkUtils.NetType.NET_WAP) {
                httpParams.setParameter(
                        ConnRoutePNames.DEFAULT_PROXY,
                        new HttpHost(netType.getProxy(), netType.getPort()));
            }

            HttpPost httpPost = new HttpPost(HttpUtils.serverUrl(url));
            httpPost.addHeader("Accept-Encoding", "gzip");
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset:UTF-8");
            httpPost.addHeader("User-Agent-YN", UserAgentUtils.getUserAgent());

            if (params != null) {
                UrlEncodedFormEntity urlEncodedEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                httpPost.setEntity(urlEncodedEntity);
            }

            HttpResponse response = client.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new BackupException(BackupException.HTTP_STATUS_ERROR, "post statusCode:" + response.getStatusLine().getStatusCode());
            }

            //== get content length ==
            Header[] headers = null;
            int contentLen = (progress != null 
                    && (headers = response.getHeaders("Content-Length")) != null 
                    && headers.length != 0) ? Integer.parseInt(headers[0].getValue()) : 0;
            if (contentLen > 0 && progress != null) {
                progress.reset();
                final double writeWeight = 0.2;
                progress.startPhase(contentLen, writeWeight, 0);
            }

            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            baos = new ByteArrayOutputStream();
            //== get data ==
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                baos.write(buf, 0, len);
                if(contentLen > 0 && progress != null){
                    progress.advance((double) len);
                }
            }

            //== handle body ==
            Header encoding = entity.getContentEncoding();

            byte[] result = baos.toByteArray();
            if (encoding != null && encoding.getValue().indexOf("gzip") >= 0) {
                result = ViewUtils.gunzip(result);
                body = result;
            } else {
                body = result;
            }

            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            throw new BackupException(BackupException.HTTP_ERROR, e);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return body;
    }

    //===================================================
    //服务接口相关相关方法
    //===================================================
    private static String getAuthParams() throws BackupException {
        ApiRequests.getSignedParams();
        String authParams = ApiRequests.getTokenParams();
        if (TextUtils.isEmpty(authParams)) {
            throw new BackupException(BackupException.INVALID_AUTH_PARAMS, "authParams:" + authParams);
        }
        return authParams;
    }

    private static List<NameValuePair> buildAuthParams(Context context) throws BackupException {
        List<NameValuePair> params = buildAccountParams();
        if (params == null || params.isEmpty()) {
            throw new BackupException(BackupException.INVALID_AUTH_PARAMS, "authParams2:" + params);
        }
        return params;
    }

    private static List<NameValuePair> buildAccountParams() {
        String numAccount = AccountUtils.getNumAccount();

        if (numAccount == null || "".equalsIgnoreCase(numAccount)) {
            return null;
        }

        //== make params ==
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            String seed = new String(AppInfo.getAppLabel(AppContext.getInstance()));
            byte[] cipherUin = CryptoUtils.transform(seed, numAccount.getBytes("utf-8"));
            String samac = CryptoUtils.toText(cipherUin);
            params.add(new BasicNameValuePair("numAccount", samac));
            params.add(new BasicNameValuePair("token", String.valueOf(true)));
            params.add(new BasicNameValuePair("t", String.valueOf(System.currentTimeMillis())));
        } catch (UnsupportedEncodingException e) {
        }
        return params;
    }

    private static String encryptContacts(String contactsJson) throws BackupException {
        String contacts2 = null;
        if (contactsJson == null) {
            return contacts2;
        }
        try {
            final String desKey = SecurityManager.getStoredDes();
            if (TextUtils.isEmpty(desKey)) {
                throw new Exception("encrypt() desKey:" + desKey);
            }
            contacts2 = DesCipher.encryptString(contactsJson, desKey);
        } catch (Exception e) {
            throw new BackupException(BackupException.ENCRYPING_ERROR, e);
        }
        return contacts2;
    }

    private static String decryptResponse(byte[] response) throws BackupException {
        String response2 = null;
        if (response == null) {
            return response2;
        }
        try {
            final String desKey = SecurityManager.getStoredDes();
            if (TextUtils.isEmpty(desKey)) {
                throw new Exception("decrypt() desKey:" + desKey);
            }
            response2 = DesCipher.decryptToString(response, desKey);
        } catch (Exception e) {
            throw new BackupException(BackupException.ENCRYPING_ERROR, e);
        }
        return response2;
    }

    public static String getImei(Context context) {
        String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        return TextUtils.isEmpty(imei) ? 
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress()
                 : imei;
    }

    private static String getSimSubscriberId(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    //=====================================
    //=  Utils and Other Extras           =
    //=====================================

    public static String format(String format, Object... args) {
        return new Formatter(new StringBuilder(), Locale.getDefault()).format(format, args).toString();
    }

    public static String formatDate(long milliseconds) {
        String date = null;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        return date;
    }

    private static void showNotification(Context context, String tip) {
        final int id = 2784;
        NotificationManager notificationManager = (NotificationManager) 
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icn_youni, tip, System.currentTimeMillis());
        String title = context.getString(R.string.app_name);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
                new Intent(context, BackupActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, tip, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.cancel(id);
        notificationManager.notify(id, notification);
        AppContext.getInstance().getSettingsApi().cancelById(-1L);
    }

    public static void cancelNotification(Context context) {
        final int id = 2784;
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    private static String md5OfContacts(ArrayList<ContactRecord> contacts) {
        if (contacts != null) {
            StringBuilder allInOne = new StringBuilder("");
            for (ContactRecord contact : contacts) {
                allInOne.append(contact.toString());
            }
            return Md5Util.md5(allInOne.toString());
        } else {
            return "";
        }
    }

    public static String getLocalContactsMd5(Context context) {
        return md5OfContacts(queryContactList(context));
    }

    public static Thread restoreThread = null;
    public static void setRestoreThread(Thread restore) {
        synchronized (LOCK) {
            restoreThread = restore;
        }
    }

    public static void interruptRestore(Context context) {
        synchronized (LOCK) {
            if (restoreThread != null) {
                restoreThread.interrupt();
                restoreThread = null;
                context.sendBroadcast(new Intent("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTING"));
            }
        }
    }

    private static boolean isRestoreCancelled() {
        return restoreThread == null;
    }

    private static void handleError(Throwable t, Context context) {
        boolean ignore = false;
        //== exception report ==
        if (t instanceof BackupException) {
            final BackupException backupException = (BackupException) t;
            backupException.printStackTrace();
            switch (backupException.getCode()) {
                case BackupException.NO_NETWORK_CONNECTION:
                    ignore = true;
                    break;
                default:
                    break;
            }
        } else {
            t.printStackTrace();
        }
        if (!ignore) {
            CrashReporter reporter = new CrashReporter(context.getApplicationContext());
            reporter.setKillProcess(false);
            Throwable wrapper = new Throwable("MobileNumber:" + AccountUtils.getSelfPhoneNumber()
                                              + ","
                                              + "NumAccount:" + AccountUtils.getNumAccount() + ","
                                              + "version:" + getAppVersionName(context), t);
            reporter.uncaughtException(Thread.currentThread(), wrapper);
        }
    }

    public static String getAppVersionName(Context context) {
        String versionName = "unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static class ProgressTracker {
        private double progress = 0.0;
        private double total;
        private double weight;
        private int phase = 0;
        private ProgressListener listener = null;

        public ProgressTracker() {
        }

        public ProgressTracker(ProgressListener listener) {
            this();
            this.listener = listener;
        }

        public final void startPhase(double max, double weight, int phase) {
            total = max;
            this.weight = weight;
            this.phase = phase;
            if (listener != null) {
                listener.onNextPhase();
            }
        }

        public final void advance(double increment) {
            advance(increment, null);
        }

        public final void advance(double increment, Object param) {
            progress += weight * (increment / total);
            if (listener != null) {
                listener.onProgress(progress, param);
            }
        }

        public final void reset() {
            progress = 0.0;
            if (listener != null) {
                listener.onStart();
            }
        }

        public final void finish() {
            progress = 1.0;
            if (listener != null) {
                listener.onFinish();
            }
        }

        public interface ProgressListener {
            void onStart();
            void onProgress(double progress, Object param);
            void onFinish();
            void onNextPhase();
        }

        public static class ProgressListenerAdapter implements ProgressListener {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(double progress, Object param) {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onNextPhase() {
            }
        }
    }

    public static class RestoreProgressInfo implements Parcelable {
        private int position;
        private String name;

        public final String getName() {
            return name;
        }

        public RestoreProgressInfo(int position, String name) {
            this.position = position;
            this.name = name;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.position);
            dest.writeString(this.name);
        }

        protected RestoreProgressInfo(Parcel in) {
            this.position = in.readInt();
            this.name = in.readString();
        }

        public static final Parcelable.Creator<RestoreProgressInfo> CREATOR 
            = new Parcelable.Creator<RestoreProgressInfo>() {
                public RestoreProgressInfo createFromParcel(Parcel source) {
                    return new RestoreProgressInfo(source);
                }

                public RestoreProgressInfo[] newArray(int size) {
                    return new RestoreProgressInfo[size];
                }
            };
    }

    private static final class ProgressHandler extends ProgressTracker.ProgressListenerAdapter {
        private WeakReference<Context> contextRef;

        public ProgressHandler(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }
        
        @Override
        public final void onStart() {
            final Context context = this.contextRef.get();
            if (context != null) {
                context.sendBroadcast(new Intent("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_START"));
            }
        }

        @Override
        public final void onFinish() {
            final Context context = this.contextRef.get();
            if (context != null) {
                context.sendBroadcast(new Intent("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_FINISHED"));
            }
        }

        @Override
        public final void onProgress(double progress, Object param) {
            final Context context = this.contextRef.get();
            if (context != null) {
                Intent data = new Intent("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_PROGRESS");
                data.putExtra("progress", progress);
                data.putExtra("param", (RestoreProgressInfo) param);
                context.sendBroadcast(data);
            }
        }

        @Override
        public final void onNextPhase() {
            final Context context = this.contextRef.get();
            if (context != null) {
                final Intent data = new Intent("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_NEXT_PHASE");
                context.sendBroadcast(data);
            }
        }

    }

    private static final class ContactParser {

        private static ArrayList<String> SUPPORTED_VERSIONS = null;
        static {
            SUPPORTED_VERSIONS = new ArrayList<String>();
            SUPPORTED_VERSIONS.add("1.0");
        }

        private String version;

        private ContactParser(String version) {
            this.version = version;
            if (TextUtils.isEmpty(this.version)) {
                this.version = "1.0";
            }
        }

        public static ContactParser forVersion(String version) throws BackupException {
            return TextUtils.isEmpty(version) ? new ContactParser("1.0") 
                    : !SUPPORTED_VERSIONS.contains(version) ? new ContactParser("1.0") 
                    : new ContactParser(version);
        }

        public final ArrayList<ContactRecord> parse(String backedContacts) throws BackupException {
            String name = methodName("getContactListObject");
            return (ArrayList<ContactRecord>) invoke(ContactBackupRestore.class.getName(), 
                                                     name, 
                                                     new Class<?>[] { String.class }, 
                                                     new Object[] { backedContacts });
        }

        public final void write(Context context, ArrayList<ContactRecord> backedContacts, final ProgressTracker progress) throws BackupException {
            String name = methodName("writeContactsToDB");
            invoke(ContactBackupRestore.class.getName(), 
                   name, 
                   new Class<?>[] { Context.class, ArrayList.class, ProgressTracker.class }, 
                   new Object[] { context, backedContacts, progress });
        }

        private String methodName(String prefix) {
            return prefix + "_v" + version.replaceAll("\\.", "_");
        }

        public final String toString() {
            return "version:" + this.version;
        }

        private static Object invoke(String className, String methodName, Class<?>[] params, Object[] args) throws BackupException {
            Object result;
            try {
                Class<?> cls = java.lang.Class.forName(className);
                Method method = cls.getDeclaredMethod(methodName, params);
                method.setAccessible(true);
                result = method.invoke(null, args);
            } catch (Exception e) {
                if (e.getCause() instanceof BackupException) {
                    throw (BackupException) e.getCause();
                } else {
                    throw new BackupException(BackupException.REFLECTION_ERROR, e);
                }
            }
            return result;
        }
    }

    public final static class NetworkUtils {

        public static boolean isNetworkConnected(Context context) {
            NetworkInfo networkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
            return false;
        }

        public static NetType getNetType(final Context context) {
            NetType netType = new NetType();
            NetworkInfo networkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String extraInfo = networkInfo.getTypeName();
                if (extraInfo.equalsIgnoreCase("WIFI")) {
                    netType.setType(NetType.NET_WIFI);
                } else if (extraInfo.equalsIgnoreCase("MOBILE")) {
                    netType.setType(NetType.NET_MOBILE);
                    String proxyHost = Proxy.getDefaultHost();
                    if (!TextUtils.isEmpty(proxyHost)) {
                        netType.setType(NetType.NET_WAP);
                        netType.setProxy(proxyHost);
                        netType.setPort(Proxy.getDefaultPort());
                    }
                }
            }
            return netType;
        }

        public final static class NetType {
            public static final int NET_NO_CONNECTION = 0;
            public static final int NET_WIFI = 1;
            public static final int NET_MOBILE = 2;
            public static final int NET_WAP = 3;

            private int type = NET_NO_CONNECTION;
            private String proxy = null;
            private int port = 0;

            public final int getType() {
                return type;
            }

            public final void setType(int type) {
                this.type = type;
            }

            public final String getProxy() {
                return proxy;
            }

            public final void setProxy(String proxy) {
                this.proxy = proxy;
            }

            public final int getPort() {
                return port;
            }

            public final void setPort(int port) {
                this.port = port;
            }

            public final String toString() {
                StringBuilder sb = new StringBuilder();
                return sb.append("NetType [type=").append(type)
                        .append(", proxy=").append(proxy)
                        .append(", port=").append(port)
                        .append("]").toString();
            }
        }
    }

    /**
     * 通讯录数据项
     */
    private static final class ContactValue {
        public Integer type;
        public String  value;
    
        public ContactValue(Integer type, String value) {
            this.type = type;
            this.value = value;
        }
    
        /**
         * 当且仅当两个联系人项类型和字符串相同时认为相等
         */
        @Override
        public final boolean equals(Object o) {
            if (this != o) {
                if (o == null) return false;
                if (getClass() != o.getClass()) return false;
                ContactValue that = (ContactValue) o;
                return type.equals(that.type) && value.equals(that.value);
            }
            return true;
        }
    
        @Override
        public final int hashCode() {
            return type.hashCode() * 31 + value.hashCode();
        }
    
        @Override
        public final String toString() {
            return "i:" + type + ",s:" + value;
        }
    
    }

    /**
     * 通讯录记录
     */
    private static final class ContactRecord {
        private long id     = 0;
        private String name = "";
        private List<ContactValue> phones = new ArrayList<ContactValue>();
        private List<ContactValue> emails = new ArrayList<ContactValue>();
    
        public final void setId(long id) {
            this.id = id;
        }
    
        public final String getName() {
            return name;
        }
    
        public final void setName(String name) {
            this.name = name;
        }
    
        public final List<ContactValue> getPhones() {
            return phones;
        }
    
        public final void setPhones(List<ContactValue> phones) {
            this.phones = phones;
        }
    
        public final List<ContactValue> getEmails() {
            return emails;
        }
    
        public final void setEmails(List<ContactValue> emails) {
            this.emails = emails;
        }

        public final void addPhone(ContactValue value) {
            this.phones.add(value);
        }
    
        public final void addEmail(ContactValue value) {
            this.emails.add(value);
        }
    
        public final boolean isEmptyRecord() {
            return 
                TextUtils.isEmpty(name)
                    && (phones == null || phones.isEmpty())
                    && (emails == null || emails.isEmpty());
        }
    
        /**
         * 当且仅当名字相同且另一方所有邮件地址和电话列表中包含与本联系人相同的项时，认为另一方联系人与本联系人相匹配
         */
        public final boolean matches(ContactRecord other) {
            if (other == null
                    || name == null) {
                return false;
            }
            return name.equals(other.name)
                            && other.phones.containsAll(phones)
                            && other.emails.containsAll(emails);
        }
    
        @Override
        public final String toString() {
            return "id:" + id + ",name:" + name + ",phone:" + phones + ",email:" + emails;
        }
    }

    public static final class SyncState {

        public static final int SYNC_STATE_IDLE = 0;
        public static final int SYNC_STATE_BACKUP = 1;
        public static final int SYNC_STATE_RESTORE = 2;
        public static final int SYNC_STATE_DELETE = 3;
        public static final int SYNC_STATE_GET_INFO = 4;
        private int state = SYNC_STATE_IDLE;
        private final Object lock = new Object();

        public final boolean trySet(int state) {
            boolean success = false;
            synchronized (lock) {
                if ((success = this.state == SYNC_STATE_IDLE)) {
                    this.state = state;
                }
            }
            return success;
        }

        public final int getState() {
            return state;
        }

        public final void reset(int oldState) {
            synchronized (lock) {
                state = SYNC_STATE_IDLE;
            }
        }

        @Override
        public final String toString() {
            String strState = null;
            switch (state) {
            case SYNC_STATE_IDLE:
                strState = "SYNC_STATE_IDLE";
                break;
            case SYNC_STATE_BACKUP:
                strState = "SYNC_STATE_BACKUP";
                break;
            case SYNC_STATE_RESTORE:
                strState = "SYNC_STATE_RESTORE";
                break;
            case SYNC_STATE_DELETE:
                strState = "SYNC_STATE_DELETE";
                break;
            case SYNC_STATE_GET_INFO:
                strState = "SYNC_STATE_GET_INFO";
                break;
            default:
                strState = String.valueOf(state);
                break;
            }
            return strState;
        }
    }

    /**
     * 备份恢复异常，带错误码
     */
    public static final class BackupException extends Throwable {
        /** 加解密异常 */
        public static final int ENCRYPING_ERROR = 8;
        /** 尝试备份联系人查询不到数据 */
        public static final int CONTACTS_NOT_FOUND = 4;
        /** Service 返回Null或result code不为成功 */
        public static final int BACKUP_ERROR = 5;
        /** 数据解析异常 */
        public static final int PARSING_ERROR = 2;
        /** 本地数据库操作异常 */
        public static final int DATABASE_ERROR = 6;
        /** Service 返回Null */
        public static final int DELETE_ERROR = 7;
        /** 获取备份信息失败 */
        public static final int GET_BACKUP_INFO_ERROR = 11;
        /** Service 返回Null或result code不为成功 */
        public static final int RESTORE_ERROR = 3;
        /** Service 返回Null */
        public static final int AUTH_ERROR = 15;
        /** 无可用网络连接 */
        public static final int NO_NETWORK_CONNECTION = 18;
        /** 联网发生异常 */
        public static final int HTTP_ERROR = 1;
        /** 更新MetaData失败 */
        public static final int UPDATE_META_DATA_ERROR = 14;
        /** 鉴权参数无效 */
        public static final int INVALID_AUTH_PARAMS = 9;
        /** Service 返回Null */
        public static final int SET_AUTH_PHONE_ERROR = 19;
        /** Service 返回Null */
        public static final int GET_AUTH_BACKUP_ERROR = 20;
        /** 响应字符编码异常 */
        public static final int ENCODING_ERROR = 10;
        /** HTTP状态码不为200 */
        public static final int HTTP_STATUS_ERROR = 16;
        /** 方法反射或执行异常 */
        public static final int REFLECTION_ERROR = 13;
        private int code = 0;

        public BackupException(int code, Exception e) {
            super(e);
            this.code = code;
        }
     
        public BackupException(int code, String msg) {
            super(msg);
            this.code = code;
        }

        /**
         * 根据指定的错误码构建一个BackupException对象
         * @param code 错误码
         */
        public BackupException(int code) {
            super();
            this.code = code;
        }

        public BackupException() {
            super();
        }

        /**
         * 获取异常中包含的错误码
         * @return 错误码
         */
        public final int getCode() {
            return code;
        }

        public String toString() {
            return new StringBuilder(super.toString()).append("<").append(code).append(">").toString();
        }
    }
}
