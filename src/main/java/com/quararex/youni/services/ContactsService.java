/*
 * Keeps the app's contacts table and a server copy in step with the device phone book, and keeps
 * friend, enterprise and backup data current. The content observer, broadcast actions and timer
 * tasks send messages through the main-thread handler to one background SyncThread. There,
 * collectChangedContacts diffs the phone book against the table, and uploadContactsWithOptions
 * applies and queues the changes. Upload requests sit in PendingRequestMap, which is mirrored into
 * preferences, and the HTTP callbacks move them between waiting and in flight, retry them or drop
 * them. Enterprise entries are cached in a JSON file, and backup tasks run on threads gated by the
 * static backupTaskState.
 */
package com.quararex.youni.services;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.findfriend.FriendRecommendMessage;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.jni.contacts.PinyinTool;
import com.quararex.youni.main.ConversationRefresher;
import com.quararex.youni.messageitem.NewContactNotice;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.modules.ContactManager;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.favcontact.RecentContactsSync;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.minipage.MiniPageManager;
import com.quararex.youni.modules.minipage.TagEntry;
import com.quararex.youni.modules.search.PinyinConverter;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.ContactListRequest;
import com.quararex.youni.net.ContactsMd5Response;
import com.quararex.youni.net.DefaultRequest;
import com.quararex.youni.net.FriendListResponse;
import com.quararex.youni.net.ResultPicRequest;
import com.quararex.youni.net.ContactListResponse;
import com.quararex.youni.net.TimeStampRequest;
import com.quararex.youni.net.TimestampHolder;
import com.quararex.youni.net.model.AppDetail;
import com.quararex.youni.net.model.KeyValueInfo;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CallBlockHelper;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.T9Utils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.imageloader.ThreadPools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import android.database.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detect changes of phone book, then upload the changes to the server.
 */
public class ContactsService extends DefaultService implements Handler.Callback {
    /**
     * Path of the enterprise list cache, set once when the class loads. enterpriseCallback
     * rewrites the whole file with timestamp, defaultPic and list, and loadSyncCache reads it back
     * in onCreate.
     */
    private static final String ENTERPRISE_LIST_FILE = Environment.getExternalStorageDirectory()
            + "/youni/enterpriseList/enterpriseList.cfg";
    /**
     * Parent directory of the cache file. enterpriseCallback creates it with mkdirs before each
     * write, because the file cannot be created without it.
     */
    private static final String ENTERPRISE_LIST_DIR = Environment.getExternalStorageDirectory()
            + "/youni/enterpriseList/";

    /**
     * collectChangedContacts reads these columns by index: 0 is the contact id, 1 the display name
     * and 2 the phone number from data1. The order here must match those getLong and getString
     * calls.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
            "contact_id", "display_name", "data1"
    };

    /**
     * getAllContacts reads these five columns by index. Column 3, data1, holds a phone number on
     * phone rows and an address on email rows, so its meaning depends on the mimetype in column 2.
     */
    private static final String[] UPLOAD_PROJECTION = new String[] {
            "contact_id", "display_name", "mimetype", "data1", "times_contacted"
    };

    /**
     * collectChangedContacts reads only the first four columns by index: contact id, display name,
     * phone number and sid.
     */
    private static final String[] FRIEND_PROJECTION = new String[] {
            "contact_id", "display_name", "phone_number", "sid", "nick_name", "signature", "contact_type"
    };

    private static final String[] EMAIL_PROJECTION_NAMES = new String[] {
            "display_name", "phone_number", "emails"
    };

    /**
     * getEmailSummary finds this column by name with getColumnIndex, so only the name has to
     * match.
     */
    private static final String[] EMAIL_PROJECTION = new String[] {
            "data1"
    };

    /**
     * filterChangedContacts copies these six columns by index into a ContactRecord, in exactly
     * this order.
     */
    private static final String[] FRIEND_SYNC_PROJECTION = new String[] {
            "contact_id", "phone_number", "friend_timestamp", "photo_timestamp", "expand_data3", "sdid"
    };

    /**
     * This field is static, so every instance of the service shares it, and onCreate replaces it
     * with a fresh state. Each backup-style task claims it with trySet and releases it with
     * reset(0). ContactObserver reads it to skip syncs while the code is 2 or 7, and the binder
     * returns its code.
     */
    private static ContactBackupRestore.SyncState backupTaskState = new ContactBackupRestore.SyncState();

    /**
     * This is set in onCreate and used by every query and update here, so nothing that touches the
     * provider may run before onCreate.
     */
    ContentResolver contentResolver;
    /**
     * Cached enterprise entries keyed by phone number, each an object with status, name and
     * imgUrl. It stays null until loadSyncCache finds a stored list or the first response adds an
     * entry.
     */
    JSONObject listJson;
    /**
     * Version of the enterprise list from the last result code 0. It is sent as the t parameter
     * when positive and written into the cache file. loadSyncCache restores it with optLong, which
     * gives 0 when it is missing.
     */
    private long timestamp;
    /**
     * Picture value of the current default. Rows whose photo_timestamp still equals it are moved
     * to the new value when the server reports a different default.
     */
    String defaultPic;
    /**
     * True while a sync message (what 1) waits in the main handler. scheduleSync sets it, and
     * handleMessage clears it when the message is taken.
     */
    private boolean scheduled;
    private SyncThread syncThread;
    /**
     * One Timer thread runs every periodic and retry task of the service; onDestroy cancels it.
     */
    private Timer timer;

    /**
     * Exponent of the friends list backoff in friendListCallback. It grows only up to 6, and a
     * successful fetch resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Count of sync messages queued but not yet handled. scheduleSync adds one and SyncThread
     * subtracts one per message, both under countLock. Changes are collected only by the message
     * that brings the count to zero and still finds it zero after a pause.
     */
    private Integer pendingSyncCount = Integer.valueOf(0);
    /**
     * Count of friends-list fetch threads started by message 4 that have not yet decided whether
     * to fetch. Only the last thread of a burst goes on to fetchFriendsList.
     */
    private Integer syncCount = Integer.valueOf(0);
    private final Object countLock = new Object();

    private ContentObserver contactObserver = new ContactObserver();
    /**
     * MD5 of the joined name,number; string built by collectChangedContacts or getAllContacts.
     * Each new ContactListRequest carries it, and authCallback drops an upload when the server
     * reports the same value. It stays empty until the first collection.
     */
    private String contactsHash = "";

    /**
     * Guards listJson across the HTTP callback, the enterprise update thread and onCreate. It also
     * guards the cache fields while loadSyncCache assigns them.
     */
    Object stateLock = new Object();

    /**
     * Upload requests not yet settled by the server, in insertion order, each with its
     * RequestState. Every put and remove also edits the copy kept in preferences.
     */
    private final PendingRequestMap pendingRequests = new PendingRequestMap();
    /**
     * Connectivity as last reported. It gates syncContacts, new uploads, fetchFriendsList and
     * initLastBackupInfo, and while it is false new requests are only queued as waiting.
     */
    private boolean networkAvailable = true;
    /**
     * Built in a field initializer, so it is bound to the looper of the thread that creates the
     * service, which is the main thread. Its callback is this service's handleMessage, which
     * forwards every message to SyncThread.
     */
    private final Handler handler = new Handler(this);

    /**
     * Dispatches every action registered in onCreate. It runs on the main thread, so the slow
     * actions hand their work to threads or to the handler. Each action is matched with equals on
     * the literal, so a null action matches none.
     */
    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.quararex.youni.action.REGISTER_SUCCEEDED".equals(action)) {
                // Runs a forced, prompt sync. Waiting requests are merged and sent with the cover
                // flag; with none waiting, the friends list is fetched once contacts have been
                // synced.
                syncContacts(true, true);
            } else if ("com.quararex.youni.action_sync_db_to_server".equals(action)) {
                MiniPageManager.uploadLocalChanges(context);
            } else if ("com.quararex.youni.ACTION_FIRST_UPLOAD_CONTACTS".equals(action)) {
                // The first upload also starts fetching the last backup info. initLastBackupInfo
                // skips this when offline or without an own number.
                syncContacts(true, true);
                initLastBackupInfo();
            } else if ("com.quararex.youni.ACTION_LOAD_FRIENDS_LIST".equals(action)) {
                syncContacts(true, true);
            } else if ("com.quararex.youni.action.UPLOAD_ALL_CONTACTS".equals(action)) {
                // Uploads the whole phone book through the md5 check path, with sync true and no
                // local table changes. If getAllContacts returns null or an empty list,
                // uploadContactsWithOptions instead pushes the waiting requests and marks contacts
                // as synced.
                ArrayList<SyncItem> allContacts = getAllContacts();
                uploadContacts(allContacts, true, false, false);
            } else if ("com.quararex.youni.action.YOUNI_DELETE_CONTACT".equals(action)) {
                // The id is read with getIntExtra, so it must fit in an int even though contact
                // ids are longs.
                long contactId = i.getIntExtra("contactId", 0);
                // The number sent in the extra serves both as the mobile number of the item and as
                // the source of its sid.
                String sid = i.getStringExtra("phoneNumber");
                String sdid = ViewUtils.toSid(sid);

                // The key is the sid, the value is the name (empty here) and the label is the
                // number. uploadContactsWithOptions later clears the label because the item is a
                // DELETE.
                KeyValueInfo contact = new KeyValueInfo(sdid, "", sid, "", "");

                SyncItem item = new SyncItem(contact, contactId);
                // Marking the item as DELETE makes uploadContactsWithOptions send the sid with an
                // empty number.
                item.type = SyncItem.TYPE_DELETE;
                ArrayList<SyncItem> contacts = new ArrayList<SyncItem>();
                contacts.add(item);

                // This is sent with sync false, so it goes straight to syncContactsByMd5 without
                // asking for the server's md5. compact is false, so the app's own table is not
                // touched here.
                uploadContacts(contacts, false, false, false);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo info = (NetworkInfo) i.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null && info.isAvailable()) {
                    networkAvailable = true;
                    TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                    // The string joins the network type name and the SIM operator code with a bar.
                    String nwInfo = new StringBuilder(String.valueOf(info.getTypeName())).append("|")
                            .append(tm.getSimOperator()).toString();

                    SharedPreferences settings = PreferencesHelper.getPreferencesNamed(ContactsService.this, "contacts_service");
                    String pnwInfo = settings.getString("network_info", "");
                    // Comparing with the stored value keeps repeated broadcasts for the same
                    // network from being logged again, so each change of network gives one event.
                    if (!pnwInfo.equals(nwInfo)) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("network_info", nwInfo);
                        editor.commit();

                        EventLogger.logEvent(context, "network_info", nwInfo);
                    }

                    // A network that becomes available again flushes the pending requests without
                    // forcing a cover upload.
                    syncContacts(false, true);
                } else {
                    networkAvailable = false;
                    // Broadcasting lets views refresh their offline state. The pending requests
                    // stay queued until connectivity returns.
                    sendBroadcast(new Intent("com.quararex.youni.action.CONTACTS_CHANGED"));
                }
            } else if ("com.quararex.youni.action.ACTION_FRIEND_LIST_NEW".equals(action)) {
                // The flag is saved first, and the notice row is then inserted on a separate
                // thread to keep the database write off the main thread.
                ConversationRefresher.saveNewContactsFlag(true);

                new Thread() {
                    @Override
                    public void run() {
                        NewContactNotice notice = new NewContactNotice(AppContext.getInstance());
                        NotificationHelper.insertMessage(AppContext.getInstance(), notice);
                    }
                }.start();
            } else if ("com.quararex.youni.action.BACKUP_CONTACTS".equals(action)) {
                backupContacts();
            } else if ("com.quararex.youni.action.RESTORE_CONTACTS".equals(action)) {
                restoreContacts();
            } else if ("com.quararex.youni.action.DELETE_CONTACTS".equals(action)) {
                deleteContacts();
            } else if ("com.quararex.youni.action.GET_LAST_BACKUP_INFO".equals(action)) {
                getLastBackupInfo();
            } else if ("com.quararex.youni.action.SET_AUTH_PHONE".equals(action)) {
                String phone = i.getStringExtra("phone");
                setAuthPhone(phone);
            } else if ("com.quararex.youni.action.GET_AUTH_BACKUP".equals(action)) {
                String phone = i.getStringExtra("phone");
                getAuthBackup(phone);
            } else if ("com.quararex.youni.action.INIT_LAST_BACKUP_INFO".equals(action)) {
                initLastBackupInfo();
            } else if ("com.quararex.youni.action.RESTORE_CONTACTS_FINISHED".equals(action)
                    || "com.quararex.youni.action.GET_AUTH_BACKUP_FINISHED".equals(action)) {
                int status = i.getIntExtra("status", -1);
                // A negative or missing status means the restore failed, and no resync is
                // scheduled.
                if (status >= 0) {
                    scheduleSync(0L);
                }
            } else if ("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPT_REQUEST".equals(action)) {
                ContactBackupRestore.interruptRestore(ContactsService.this);
            } else if ("com.quararex.youni.action.AUTH_CONTACTS".equals(action)) {
                authContacts(i);
            } else if ("com.quararex.youni.ENTERPRISE_INFO_UPDATE".equals(action)) {
                String phone = i.getStringExtra("com.quararex.youni.extra_phone_for_enterprise_info");
                updateEnterpriseInfo(phone);
            } else if ("com.quararex.youni.GET_ENTERPRISE_LIST".equals(action)) {
                // The holder carries the current timestamp as the request message. A value of 0
                // asks for the full list.
                TimestampHolder tsHolder = new TimestampHolder();
                tsHolder.setTimestamp(timestamp);
                HttpCallback<TimestampHolder, ResultPicRequest> callback = enterpriseCallback;
                String userParam = ApiRequests.getPhoneParams();
                String authParam = ApiRequests.getSignedParams();
                // Both the phone parameters and the signed parameters are needed to build the URL.
                // Without either, no request is made.
                if (!TextUtils.isEmpty(userParam) && !TextUtils.isEmpty(authParam)) {
                    String url = "http://enterprise.service.example/services/enterprise/list?" + userParam + "&"
                            + authParam + "&v=0.0.1";
                    // A positive timestamp makes the request incremental. Without it the server is
                    // asked for the full list.
                    if (tsHolder.getTimestamp() > 0L) {
                        url = url + "&t=" + tsHolder.getTimestamp();
                    }
                    HttpRequest request = new HttpRequest(url);
                    request.setParams((Object[]) null);
                    request.setContentType("application/x-www-form-urlencoded");
                    request.setMessage(tsHolder);
                    request.setMethod("GET");
                    HttpAsyncTask task = new HttpAsyncTask(ContactsService.this);
                    task.setListener(callback);
                    task.execute(new HttpRequest[] { request });
                } else {
                    HttpRequest<TimestampHolder> request = new HttpRequest<TimestampHolder>();
                    request.setMessage(tsHolder);
                    request.setParams((Object[]) null);
                    HttpResponse<ResultPicRequest> response = new HttpResponse<ResultPicRequest>();
                    response.setBodyLength(7);
                    callback.onResponse(request, response);
                }
            }
        }
    };

    /**
     * Created in onCreate and set to null in onDestroy, so onBind returns null before and after
     * the service's life.
     */
    private IBinder binder = null;

    /**
     * Handles the enterprise list response: updates the default picture and the cached list.
     */
    private HttpCallback<TimestampHolder, ResultPicRequest> enterpriseCallback = new HttpCallback<TimestampHolder, ResultPicRequest>() {
        // Applies one enterprise list response. It first handles a changed default picture. For
        // result codes 0 and 2 it then merges each returned entry into listJson and the contacts
        // table, and finally rewrites the cache file.
        @Override
        public final void onResponse(HttpRequest<TimestampHolder> httprequest, HttpResponse<ResultPicRequest> response2) {
            ResultPicRequest response = response2.getMessage();
            // HttpAsyncTask keeps the HTTP code in statusCode and its own result (0: answered) in
            // bodyLength, as the no-account reply above does.
            if (response2.getBodyLength() == 0) {
                String d = response.getDefaultPic();
                if (!TextUtils.isEmpty(d)) {
                    // When the default picture changes, rows that still carry the old default are
                    // moved to the new one and their cached photo is cleared. This is skipped on
                    // the first load, when there is no previous default to match.
                    if (!d.equals(defaultPic)) {
                        if (!TextUtils.isEmpty(defaultPic)) {
                            ContentValues values = new ContentValues();
                            // Example: with defaultPic "A" and d "B", every row whose
                            // photo_timestamp is "A" gets "B" and a null photo, so views show the
                            // new default.
                            values.put("photo_timestamp", d);
                            values.putNull("photo");
                            contentResolver.update(YouniContracts.ContactsTable.contactsUri, values, "photo_timestamp=?",
                                    new String[] { defaultPic });
                        }
                        defaultPic = d;
                    }
                }

                // Result codes other than 0 and 2 leave listJson, the table and the file alone.
                // Only the default picture above may have changed.
                switch (response.getResultCode()) {
                case 0:
                    // Result code 0 stores the new timestamp and then falls through into case 2,
                    // so both codes rebuild and persist the cached list; case 2 keeps the previous
                    // timestamp.
                    timestamp = response.getTimestamp();
                case 2:
                    // Maps each phone number to an object with status, name and imgUrl.
                    // getJSONObject and getInt throw JSONException for an entry without them. That
                    // ends the loop and skips writing the file, while entries already applied stay
                    // applied.
                    JSONObject result = response.getResult();

                    JSONObject json = null;
                    FileOutputStream fos = null;
                    try {
                        json = new JSONObject();
                        // For code 2 this writes the timestamp kept from earlier; for code 0 it
                        // writes the one just stored.
                        json.put("timestamp", timestamp);
                        json.put("defaultPic", defaultPic);

                        if (result != null && result.length() > 0) {
                            Iterator<String> iterator = result.keys();
                            while (iterator.hasNext()) {
                                String phone = iterator.next();
                                JSONObject contact = result.getJSONObject(phone);
                                int status = contact.getInt("status");
                                // listJson is also read by updateEnterpriseInfo on its own thread
                                // and replaced by loadSyncCache, so every access goes through
                                // stateLock.
                                synchronized (stateLock) {
                                    if (listJson == null) {
                                        listJson = new JSONObject();
                                    }

                                    // Any status other than 0, -1 and 1 leaves both the cache and
                                    // the table unchanged for that number.
                                    switch (status) {
                                    case 0:
                                        // Only numbers already in the cached list are written to
                                        // the contacts table; a number seen for the first time is
                                        // only cached.
                                        if (listJson.optJSONObject(phone) != null) {
                                            try {
                                                ContentValues cv = new ContentValues();
                                                cv.put("display_name", contact.getString("name"));
                                                String photoTs = contact.getString("imgUrl");
                                                // The literal "default" stands for the shared
                                                // default picture. If no default is known yet,
                                                // photo_timestamp is left unchanged, but the photo
                                                // is still cleared.
                                                if ("default".equals(photoTs)) {
                                                    if (defaultPic != null) {
                                                        cv.put("photo_timestamp", defaultPic);
                                                    }
                                                } else {
                                                    cv.put("photo_timestamp", photoTs);
                                                }

                                                cv.putNull("photo");

                                                // PHONE_NUMBERS_EQUAL is Android's SQLite phone
                                                // comparison function, so rows match numbers that
                                                // differ in formatting, not only exact strings.
                                                contentResolver.update(YouniContracts.ContactsTable.contactsUri, cv,
                                                        "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[] { phone });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // putOpt replaces any earlier entry for the same number,
                                        // so the cache keeps the latest name and picture.
                                        listJson.putOpt(phone, contact);
                                        break;

                                    // Status -1 deletes the contacts row only when the number was
                                    // cached before. It always drops the entry from the cache.
                                    case -1:
                                        if (listJson.optJSONObject(phone) != null) {
                                            contentResolver.delete(YouniContracts.ContactsTable.contactsUri,
                                                    "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[] { phone });
                                        }

                                        listJson.remove(phone);
                                        break;

                                    // Status 1 caches the entry without touching the contacts
                                    // table. A later status 0 for the same number then finds it
                                    // cached and writes it.
                                    case 1:
                                        listJson.putOpt(phone, contact);
                                        break;
                                    }
                                }
                            }

                            // Views are told to refresh once per response that had entries, after
                            // all of them are applied.
                            sendBroadcast(new Intent("com.quararex.youni.action.CONTACTS_CHANGED"));
                        }

                        // The whole cache is written back even when the response carried no
                        // entries, so the stored timestamp and default picture stay current.
                        json.put("list", listJson);
                        // When listJson is still null, the put above stores nothing under list, so
                        // loadSyncCache later leaves listJson null too.
                        File setting = new File(ENTERPRISE_LIST_DIR);
                        if (!setting.exists()) {
                            setting.mkdirs();
                        }
                        setting = new File(ENTERPRISE_LIST_FILE);
                        // createNewFile does nothing when the file exists. The FileOutputStream
                        // truncates it, so each write replaces the whole cache.
                        setting.createNewFile();
                        fos = new FileOutputStream(setting);
                        fos.write(json.toString().getBytes("utf-8"));
                        fos.flush();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fos = null;
                        }
                    }
                    break;
                }
            }
        }

        // Transport errors are dropped. The cache, timestamp and default picture stay as they were
        // until the next GET_ENTERPRISE_LIST.
        @Override
        public final void onError(Exception exception, String s) {
        }
    };

    /**
     * Holds the one pending friends-list retry. friendListCallback cancels it and schedules a
     * fresh instance, because a TimerTask cannot be scheduled twice. syncContacts also cancels it
     * before posting a fetch.
     */
    private DelayedSyncTask delayedSyncTask = new DelayedSyncTask(true);

    /**
     * Compares the server side contacts md5 before uploading.
     */
    private HttpCallback<DefaultRequest, ContactsMd5Response> authCallback = new HttpCallback<DefaultRequest, ContactsMd5Response>() {
        // A transport error leaves the request in whatever status it has. A request marked in
        // flight stays that way until syncContacts finds it more than a minute old and makes it
        // waiting again.
        @Override
        public final void onError(Exception exception, String s) {
        }

        @Override
        public final void onResponse(HttpRequest<DefaultRequest> httprequest, HttpResponse<ContactsMd5Response> response2) {
            ContactsMd5Response response = response2.getMessage();
            // uploadContactsWithOptions passes the request at index 0 and the quickSelf flag at
            // index 1. Anything else is skipped.
            Object params[] = httprequest.getParams();
            if (params != null && params.length > 0) {
                ContactListRequest request = null;
                if (params[0] instanceof ContactListRequest) {
                    request = (ContactListRequest) params[0];
                }

                boolean sendCache = false;
                if (params.length > 1) {
                    if (params[1] instanceof Boolean) {
                        // quickSelf becomes sendCache on the cover upload below.
                        sendCache = (Boolean) params[1];
                    }
                }

                if (request != null) {
                    // Here the result comes from statusCode. The no-phone path in
                    // uploadContactsWithOptions sets it to 7 directly.
                    int code = response2.getStatusCode();
                    // Only requests still in the pending map are acted on. One removed meanwhile,
                    // for example by a later merge, gets a response that is ignored.
                    RequestState state = (RequestState) pendingRequests.get(request);
                    if (state != null) {
                        switch (code) {
                        // Code 4 drops the request with no retry.
                        case 4:
                            pendingRequests.removeRequest(request);
                            break;

                        // Code 7 puts the request back to waiting, so the next syncContacts merges
                        // it and sends it without the md5 check.
                        case 7:
                            state.status = 0;
                            pendingRequests.putRequest(request, state);
                            break;

                        case 9:
                            state.status = 0;
                            pendingRequests.putRequest(request, state);
                            sendBroadcast(new Intent("com.quararex.youni.action_NETWORK_EXCEPTION"));
                            break;

                        default: {
                            // If the server's md5 matches the local contacts hash, the server
                            // already holds this phone book, so the upload is dropped.
                            if (response != null && contactsHash.equals(response.getContactsMd5())) {
                                pendingRequests.removeRequest(request);
                                break;
                            }

                            // Any other code is treated as an answer. Example: a local hash "h1"
                            // and a server md5 "h2" differ, so the request is marked in flight and
                            // uploaded with cover; equal values would have removed it above.
                            state.status = 1;
                            state.sentTime = SystemClock.elapsedRealtime();
                            pendingRequests.putRequest(request, state);
                            // The request is marked in flight before the cover upload starts, so
                            // syncContacts does not merge it again in the meantime.
                            ApiRequests.syncContactsByMd5WithCover(request, uploadCallback, null, ContactsService.this, sendCache);
                            break;
                        }
                        }
                    }
                }
            }
        }
    };

    /**
     * Settles an upload request from its result. Transport codes from bodyLength decide retries
     * and parking. An answered upload is then judged by its result code, and success leads into
     * syncContacts to push what is left and fetch friends.
     */
    private HttpCallback<ContactListRequest, ContactListResponse> uploadCallback = new HttpCallback<ContactListRequest, ContactListResponse>() {
        @Override
        public final void onResponse(HttpRequest<ContactListRequest> httprequest, HttpResponse<ContactListResponse> response2) {
            ContactListRequest request = httprequest.getMessage();
            // bodyLength carries the transport outcome here, while authCallback reads statusCode.
            int code = response2.getBodyLength();

            RequestState state = (RequestState) pendingRequests.get(request);
            // A response for a request no longer pending was already handled or superseded, so it
            // is only logged.
            if (state == null) {
                EventLogger.logFailure(AppContext.getInstance(), "ca_callback_fail", "request_not_in_queue");
                return;
            }

            switch (code) {
                case 1:
                case 3:
                case 8: {
                    // retry later with a doubled delay
                    int delay = state.delay;
                    // Backoff runs only while delay is between 4000 and 64000 ms: 4000, 8000,
                    // 16000, 32000, 64000, then 128000, which stops the retries. A request that
                    // started below 4000 is never retried here.
                    if (delay <= 64000 && delay >= 4000) {
                        // The retry posts message 6 with force false, which runs
                        // syncContacts(false, false). That merge takes the largest delay among the
                        // waiting requests as the new interval. Example: a request at 4000 is
                        // retried after 4 s and then carries 8000. Once the delay passes 64000, no
                        // retry is scheduled, and the request stays in flight until the one-minute
                        // rule in syncContacts frees it.
                        timer.schedule(new DelayedSyncTask(false), delay);
                        state.delay = state.delay * 2;
                        state.status = 0;
                        pendingRequests.putRequest(request, state);
                    }

                    EventLogger.logFailure(AppContext.getInstance(), "ca_callback_fail", "response_error_result_" + code);
                    break;
                }

                // Code 4 drops the request for good.
                case 4:
                    pendingRequests.removeRequest(request);
                    break;

                case 7:
                    state.status = 0;
                    pendingRequests.putRequest(request, state);
                    EventLogger.logFailure(AppContext.getInstance(), "ca_callback_fail", "response_forbidden");
                    break;

                case 9:
                    state.status = 0;
                    pendingRequests.putRequest(request, state);
                    sendBroadcast(new Intent("com.quararex.youni.action_NETWORK_EXCEPTION"));
                    EventLogger.logFailure(AppContext.getInstance(), "ca_callback_fail", "response_route_failed");
                    break;

                default: {
                    ContactListResponse response = response2.getMessage();

                    if (response != null) {
                        switch (response.getResultCode()) {
                            // Result 0 means the server applied the upload.
                            case 0:
                                pendingRequests.removeRequest(request);

                                try {
                                    // This sleep runs on the HTTP callback thread. It gives the
                                    // server a moment before syncContacts pushes any remaining
                                    // requests and fetches the friends list.
                                    Thread.sleep(2400L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // If nothing else is waiting and requireCover is set, this leads
                                // to a friends-list fetch once contacts count as synced; otherwise
                                // it sends the next merged request.
                                syncContacts(state.requireCover, true);
                                break;

                            // Result codes 1 and 2 also drop the request, with no follow-up sync.
                            case 1:
                                pendingRequests.removeRequest(request);
                                break;

                            case 2:
                                pendingRequests.removeRequest(request);
                                break;

                            // Other result codes are only logged. The request keeps status 1 and
                            // becomes waiting again after a minute, through syncContacts.
                            default:
                                EventLogger.logFailure(AppContext.getInstance(), "ca_callback_fail",
                                        "respMsg_result_code_" + response.getResultCode());
                                break;
                        }

                    } else {
                        EventLogger.logFailure(AppContext.getInstance(), "ca_callback_fail", "respMsg_is_null");
                        // An empty body is treated as retryable: the request goes back to waiting
                        // so the next sync merges it.
                        state.status = 0;
                        pendingRequests.putRequest(request, state);
                    }

                    break;
                }
            }
        }

        @Override
        public final void onError(Exception exception, String s) {
            // This is only logged. The request stays in flight until the one-minute rule in
            // syncContacts makes it waiting again.
            EventLogger.logFailure(AppContext.getInstance(), "ca_callback_fail", "onExceptionCaught");
        }
    };

    /**
     * Handles a friends list fetch. A failed transport is retried with backoff through
     * delayedSyncTask, and a successful result hands the list and its version to SyncThread as
     * message 3.
     */
    private HttpCallback<TimeStampRequest, FriendListResponse> friendListCallback = new HttpCallback<TimeStampRequest, FriendListResponse>() {
        @Override
        public final void onResponse(HttpRequest<TimeStampRequest> httprequest, HttpResponse<FriendListResponse> response2) {
            // bodyLength carries the transport result here, as it does in uploadCallback.
            int status = response2.getBodyLength();
            switch (status) {
            case 1:
            case 3:
            case 8:
                // The delay is (2 << retryCount) * 4000, which gives 8 s, 16 s, 32 s … 256 s for
                // retryCount 0..5. It stops after six retries until a successful response resets
                // the count.
                if (retryCount <= 5) {
                    delayedSyncTask.cancel();
                    delayedSyncTask = new DelayedSyncTask(true);
                    timer.schedule(delayedSyncTask, (2 << retryCount) * 4000);
                    retryCount++;
                }
                break;

            // Code 4 ends the attempt with no retry.
            case 4:
                break;

            // Code 9 only tells the app about the network failure; no retry is scheduled here.
            case 9:
                sendBroadcast(new Intent("com.quararex.youni.action_NETWORK_EXCEPTION"));
                break;

            default: {
                FriendListResponse friendListResponse = response2.getMessage();
                if (null != friendListResponse) {
                    int resultCode = friendListResponse.getResultCode();
                    switch (resultCode) {
                    case 0:
                        retryCount = 0;
                        // Success resets the backoff, so the next failure starts again at 8 s.
                        List<AppDetail> friends = response2.getMessage().getFriends();

                        // The list travels in obj and the server version in the data bundle.
                        // SyncThread stores that version only after it has written the friends
                        // without error.
                        Message m = new Message();
                        m.obj = friends;
                        Bundle b = new Bundle();
                        b.putString("friends_list_version", friendListResponse.getTimeStamp());
                        m.setData(b);
                        m.what = 3;
                        postMessage(m);
                        break;

                    case 1:
                        // if sync contacts is scheduled, just wait till next time
                        if (pendingRequests.isEmpty() && retryCount <= 5) {
                            delayedSyncTask.cancel();
                            delayedSyncTask = new DelayedSyncTask(true);
                            timer.schedule(delayedSyncTask, (2 << retryCount) * 4000);
                            retryCount++;
                        }
                        break;

                    default:
                        break;
                    }
                }
                break;
            }
            }
        }

        // Transport errors are ignored, and no retry is scheduled from here.
        @Override
        public final void onError(Exception exception, String s) {
        }
    };

    /**
     * Clients bound to the service get the ServiceBinder built in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up the observer, timer, receiver, caches and periodic tasks, then queues the first
     * sync. The sync message goes through the main-thread handler, so it runs only after onCreate
     * returns. Even with a 0 ms delay, loadPendingRequests below has finished by then.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // asBinder exposes the stub to clients that bind.
        binder = new ServiceBinder().asBinder();

        contentResolver = this.getContentResolver();
        // Observing ContactsContract.Data covers phone, email and name edits, each of which
        // schedules a debounced sync.
        contentResolver.registerContentObserver(
                ContactsContract.Data.CONTENT_URI, true, contactObserver);

        // The timer is created before the receiver is registered, because upload callbacks started
        // from the receiver schedule retries on it.
        timer = new Timer();

        // The starting network state comes from the active network, because the receiver only
        // learns of later changes.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            networkAvailable = true;
        } else {
            networkAvailable = false;
        }

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.quararex.youni.action.REGISTER_SUCCEEDED");
        intentfilter.addAction("com.quararex.youni.ACTION_LOAD_FRIENDS_LIST");
        intentfilter.addAction("com.quararex.youni.ACTION_FIRST_UPLOAD_CONTACTS");
        intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentfilter.addAction("com.quararex.youni.action.ACTION_FRIEND_LIST_NEW");
        intentfilter.addAction("com.quararex.youni.action.BACKUP_CONTACTS");
        intentfilter.addAction("com.quararex.youni.action.RESTORE_CONTACTS");
        intentfilter.addAction("com.quararex.youni.action.DELETE_CONTACTS");
        intentfilter.addAction("com.quararex.youni.action.GET_LAST_BACKUP_INFO");
        intentfilter.addAction("com.quararex.youni.action.INIT_LAST_BACKUP_INFO");
        intentfilter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_FINISHED");
        intentfilter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPT_REQUEST");
        intentfilter.addAction("com.quararex.youni.action.AUTH_CONTACTS");
        intentfilter.addAction("com.quararex.youni.action.SET_AUTH_PHONE");
        intentfilter.addAction("com.quararex.youni.action.GET_AUTH_BACKUP");
        intentfilter.addAction("com.quararex.youni.action.GET_AUTH_BACKUP_FINISHED");
        intentfilter.addAction("com.quararex.youni.action.UPLOAD_ALL_CONTACTS");
        intentfilter.addAction("com.quararex.youni.action.YOUNI_DELETE_CONTACT");
        intentfilter.addAction("com.quararex.youni.ENTERPRISE_INFO_UPDATE");
        intentfilter.addAction("com.quararex.youni.GET_ENTERPRISE_LIST");
        intentfilter.addAction("com.quararex.youni.action_sync_db_to_server");

        // Only the app's own broadcasts (and the system's network change) may start a backup,
        // restore, delete or auth change.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(contactsReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(contactsReceiver, intentfilter);
        }

        // Reads the enterprise cache on the main thread, before any enterprise response can
        // arrive.
        loadSyncCache();

        // Add a task to post stats
        StatsTask statsTask = new StatsTask();
        // This picks a random time-of-day offset between 2 and 7 hours, then subtracts the seconds
        // already past midnight. For example, 3 h at 01:00 gives 2 h from now, and 3 h at 05:00
        // gives -2 h, which wraps to 22 h. The task then repeats every 3 days.
        long next = (long) (Math.random() * 1.8E07) + 7200000L;
        Time now = new Time();
        now.setToNow();
        int elapsed = now.hour * 3600 + now.minute * 60;
        next -= (now.second + elapsed) * 1000;
        if (next < 0L) {
            next += 86400000L;
        }

        // After this, WifiCheckTask first runs at a random point within 12 hours (8.64E07 / 2 ms)
        // and then daily. BlackListSyncTask first runs after one hour and then daily.
        timer.schedule(statsTask, next, 259200000L);

        // Add a task to sync contacts when wifi is enabled
        timer.schedule(new WifiCheckTask(), (long) (Math.random() * 8.64E07 / 2.0), 86400000L);

        // Add a task to sync black list
        timer.schedule(new BlackListSyncTask(), 3600000L, 86400000L);

        // Without a stored boot time, or with one that is not a number, the first sync is
        // scheduled at once.
        boolean justBoot = false;
        String bootTimeString = AppContext.getPreference("boot_receiver_time", "");
        if (!TextUtils.isEmpty(bootTimeString)) {
            try {
                long boottime = Long.parseLong(bootTimeString);
                // The service is treated as started by the boot receiver if that receiver recorded
                // a time less than a minute ago. In that case the first sync is put off by two
                // minutes.
                justBoot = (System.currentTimeMillis() - boottime) < 60000L;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                justBoot = false;
            }
        }

        if (justBoot) {
            scheduleSync(120000L);
            // The boot time is cleared so that a later restart of the service is not taken for a
            // fresh boot.
            AppContext.putPreference("boot_receiver_time", "");
        } else {
            scheduleSync(0L);
        }

        // Each service instance starts with a fresh backup state.
        backupTaskState = new ContactBackupRestore.SyncState();

        // Pending requests load after loadSyncCache, but contactsHash is still empty at this
        // point, so a restored request carries an empty md5.
        loadPendingRequests();

        FriendRecommendMessage.saveContactIfAbsent(this, "520007", "\u94b1\u5305\u5c0f\u52a9\u624b");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        contentResolver.unregisterContentObserver(contactObserver);
        unregisterReceiver(contactsReceiver);
        // Cancelling the timer stops the stats, Wi-Fi, black list and retry tasks. Quitting the
        // SyncThread discards messages still queued there. Waiting upload requests survive in
        // preferences and are reloaded by the next onCreate.
        timer.cancel();
        if (syncThread != null) {
            syncThread.quit();
        }
        binder = null;
    }

    /**
     * Diffs the device phone numbers against the app's table rows that have a positive contact id.
     * A number only in the phone book becomes ADD, and one only in the table becomes DELETE. A
     * number in both becomes UPDATE when its name differs or its contact id moved. Example: "Ann"
     * 123 with id 5 in the phone book and "Anne" 123 with id 5 in the table give an uploaded
     * UPDATE. The method also refreshes contactsHash and reports the changes to the mini page
     * module before returning the list.
     */
    public final ArrayList<SyncItem> collectChangedContacts() {
        Map<String, SyncItem> localMap = new HashMap<String, SyncItem>();
        ArrayList<SyncItem> kvList = new ArrayList<SyncItem>();
        StringBuilder signatureThrend = new StringBuilder();
        Cursor cursor = null;
        Cursor google = null;
        try {
            // All phone rows of every device contact in one query.
            google = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PHONE_PROJECTION,
                    "mimetype='vnd.android.cursor.item/phone_v2'",
                    null,
                    null);

            if (google != null) {
                // Placing the cursor before the first row lets the moveToNext loop visit every
                // row, or none for an empty cursor.
                google.moveToPosition(-1);
                while (google.moveToNext()) {
                    long contactId = google.getLong(0);
                    // Numbers are keyed without separators. The first contact seen for a given
                    // number wins, and later duplicates only add to the hash string.
                    String phoneNumber = PhoneNumberUtils2.stripSeparators(google.getString(2));

                    if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }

                    String name = google.getString(1);
                    if (name == null) {
                        name = "";
                    }

                    SyncItem local = localMap.get(phoneNumber);
                    if (null == local) {
                        // The sid is derived from the stripped number, so two spellings of the
                        // same number share one map entry and one sid.
                        String sdId = PhoneNumberUtils2.toSid(phoneNumber);
                        KeyValueInfo kv = new KeyValueInfo(sdId, name, phoneNumber, "", "phone");
                        localMap.put(phoneNumber, new SyncItem(kv, contactId));
                    }

                    // The name/number string feeds contactsHash. The server md5 is compared
                    // against this hash in authCallback.
                    signatureThrend.append(name).append(',').append(phoneNumber).append(';');
                }
            }

            // Placeholder rows with a negative contact id are left out, so they are never reported
            // as deleted.
            cursor = contentResolver.query(YouniContracts.ContactsTable.contactsUri, FRIEND_PROJECTION,
                    "contact_id > 0", null, null);
            if (cursor != null) {
                // Photo cleanup for moved contact ids runs on this pool, so the diff loop does not
                // wait for updates and file deletes.
                ThreadPoolExecutor es = ThreadPools.createLocalPool();

                // moveToFirst on an empty cursor leaves it after the last row, so the loop does
                // not run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String rawPhone = cursor.getString(2);
                    // "krobot" rows are server-side accounts with no phone book entry, so they
                    // must not be reported as deleted.
                    if (rawPhone.startsWith("krobot")) {
                        cursor.moveToNext();
                        continue;
                    }

                    String phoneNumber = PhoneNumberUtils2.stripSeparators(rawPhone);
                    if (TextUtils.isEmpty(phoneNumber)) {
                        cursor.moveToNext();
                        continue;
                    }

                    String name = cursor.getString(1);
                    // The DELETE item keeps the sid stored in the table, so the server can match
                    // it even if the number's form changed.
                    String sdId = cursor.getString(3);
                    final long contactId = cursor.getLong(0);

                    SyncItem local = localMap.get(phoneNumber);
                    if (null == local) {
                        // Every row here has contact_id > 0 from the query, so this check always
                        // holds.
                        if (contactId >= 0) {
                            // The DELETE item carries an empty name, and its label holds the
                            // table's stripped number.
                            KeyValueInfo kv = new KeyValueInfo(sdId, "", phoneNumber, "", "");
                            SyncItem item = new SyncItem(kv, contactId);
                            item.type = SyncItem.TYPE_DELETE;
                            kvList.add(item);
                        }
                    } else {
                        KeyValueInfo kv = local.kv;
                        // Name and number are unchanged, so only the contact id moved, for example
                        // after a contact merge. The row is updated locally but not uploaded,
                        // because upload is false.
                        if (kv.getLabel().equals(phoneNumber) && kv.getValue().equals(name)) {
                            // Equal contact ids with an unchanged name and number mean nothing
                            // changed, and no item is produced.
                            if (local.contactId != contactId) {
                                local.upload = false;
                                local.type = SyncItem.TYPE_UPDATE;
                                kvList.add(local);
                                // the contact id changed, so drop the cached photo
                                es.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.putNull("photo");
                                        contentResolver.update(YouniContracts.ContactsTable.contactsUri, contentValues,
                                                "contact_id=" + contactId, null);

                                        new File(FileUtils.getPhotoPath(Long.valueOf(contactId))).delete();
                                    }
                                });
                            }
                        } else {
                            // A different name is uploaded as an UPDATE keyed by the same number.
                            local.type = SyncItem.TYPE_UPDATE;
                            kvList.add(local);
                        }

                        // Matched numbers are removed from the map, so whatever is left afterwards
                        // exists only in the phone book and becomes an ADD.
                        localMap.remove(phoneNumber);
                    }
                    cursor.moveToNext();
                }

                // Collects the sids of new numbers as a quoted list. Example: sids a and b give
                // 'a','b'.
                StringBuilder deleteString = new StringBuilder();
                boolean first = false;
                for (Map.Entry<String, SyncItem> entry : localMap.entrySet()) {
                    SyncItem local = entry.getValue();
                    local.type = SyncItem.TYPE_ADD;
                    // Runs one email query per added contact and stores up to three addresses in
                    // the hint.
                    String emailSummary = getEmailSummary(local.contactId);
                    KeyValueInfo kv = local.kv;
                    kv.setHint(emailSummary);

                    kvList.add(local);

                    if (first) {
                        deleteString.append(",");
                    } else {
                        first = true;
                    }

                    deleteString.append("'").append(kv.getKey()).append("'");
                }

                if (deleteString.length() > 0) {
                    // Rows with contact_id < 0 are placeholders keyed only by sid. Any that
                    // collide with a newly added number are deleted before the real row is
                    // inserted.
                    contentResolver.delete(YouniContracts.ContactsTable.contactsUri,
                            "contact_id < 0 and sid in (" + deleteString.toString() + ") ", null);
                }
            }
        } finally {
            if (google != null) {
                google.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // The hash is kept when the phone book has no numbers, so an empty book does not replace
        // the last md5.
        if (!TextUtils.isEmpty(signatureThrend)) {
            contactsHash = Md5Util.md5(signatureThrend.toString());
        }

        // This runs on the caller's thread, before the list reaches uploadContactsWithOptions,
        // while the labels still hold the numbers.
        sendContactChanges(kvList);
        return kvList;
    }

    /**
     * Call this when local contacts have changed.
     * Notify mini page module that contacts changed.
     * @param kvList
     */
    private static void sendContactChanges(ArrayList<SyncItem> kvList) {
        if (kvList == null || kvList.size() == 0) {
            return;
        }

        // Keyed by contact id, this holds the first ADD or DELETE seen for each id. Example:
        // contact 7 moves from number X to Y. The DELETE for X is stored first, because
        // collectChangedContacts lists ADDs last, and the ADD for Y then transfers X's extras to
        // Y.
        Map<Long, SyncItem> updateHash = new HashMap<Long, ContactsService.SyncItem>();

        int n = kvList.size();
        for (int i = 0; i < n; ++i) {
            SyncItem item = kvList.get(i);
            switch (item.type) {
                case SyncItem.TYPE_ADD:
                    // An ADD and a DELETE sharing one contact id means that contact's number
                    // changed, so the mini page extras move from the old entry to the new one.
                    // Only DELETEs left unmatched get their extras marked deleted.
                    if (updateHash.containsKey(item.contactId)) {
                        SyncItem oldLocalContact = updateHash.get(item.contactId);
                        TagEntry oldContact = new TagEntry(oldLocalContact.kv.getLabel(), oldLocalContact.kv.getValue());
                        TagEntry newContact = new TagEntry(item.kv.getLabel(), item.kv.getValue());
                        MiniPageContactHelper.transferContact(oldContact, newContact);
                    } else {
                        updateHash.put(item.contactId, item);
                    }
                    break;

                // UPDATEs are not paired; each one only refreshes the name kept for its number.
                case SyncItem.TYPE_UPDATE: {
                    TagEntry oldContact = new TagEntry(item.kv.getLabel(), item.kv.getValue());
                    MiniPageContactHelper.updateContactName(oldContact);
                    break;
                }

                case SyncItem.TYPE_DELETE:
                    if (updateHash.containsKey(item.contactId)) {
                        SyncItem oldLocalContact = updateHash.get(item.contactId);
                        TagEntry oldContact = new TagEntry(item.kv.getLabel(), item.kv.getValue());
                        TagEntry newContact = new TagEntry(oldLocalContact.kv.getLabel(), oldLocalContact.kv.getValue());
                        MiniPageContactHelper.transferContact(oldContact, newContact);
                    } else {
                        updateHash.put(item.contactId, item);
                    }
                    break;

                default:
                    break;
            }
        }

        // Entries are never taken out of updateHash. This loop therefore visits every contact id
        // whose first item was a DELETE, whether or not an ADD was paired with it later.
        for (Map.Entry<Long, SyncItem> entry : updateHash.entrySet()) {
            SyncItem local = entry.getValue();
            if (local.type == SyncItem.TYPE_DELETE) {
                TagEntry entry1 = new TagEntry(local.kv.getLabel(), local.kv.getValue());
                MiniPageContactHelper.markAllContactExtrasDeleted(entry1);
            }
        }
    }

    /**
     * Reads every phone and email row of the device, groups the rows by contact id, and returns
     * one item per distinct number with the contact's emails joined by ':'. Items keep
     * TYPE_UNKNOWN, and a contact with only emails yields no item. The method also recomputes
     * contactsHash from the names and numbers it reads.
     */
    public final ArrayList<SyncItem> getAllContacts() {
        ArrayList<SyncItem> syncContactsList = new ArrayList<SyncItem>();
        Cursor cursor = null;
        Long contactId = null;
        String name = null;
        HashMap<Long, ContactGroup> contactHash = null;
        ArrayList<String> mobiles = null;
        String number = null;
        String email;
        int times = 0;
        final StringBuilder signatureThrend = new StringBuilder();
        ContactGroup contact = null;
        contactHash = new HashMap<Long, ContactGroup>();
        String where = " (mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2')";
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, UPLOAD_PROJECTION, where, null, null);

            // This returns null, not an empty list, when the provider query fails. Callers forward
            // the result to uploadContacts, which treats null like an empty list.
            if (cursor == null) return null;

            // Placing the cursor before the first row lets the loop below start with moveToNext.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                contactId = cursor.getLong(0);
                name = cursor.getString(1);
                String mimeType = cursor.getString(2);
                times = cursor.getInt(4);

                // The group is looked up before the type check, because phone and email rows of
                // one contact may arrive in any order.
                contact = contactHash.get(contactId);

                if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    number = cursor.getString(3);
                    number = PhoneNumberUtils2.stripSeparators(number);
                    if (number == null || TextUtils.isEmpty(number)) {
                        continue;
                    }

                    if (contact == null) {
                        mobiles = new ArrayList<String>();
                        mobiles.add(number);
                        // The group keeps the name from the first row seen for the contact.
                        contactHash.put(contactId, new ContactGroup(name, mobiles, new StringBuilder(), times));
                    } else {
                        // Each distinct number becomes its own SyncItem. Emails are joined with
                        // ':' and attached to every number of the contact.
                        if (!contact.mobiles.contains(number)) {
                            contact.mobiles.add(number);
                            contactHash.put(contactId, contact);
                        }
                    }

                    signatureThrend.append(name).append(',').append(number).append(';');

                } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                    email = cursor.getString(3);
                    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(email.trim())) {
                        continue;
                    }

                    // A contact first seen through an email starts with no numbers; later phone
                    // rows add them.
                    if (contact == null) {
                        StringBuilder emailString = new StringBuilder();
                        emailString.setLength(0);
                        emailString.append(email);
                        contactHash.put(contactId, new ContactGroup(name, new ArrayList<String>(), emailString, times));
                    } else {
                        // The test is a substring search over the joined string, so an address
                        // that already occurs inside it is not added again.
                        if (contact.emails.lastIndexOf(email) < 0) {
                            contact.emails.append(':').append(email);
                            contactHash.put(contactId, contact);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String number2;
        KeyValueInfo contact2;
        String sid = null;
        // Each contact id yields as many items as it has distinct numbers.
        for (Map.Entry<Long, ContactGroup> entry : contactHash.entrySet()) {
            contact = entry.getValue();

            contactId = entry.getKey();
            name = contact.name;

            Iterator<String> iter = contact.mobiles.iterator();
            while (iter.hasNext()) {
                number = iter.next();
                number2 = PhoneNumberUtils2.stripSeparators(number);
                sid = PhoneNumberUtils2.toSid(number2);
                // Every number of the contact gets the same name and email string, with source
                // "phone".
                contact2 = new KeyValueInfo(sid, name, number2, contact.emails.toString(), "phone");
                syncContactsList.add(new SyncItem(contact2, contactId));
            }
        }

        if (!TextUtils.isEmpty(signatureThrend)) {
            contactsHash = Md5Util.md5(signatureThrend.toString());
        }

        return syncContactsList;
    }

    /**
     * Merges the idle pending requests into one request and sends it to the server.
     *
     * @param force
     * @param promptly
     */
    private synchronized void syncContacts(boolean force, boolean promptly) {
        // Nothing is sent without a network or a registered own number. The requests simply stay
        // pending.
        if (networkAvailable && !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
            // Merges every waiting request into one and sends it. Example: a waiting request with
            // sids a and b and a later one with b and c become one request with a, b and c. There,
            // b comes from the later request, and both old requests are removed. Requests in
            // flight for less than a minute are left alone, and with none waiting nothing is sent.
            if (!pendingRequests.isEmpty()) {
                Iterator<ContactListRequest> iterator;
                List<KeyValueInfo> needSyncList = new ArrayList<KeyValueInfo>();
                int delay = 4000;
                boolean firstRequest = true;

                Map<String, KeyValueInfo> pendingKeyMap = new LinkedHashMap<String, KeyValueInfo>();
                List<ContactListRequest> removeKeys = new ArrayList<ContactListRequest>();
                boolean requireCover = force;
                // Holding the map's own monitor, the one its synchronized methods use, keeps
                // callbacks from putting or removing requests while the keys are walked.
                synchronized (pendingRequests) {
                iterator = pendingRequests.keySet().iterator();
                while (iterator.hasNext()) {
                    ContactListRequest request = iterator.next();
                    RequestState state = (RequestState) pendingRequests.get(request);
                    // Keys whose value is missing are skipped.
                    if (state == null) continue;

                    // force marks only the first pending request as needing a cover upload, and
                    // this is also folded into the merged request.
                    if (firstRequest && force) {
                        state.requireCover = true;
                        pendingRequests.putRequest(request, state);
                        firstRequest = false;
                    }

                    // a request in flight for more than a minute is treated as idle again
                    if (state.status == 1 && SystemClock.elapsedRealtime() - state.sentTime > 60000L) {
                        state.status = 0;
                    }

                    if (state.status == 0) {
                        // The merged request inherits the largest delay. Example: waiting delays
                        // of 8000 and 16000 give 16000 when promptly is false.
                        delay = state.delay > delay ? state.delay : delay;
                        List<KeyValueInfo> list = request.getContacts();
                        boolean flag = false;
                        for (int i1 = 0; i1 < list.size(); i1++) {
                            KeyValueInfo kv = list.get(i1);
                            // The request is merged per sid, and a later request overrides an
                            // earlier one. A duplicate clears the stored friends list version so
                            // the next fetch is a full one.
                            if (pendingKeyMap.containsKey(kv.getKey())) {
                                // Removing first and then putting moves the sid to the end of the
                                // LinkedHashMap; a plain put on an existing key would keep its old
                                // position.
                                pendingKeyMap.remove(kv.getKey());
                                flag = true;
                            }

                            pendingKeyMap.put(kv.getKey(), kv);
                        }

                        if (flag) {
                            AppContext.removePreference("friends_list_version");
                        }

                        requireCover = requireCover || state.requireCover;
                        removeKeys.add(request);
                    }
                }

                // Requests are removed only after the loop, because removing during the key
                // iteration would break it.
                for (int i = 0; i < removeKeys.size(); i++) {
                    ContactListRequest request = removeKeys.get(i);
                    pendingRequests.removeRequest(request);
                }
                }

                int interval;
                // promptly uses the minimum 4 s backoff. Otherwise the merged request inherits the
                // largest delay reached by the requests it replaces.
                if (promptly) {
                    interval = 4000;
                } else {
                    interval = delay;
                }

                needSyncList.addAll(pendingKeyMap.values());

                // The list is empty when every waiting request had no contacts, and then nothing
                // is sent.
                if (needSyncList != null && needSyncList.size() > 0) {
                    // The merged request carries the current contactsHash, not the hashes of the
                    // requests it replaces.
                    ContactListRequest request = new ContactListRequest(contactsHash);
                    request.setContacts(needSyncList);

                    RequestState state = new RequestState();
                    state.delay = interval;
                    state.requireCover = requireCover;
                    if (!networkAvailable || TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                        state.status = 0;
                        pendingRequests.putRequest(request, state);
                    } else {
                        state.status = 1;
                        state.sentTime = SystemClock.elapsedRealtime();
                        pendingRequests.putRequest(request, state);
                        // Merged requests skip the md5 lookup and go straight to
                        // syncContactsByMd5.
                        ApiRequests.syncContactsByMd5(request, uploadCallback, null, ContactsService.this);
                    }
                }
            } else {
                // With nothing pending, a forced sync goes straight to fetching the friends list,
                // but only after a first full sync has been completed.
                if (force && isContactsSynced()) {
                    // The pending friends-list retry is cancelled, because a fetch is about to be
                    // posted.
                    delayedSyncTask.cancel();
                    Message msg = new Message();
                    msg.what = 4;
                    postMessage(msg);
                }
            }
        }
    }

    /**
     * Puts a contacts sync message into the queue, unless one is already scheduled.
     *
     * @param delayMillis
     */
    private void scheduleSync(long delayMillis) {
        // This coalesces bursts of observer callbacks. While one message is queued, further calls
        // do nothing, and handleMessage clears the flag once the message is taken.
        if (!scheduled) {
            // The count is raised before the message is queued, so the worker's decrement for this
            // message cannot run first.
            synchronized (countLock) {
                pendingSyncCount = pendingSyncCount.intValue() + 1;
            }
            scheduled = true;
            handler.sendEmptyMessageDelayed(1, delayMillis);
        }
    }

    /**
     * The message goes through handleMessage below, so it ends up on SyncThread.
     */
    private void postMessage(Message message) {
        handler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message message) {
        // The worker thread is created lazily on the main looper, so every handler message runs
        // serially on one background thread.
        if (syncThread == null) {
            syncThread = new SyncThread(contentResolver);
            syncThread.start();
        }
        if (1 == message.what) {
            scheduled = false;
        }
        // The message belongs to the main looper, which recycles it after dispatch, so enqueue
        // queues a copy.
        syncThread.enqueue(message);
        // Returning true tells Handler that the message is handled.
        return true;
    }

    /**
     * Forwards commit as the sync flag and comp as compact, with quickSelf false.
     */
    public final void uploadContacts(ArrayList<SyncItem> list,
                                     boolean commit,
                                     boolean cover,
                                     boolean comp) {
        // cover is ignored here and always passed as false.
        uploadContactsWithOptions(list, commit, false, comp, false);
    }

    /**
     * Turns a list of items into one upload request. With compact, the changes are first written
     * to the app's table, and items marked for upload with a sid become the request body. Offline
     * or without an own number, the request only waits. Otherwise it goes out as a cover upload,
     * after an md5 lookup, or directly, depending on sync and cover. An empty or null list only
     * pushes the waiting requests.
     */
    public final void uploadContactsWithOptions(ArrayList<SyncItem> localContacts, boolean sync, boolean cover, boolean compact, boolean quickSelf) {
        SharedPreferences preferences = PreferencesHelper.getPreferencesNamed(this, "contacts_service");
        boolean fullCommitted = preferences.getBoolean("force_commit_all_contacts_finished", false);
        String sfirstOpen = AppContext.getPreference("first_open", "true");
        boolean firstOpen = Boolean.parseBoolean(sfirstOpen);

        if (localContacts != null && !localContacts.isEmpty()) {
            Iterator<SyncItem> iterator = null;
            SyncItem localContact = null;
            List<KeyValueInfo> guidelines;

            if (compact) {
                // This must run before the loop below. applyContactChanges deletes rows by the
                // number in each item's label, and the loop clears that label on DELETE items.
                applyContactChanges(localContacts);
            }

            iterator = localContacts.iterator();
            guidelines = new ArrayList<KeyValueInfo>();
            boolean hasNewContacts = false;

            while (iterator.hasNext()) {
                localContact = iterator.next();
                // Items with upload false, the moved contact ids, are written to the table above
                // but not sent.
                if (localContact.upload) {
                    // Items with an empty sid cannot be matched by the server and are skipped.
                    if (!TextUtils.isEmpty(localContact.kv.getKey())) {
                        // guideline is the item's own KeyValueInfo, so clearing its label below
                        // also changes the item.
                        KeyValueInfo guideline = localContact.kv;
                        switch (localContact.type) {
                        case SyncItem.TYPE_ADD:
                            hasNewContacts = true;
                            break;

                        case SyncItem.TYPE_DELETE:
                            // A DELETE is sent as the sid with an empty mobile number.
                            guideline.setLabel("");
                            break;

                        default:
                            break;
                        }

                        guidelines.add(guideline);
                    }
                }
            }

            // Sent whenever the list was not empty, even if nothing ends up uploaded.
            Intent intent = new Intent("com.quararex.youni.action.CONTACTS_UPDATE_FINISHED");
            sendBroadcast(intent);

            if (guidelines != null && guidelines.size() > 0) {
                ContactListRequest request = null;
                // A cover upload uses a random md5, so it can never match the server's hash and is
                // always applied in full.
                if (sync && cover) {
                    // The current time in milliseconds feeds the md5.
                    String random = "" + new Time().toMillis(true);
                    request = new ContactListRequest(Md5Util.md5(random));
                } else {
                    // Otherwise the request carries the hash from the last collection, which
                    // authCallback compares with the server's md5.
                    request = new ContactListRequest(contactsHash);
                }

                request.setContacts(guidelines);
                RequestState state = new RequestState();
                state.delay = 4000;
                // With any ADD in the request, requireCover is true. A successful upload can then
                // lead, through syncContacts, to a friends list fetch.
                state.requireCover = hasNewContacts;
                if (!networkAvailable || TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                    state.status = 0;
                    pendingRequests.putRequest(request, state);
                } else {
                    state.status = 1;
                    state.sentTime = SystemClock.elapsedRealtime();
                    pendingRequests.putRequest(request, state);
                    if (sync) {
                        if (cover) {
                            ApiRequests.syncContactsByMd5WithCover(request, uploadCallback, null, this, quickSelf);
                        } else {
                            // ask the server for its contacts md5 first
                            DefaultRequest defaultRequest = new DefaultRequest();
                            HttpCallback<DefaultRequest, ContactsMd5Response> callback = authCallback;
                            // authCallback reads this order: the request at index 0 and quickSelf
                            // at index 1.
                            Object[] params = { request, quickSelf };
                            // Without phone params, the md5 lookup is not sent. The callback gets
                            // status 7, which parks the request as waiting.
                            if (TextUtils.isEmpty(ApiRequests.getPhoneParams())) {
                                HttpRequest<DefaultRequest> httpRequest = new HttpRequest<DefaultRequest>();
                                httpRequest.setMessage(defaultRequest);
                                httpRequest.setParams(params);
                                HttpResponse<ContactsMd5Response> response = new HttpResponse<ContactsMd5Response>();
                                response.setStatusCode(7);
                                // The callback is called synchronously on this thread. With code
                                // 7, authCallback sets the request to waiting, and the method
                                // returns without any network call.
                                callback.onResponse(httpRequest, response);
                                return;
                            }

                            String url = "http://address.service.example/contacts/get_md5contacts.do?" + ApiRequests.getPhoneParams();
                            HttpRequest httpRequest = new HttpRequest(url);
                            httpRequest.setParams(params);
                            httpRequest.setContentType("application/x-www-form-urlencoded");
                            httpRequest.setMessage(defaultRequest);
                            httpRequest.setMethod("GET");
                            HttpAsyncTask task = new HttpAsyncTask(this);
                            task.setListener(callback);
                            task.execute(new HttpRequest[] { httpRequest });
                        }
                    } else {
                        // With sync false, the request is sent at once without the md5 lookup;
                        // collected changes take this path.
                        ApiRequests.syncContactsByMd5(request, uploadCallback, null, this);
                    }
                }
            }
        } else {
            // With no changes, any waiting requests are pushed instead, and the first sync counts
            // as complete.
            syncContacts(false, true);
            markContactsSynced();
        }
    }

    /**
     * Applies the local contact changes to the youni contacts table.
     */
    private int applyContactChanges(ArrayList<SyncItem> localContacts) {
        // Writes each item into the app's table. UPDATE and DELETE run at once by exact number,
        // while ADD is collected for insertion at the end. CONTACTS_CHANGED is broadcast after
        // updates and deletes and again after inserts. The method returns the rows changed since
        // the last broadcast.
        Iterator<SyncItem> iter = localContacts.iterator();
        List<ContentValues> addList = new ArrayList<ContentValues>();
        int count = 0;
        int rowsChanged = 0;
        while (iter.hasNext()) {
            SyncItem local = iter.next();
            KeyValueInfo in = local.kv;
            String sdId = in.getKey();
            String name = in.getValue();
            String phoneNumber = in.getLabel();

            // Items without a sid are skipped here, as they are in the upload list.
            if (TextUtils.isEmpty(sdId)) {
                continue;
            }

            switch (local.type) {
            case SyncItem.TYPE_ADD:
                // The pinyin and keypad columns for the name are worked out at this point.
                ContentValues cv = buildContentValues(sdId, name, phoneNumber);

                cv.put("contact_id", Long.valueOf(local.contactId));
                addList.add(cv);
                // The loop pauses 200 ms after every 100 queued inserts to ease pressure on the
                // provider.
                if (addList.size() / 100 > count) {
                    ++count;
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case SyncItem.TYPE_UPDATE:
                ContentValues values = buildContentValues(sdId, name, phoneNumber);
                values.put("contact_id", Long.valueOf(local.contactId));
                // Matches the exact stored number string and rewrites the sid, name, search
                // columns, number and contact id.
                rowsChanged += contentResolver.update(YouniContracts.ContactsTable.contactsUri,
                        values, "phone_number=?",
                        new String[] {
                            phoneNumber
                        });
                break;

            case SyncItem.TYPE_DELETE:
                // Deletes by the exact number string, so it relies on the label still holding the
                // number.
                rowsChanged += contentResolver.delete(
                        YouniContracts.ContactsTable.contactsUri,
                        "phone_number=?",
                        new String[] {
                            phoneNumber
                        });
                break;

            default:
                break;
            }
        }

        // Updates and deletes are announced before any insert runs.
        if (rowsChanged > 0) {
            sendBroadcast(new Intent("com.quararex.youni.action.CONTACTS_CHANGED"));
            rowsChanged = 0;
        }

        int n = addList.size();

        // A single added number may already have a friend row that was created from server data.
        // That row's friend fields are carried into the insert, unless both numbers are in
        // international format.
        if (n == 1) {
            // A lone insert first looks for a friend row (contact_type 1) with a matching number,
            // and its friend columns are copied into the new row.
            ContentValues contentValues = addList.get(0);
            String phoneNumber = contentValues.getAsString("phone_number");
            String extraColumns[] = new String[] {
                    "nick_name", "signature", "friend_timestamp", "photo_timestamp", "photo", "expand_data1", "expand_data3"
            };

            Cursor cursor = null;
            try {
                cursor = contentResolver.query(
                        YouniContracts.ContactsTable.contactsUri,
                        extraColumns,
                        "contact_type=1 AND PHONE_NUMBERS_EQUAL(phone_number,?)",
                        new String[] { phoneNumber },
                        null
                        );

                if (cursor != null && cursor.moveToFirst()) {
                    // Column 6 is expand_data3, the friend's own number. Without it, nothing is
                    // copied.
                    String possibleNickNumber = cursor.getString(6);

                    // both numbers in international format: keep the friend data apart
                    boolean bothInternational = !TextUtils.isEmpty(possibleNickNumber) && !TextUtils.isEmpty(phoneNumber)
                            && possibleNickNumber.startsWith("+") && phoneNumber.startsWith("+");

                    if (!TextUtils.isEmpty(possibleNickNumber) && !bothInternational) {
                        contentValues.put("contact_type", Integer.valueOf(1));

                        String tempVal = cursor.getString(0);
                        if (!(TextUtils.isEmpty(tempVal))) {
                            contentValues.put("nick_name", tempVal);
                        }

                        tempVal = cursor.getString(1);
                        if (!(TextUtils.isEmpty(tempVal))) {
                            contentValues.put("signature", tempVal);
                        }

                        tempVal = cursor.getString(2);
                        if (!(TextUtils.isEmpty(tempVal))) {
                            contentValues.put("friend_timestamp", tempVal);
                        }

                        tempVal = cursor.getString(3);
                        if (!(TextUtils.isEmpty(tempVal))) {
                            contentValues.put("photo_timestamp", tempVal);
                        }

                        byte[] tempByte = cursor.getBlob(4);
                        if (null != tempByte) {
                            contentValues.put("photo", tempByte);
                        }

                        tempVal = cursor.getString(5);
                        if (!(TextUtils.isEmpty(tempVal))) {
                            contentValues.put("expand_data1", tempVal);
                        }

                        if (!(TextUtils.isEmpty(possibleNickNumber))) {
                            contentValues.put("expand_data3", possibleNickNumber);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            addList.clear();
            // The row is inserted even when no friend row was found, with just the values from
            // buildContentValues and the contact id.
            if (contentResolver.insert(YouniContracts.ContactsTable.contactsUri, contentValues) != null) {
                rowsChanged++;
            }
            // n is zeroed so the bulk insert loop below is skipped.
            n = 0;
        }

        // The array is sized n, so after the lone insert (n = 0) it is empty and the loop is
        // skipped.
        ContentValues[] contentValuesArray = addList.toArray(new ContentValues[n]);

        // This buffer is reused for every full chunk of 100; a final shorter chunk gets its own
        // array.
        ContentValues[] contentValuesArray1 = new ContentValues[100];
        boolean less = false;
        // Inserts go in chunks of 100. For n = 250 the chunks are 100, 100 and 50. For n = 200 the
        // second chunk is taken by the first branch, because 200 > 199.
        for (int i = 0; i < n; i += 100) {
            if ((i + 100 > (n - 1))) {
                // For n = 100, the only chunk also takes this branch. No broadcast happens inside
                // the loop, and the check after the loop sends it.
                contentValuesArray1 = new ContentValues[n - i];
                System.arraycopy(contentValuesArray, i, contentValuesArray1, 0, contentValuesArray1.length);
                less = true;
            } else {
                System.arraycopy(contentValuesArray, i, contentValuesArray1, 0, 100);
            }

            // bulkInsert returns the number of rows inserted.
            int result = contentResolver.bulkInsert(YouniContracts.ContactsTable.contactsUri, contentValuesArray1);
            if (result > 0) {
                rowsChanged += result;
                // A broadcast is sent after each full chunk. The final partial chunk is reported
                // by the check after the loop.
                if (!less) {
                    // Each full chunk that inserts rows marks contacts as synced.
                    markContactsSynced();
                    sendBroadcast(new Intent("com.quararex.youni.action.CONTACTS_CHANGED"));
                    rowsChanged = 0;
                }
            }
        }

        if (rowsChanged > 0) {
            markContactsSynced();
            sendBroadcast(new Intent("com.quararex.youni.action.CONTACTS_CHANGED"));
        }

        return rowsChanged;
    }

    /**
     * Asks the server for the friends list, passing the stored version so that only changes come
     * back; with no version the whole list is requested. Nothing is sent when the network is down
     * or the signed parameters are empty. The result goes to friendListCallback.
     */
    public final void fetchFriendsList() {
        String timestamp = AppContext.getPreference("friends_list_version", null);
        TimeStampRequest request = new TimeStampRequest();
        if (!TextUtils.isEmpty(timestamp)) {
            request.setTimeStamp(timestamp);
        }

        HttpRequest<TimeStampRequest> httpRequest = new HttpRequest<TimeStampRequest>();
        httpRequest.setMessage(request);
        // When offline, the request is not sent and no retry is scheduled.
        if (networkAvailable) {
            HttpCallback<TimeStampRequest, FriendListResponse> callback = friendListCallback;
            // The return value is discarded; the call is kept only for any side effect it has
            // inside ApiRequests.
            ApiRequests.getPhoneParams();
            String params = ApiRequests.getSignedParams();
            if (!TextUtils.isEmpty(params)) {
                String url = "http://address.service.example/fl.do?" + params
                        + (PhoneUtils.isInternational(this) ? "&lc=cn" : "&lc=en");
                HttpRequest friendsRequest = new HttpRequest(url);
                friendsRequest.setParams((Object[]) null);
                friendsRequest.setMessage(request);
                friendsRequest.setContentType("application/x-www-form-urlencoded");
                // The request's JSON goes in the body. If encoding fails, the body stays unset and
                // the request is sent anyway.
                String body = request.toJson();
                if (body != null) {
                    try {
                        friendsRequest.setBody(body.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                HttpAsyncTask task = new HttpAsyncTask(this);
                task.setListener(callback);
                task.execute(new HttpRequest[] { friendsRequest });
            }
        }
    }

    /**
     * The flag is stored as a string; anything other than "true", in any case, reads as false.
     */
    private static boolean isContactsSynced() {
        String synced = AppContext.getPreference("contacts_synced", "false");
        return Boolean.parseBoolean(synced);
    }

    /**
     * The flag is written only once, on the first call.
     */
    private void markContactsSynced() {
        if (!isContactsSynced()) {
            AppContext.putPreference("contacts_synced", "true");
        }
    }

    /**
     * Joins up to three email addresses of the contact with ':'. Example: four addresses e1 to e4
     * give "e1:e2:e3", one address gives "e1", and none gives an empty string.
     */
    private String getEmailSummary(long contactId) {
        Cursor cursor = null;
        String summary = "";
        int size = 0;
        int i = 0;
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, EMAIL_PROJECTION,
                    "contact_id=? AND mimetype='vnd.android.cursor.item/email_v2'", new String[] {
                String.valueOf(contactId)
            }, null);

            if (cursor != null) {
                size = cursor.getCount();
                // At most three emails are joined with ':'. The last one is appended without a
                // trailing separator.
                if (size > 3) {
                    size = 3;
                }

                if (size > 0) {
                    String email = null;
                    int index = cursor.getColumnIndex("data1");
                    cursor.moveToFirst();
                    for (i = 0; i < size - 1; i++) {
                        email = cursor.getString(index) + ":";
                        if (!TextUtils.isEmpty(email)) {
                            summary = summary.concat(email);
                        }

                        cursor.moveToNext();
                    }

                    email = cursor.getString(index);
                    if (!TextUtils.isEmpty(email)) {
                        summary = summary.concat(email);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return summary;
    }

    /**
     * Builds the name and search columns for one row. getPinyinArray must return at least two
     * entries: 0 is the full pinyin and 1 the initials. Keypad digits of the pinyin go to
     * expand_data4, and search_name joins the initials with their digits.
     */
    private static ContentValues buildContentValues(String sdId, String name,
            String phoneNumber) {
        String fullPinyin[] = PinyinTool.getPinyinArray(name);
        String pinyin = fullPinyin[0];
        String head = fullPinyin[1];
        String digitString = T9Utils.toKeypadDigits(pinyin);
        String headDigit = T9Utils.toKeypadDigits(head);

        String chPinyins = T9Utils.toPinyinKey(name);

        ContentValues contentValues = new ContentValues();
        contentValues.put("sid", sdId);
        contentValues.put("display_name", name);
        contentValues.put("pinyin_name", pinyin);
        contentValues.put("header_letter", PinyinConverter.convertToPinyin(name));
        contentValues.put("search_name",
                T9Utils.joinKey(head, headDigit));
        contentValues.put("phone_number", phoneNumber);
        contentValues.put("expand_data4", digitString);
        contentValues.put("expand_data5", chPinyins);
        return contentValues;
    }

    /**
     * Runs a restore on its own thread and returns at once. The running thread is handed to
     * ContactBackupRestore while the restore runs. State 2 stops ContactObserver from scheduling
     * syncs while the restore writes contacts.
     */
    public final void restoreContacts() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("contact-restore");
                // begin() claims the shared backup state, so only one backup, restore, delete or
                // auth task runs at a time. A task started while another runs does nothing.
                if (backupTaskState.trySet(2)) {
                    try {
                        ContactBackupRestore.setRestoreThread(this);
                        ContactBackupRestore.restoreContacts(ContactsService.this);
                        ContactBackupRestore.setRestoreThread((Thread) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backupTaskState.reset(0);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Runs a backup on its own thread under state 1.
     */
    public final void backupContacts() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("contact-backup");
                // automatic backups may be restricted to wifi
                if (ContactBackupRestore.getAutoBackingUp() == 1) {
                    ContactBackupRestore.NetworkUtils.NetType netType =
                            ContactBackupRestore.NetworkUtils.getNetType(ContactsService.this);
                    if (ContactBackupRestore.getAutoSyncNetType() == 1 && netType.getType() != 1) {
                        return;
                    }
                }
                // An automatic backup skipped because of its network returns before this, so
                // neither the state nor the auto backup flag changes.
                if (backupTaskState.trySet(1)) {
                    try {
                        ContactBackupRestore.backupContacts(ContactsService.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backupTaskState.reset(0);
                        ContactBackupRestore.setAutoBackingUp(0);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Deletes the backup on its own thread under state 3. If another task holds the state, it does
     * nothing.
     */
    public final void deleteContacts() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("contact-delete");
                if (backupTaskState.trySet(3)) {
                    try {
                        ContactBackupRestore.deleteBackupContacts(ContactsService.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backupTaskState.reset(0);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Queries backup information on its own thread under state 4.
     */
    public final void getLastBackupInfo() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("get-info");
                if (backupTaskState.trySet(4)) {
                    try {
                        ContactBackupRestore.queryBackupInfo(ContactsService.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backupTaskState.reset(0);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Reads the three extras on the worker thread under state 5; the intent is captured as final
     * so the thread can use it.
     */
    public final void authContacts(final Intent intent) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("contact-auth");
                if (backupTaskState.trySet(5)) {
                    try {
                        String phone1 = intent.getStringExtra("name1");
                        String phone2 = intent.getStringExtra("name2");
                        String yphone = intent.getStringExtra("nameOnlyOne");
                        ContactBackupRestore.recoverAuth(ContactsService.this, phone1, phone2, yphone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backupTaskState.reset(0);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Hands the phone to ContactBackupRestore on its own thread under state 6.
     */
    public final void setAuthPhone(final String phone) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("set-auth-phone");
                if (backupTaskState.trySet(6)) {
                    try {
                        ContactBackupRestore.setAuthPhone(ContactsService.this, phone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backupTaskState.reset(0);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Fetches a backup by phone under state 7, which silences ContactObserver just as state 2
     * does.
     */
    public final void getAuthBackup(final String phone) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("get-auth-backup");
                if (backupTaskState.trySet(7)) {
                    try {
                        ContactBackupRestore.setRestoreThread(this);
                        ContactBackupRestore.fetchAuthBackup(ContactsService.this, phone);
                        ContactBackupRestore.setRestoreThread((Thread) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backupTaskState.reset(0);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Unlike the tasks above, this does not claim backupTaskState, so it can run alongside them.
     * It returns early without an own number or a network.
     */
    public final void initLastBackupInfo() {
        if (TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber()) ||
                !networkAvailable) {
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("init-info");
                try {
                    ContactBackupRestore.initLastBackupInfo(ContactsService.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Rebuilds the waiting queue from preferences at start. Each stored entry's content is a JSON
     * array of objects with sid, name, mobile, email and src, and all entries are merged by sid
     * into one request. Any JSONException leaves the merged list empty, so nothing is restored and
     * the stored string stays as it is.
     */
    private void loadPendingRequests() {
        SharedPreferences preferences = PreferencesHelper.getPreferencesNamed(this, "contacts_service");
        String persistedRequestsString = preferences.getString("contacts_pending_requests", "");
        List<KeyValueInfo> pendingContacts = new ArrayList<KeyValueInfo>();
        Map<String, KeyValueInfo> merger = new LinkedHashMap<String, KeyValueInfo>();

        KeyValueInfo tmp = null;
        JSONObject content, json = null;
        JSONArray array = null;
        JSONArray requests = null;
        try {
            if (TextUtils.isEmpty(persistedRequestsString)) {
                requests = new JSONArray();
            } else {
                requests = new JSONArray(persistedRequestsString);
            }

            int requestCount = requests.length();
            for (int i = 0; i < requestCount; i++) {
                json = requests.getJSONObject(i);
                array = new JSONArray(json.getString("content"));
                int contactCount = array.length();
                for (int j = 0; j < contactCount; j++) {
                    content = array.getJSONObject(j);
                    tmp = new KeyValueInfo();
                    tmp.setKey(content.getString("sid"));
                    tmp.setValue(content.getString("name"));
                    tmp.setLabel(content.getString("mobile"));
                    tmp.setHint(content.getString("email"));
                    tmp.setExtra(content.getString("src"));

                    // Removing and putting again moves the sid to the end, so the merged order
                    // follows the latest occurrence.
                    if (merger.containsKey(tmp.getKey())) {
                        merger.remove(tmp.getKey());
                    }
                    merger.put(tmp.getKey(), tmp);
                }
            }

            pendingContacts.addAll(merger.values());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All persisted requests are merged into one waiting request, with later entries per sid
        // winning. The stored list is cleared first, and putRequest then writes the merged request
        // back.
        if (!pendingContacts.isEmpty()) {
            RequestState state = new RequestState();
            state.delay = 4000;
            state.status = 0;

            ContactListRequest request = new ContactListRequest(contactsHash);
            request.setContacts(pendingContacts);

            // Clearing first matters: putRequest appends to the stored array, which would
            // otherwise hold both the old entries and the merged one.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("contacts_pending_requests", "");
            editor.commit();
            pendingRequests.putRequest(request, state);
        }
    }

    /**
     * Applies the cached enterprise entry of the given phone number to the contacts table.
     */
    private void updateEnterpriseInfo(final String phone) {
        if (!TextUtils.isEmpty(phone)) {
            // The entry is read under stateLock and the table is written outside it. Only the name
            // is applied, not the picture.
            new Thread() {
                @Override
                public void run() {
                    JSONObject contact;
                    synchronized (stateLock) {
                        contact = listJson == null ? null : listJson.optJSONObject(phone);
                    }
                    if (contact != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("display_name", contact.optString("name"));
                        contentResolver.update(YouniContracts.ContactsTable.contactsUri, cv,
                                "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[] { phone });
                        sendBroadcast(new Intent("com.quararex.youni.action.CONTACTS_CHANGED"));
                    }
                }
            }.start();
        }
    }

    /**
     * Restores timestamp, defaultPic and listJson from the cache file. The fields stay unchanged
     * when the file is missing or unreadable.
     */
    private void loadSyncCache() {
        File setting = new File(ENTERPRISE_LIST_FILE);
        JSONObject json = null;

        if (setting.exists()) {
            BufferedInputStream fis = null;
            ByteArrayOutputStream bos = null;
            try {
                fis = new BufferedInputStream(new FileInputStream(setting));
                bos = new ByteArrayOutputStream();
                int a = 0;
                byte[] buf = new byte[1024];
                // Reading stops at the first read that returns 0 or less. A file that cannot be
                // read or parsed is deleted, so the next launch starts with an empty cache.
                while ((a = fis.read(buf)) > 0) {
                    bos.write(buf, 0, a);
                }

                byte[] data = bos.toByteArray();
                String content;
                content = new String(data, "utf-8");
                json = new JSONObject(content);
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                setting.delete();
            } catch (IOException e) {
                e.printStackTrace();

                setting.delete();
            } catch (JSONException e) {
                e.printStackTrace();

                setting.delete();
            } catch (Exception e) {
                setting.delete();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bos = null;
                }
            }
        }

        if (json != null) {
            synchronized (stateLock) {
                // A missing defaultPic reads as an empty string, which enterpriseCallback treats
                // as having no earlier default.
                timestamp = json.optLong("timestamp");
                defaultPic = json.optString("defaultPic");
                listJson = json.optJSONObject("list");
            }
        }
    }

    /**
     * Moves the contacts service settings from the default preferences to their own file.
     */
    public static void migratePreferences(Context context) {
        // Copies three keys only where the target lacks them, so repeated calls change nothing
        // after the first. The default preferences keep their copies.
        SharedPreferences preferences = PreferencesHelper.getPreferencesNamed(context, "contacts_service");
        SharedPreferences.Editor editor = preferences.edit();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.contains("contacts_pending_requests")
                && !preferences.contains("contacts_pending_requests")) {
            editor.putString("contacts_pending_requests",
                    defaultSharedPreferences.getString("contacts_pending_requests", ""));
        }
        if (defaultSharedPreferences.contains("network_info") && !preferences.contains("network_info")) {
            editor.putString("network_info", defaultSharedPreferences.getString("network_info", ""));
        }
        if (defaultSharedPreferences.contains("force_commit_all_contacts_finished")
                && !preferences.contains("force_commit_all_contacts_finished")) {
            editor.putBoolean("force_commit_all_contacts_finished",
                    defaultSharedPreferences.getBoolean("force_commit_all_contacts_finished", false));
        }
        editor.commit();
    }

    /**
     * Built in a field initializer, so new Handler() binds to the main looper and onChange runs on
     * the main thread. selfChange is ignored, so every notification counts.
     */
    private final class ContactObserver extends ContentObserver {
        public ContactObserver() {
            super(new Handler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            // ignore changes made while restoring contacts or fetching an auth backup
            if (backupTaskState.getState() != 2 && backupTaskState.getState() != 7) {
                scheduleSync(0L);
            }
        }
    }

    /**
     * Pending upload requests, mirrored into the preferences so they survive a restart.
     */
    public final class PendingRequestMap extends LinkedHashMap {
        private static final long serialVersionUID = -515207878261438963L;

        /**
         * Plain map puts go through putRequest, so they are persisted too. A key or value of
         * another type throws ClassCastException.
         */
        @Override
        public final Object put(Object key, Object value) {
            return this.putRequest((ContactListRequest) key, (RequestState) value);
        }

        /**
         * Plain removes also update the stored copy.
         */
        @Override
        public final Object remove(Object key) {
            return this.removeRequest(key);
        }

        public final synchronized RequestState putRequest(ContactListRequest key, RequestState value) {
            // The request is appended to the persisted list only the first time it is added.
            // Re-putting the same key with a new state only updates memory.
            if (get(key) == null) {
                SharedPreferences prefs = PreferencesHelper.getPreferencesNamed(ContactsService.this, "contacts_service");
                String requests = prefs.getString("contacts_pending_requests", "");
                JSONObject json = new JSONObject();
                JSONArray array = null;
                try {
                    if (TextUtils.isEmpty(requests)) {
                        array = new JSONArray();
                    } else {
                        array = new JSONArray(requests);
                    }
                    // The request object itself goes under key. When the array is written out, it
                    // becomes its toString text, which removeRequest compares against. content
                    // holds the JSON that loadPendingRequests parses.
                    json.put("key", key);
                    json.put("content", key.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (array != null) {
                    array.put(json);
                    String r = null;
                    try {
                        r = array.toString();
                    } catch (OutOfMemoryError o) {
                        o.printStackTrace();
                    }

                    r = r == null ? "" : r;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("contacts_pending_requests", r);
                    editor.commit();
                }
            }

            return (RequestState) super.put(key, value);
        }

        /**
         * Rewrites the stored array without any entry whose key text equals the request's. It then
         * removes the request from the map, even if the stored array could not be parsed.
         */
        public final synchronized RequestState removeRequest(Object key) {
            if (!(key instanceof ContactListRequest)) {
                return null;
            }

            ContactListRequest request = (ContactListRequest) key;
            SharedPreferences prefs = PreferencesHelper.getPreferencesNamed(ContactsService.this, "contacts_service");
            String requests = prefs.getString("contacts_pending_requests", "");

            // Entries whose key differs are copied into this new array in their stored order.
            JSONArray array = new JSONArray();
            try {
                JSONArray array1 = null;
                if (TextUtils.isEmpty(requests)) {
                    array1 = new JSONArray();
                } else {
                    array1 = new JSONArray(requests);
                }

                int n = array1.length();
                for (int i = 0; i < n; i++) {
                    JSONObject obj = array1.getJSONObject(i);
                    if (null != obj) {
                        // Persisted entries are matched to the request by its string form, the
                        // same value stored under "key" when it was put.
                        if (!obj.getString("key").equals("" + request)) {
                            array.put(obj);
                        }
                    }
                }

                String r = array.toString();
                SharedPreferences.Editor editor = prefs.edit();
                if (TextUtils.isEmpty(r)) {
                    editor.remove("contacts_pending_requests");
                } else {
                    editor.putString("contacts_pending_requests", r);
                }

                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return (RequestState) super.remove(request);
        }

        /**
         * Remove all requests from preference and queue.
         */
        @Override
        public final synchronized void clear() {
            // The stored list is removed before the map is emptied.
            SharedPreferences.Editor editor = PreferencesHelper.getPreferencesNamed(ContactsService.this, "contacts_service").edit();
            editor.remove("contacts_pending_requests");
            editor.commit();

            super.clear();
        }
    }

    /**
     * Snapshot of one friend row (contact_type 1) that filterChangedContacts compares each fetched
     * friend against.
     */
    private static final class ContactRecord {
        public long contactId;
        public String phoneNumber;
        public long friendTimestamp;
        public String photoTimestamp;
        public String expandData3;
        public String sid;

        public ContactRecord(long contactId, String phoneNumber, long friendTimestamp,
                             String photoTimestamp, String expandData3, String sid) {
            this.contactId = contactId;
            this.phoneNumber = phoneNumber;
            this.friendTimestamp = friendTimestamp;
            this.photoTimestamp = photoTimestamp;
            this.expandData3 = expandData3;
            this.sid = sid;
        }

        /**
         * A linear scan with PhoneNumberUtils2.compare that returns the first match, or null.
         */
        public static ContactRecord findRecordByPhone(String phone, List<ContactRecord> list) {
            for (ContactRecord r : list) {
                if (PhoneNumberUtils2.compare(phone, r.phoneNumber)) {
                    return r;
                }
            }

            return null;
        }

        /**
         * The same linear comparison over plain numbers, used against newPhones.
         */
        public static boolean containsPhone(String phone, List<String> list) {
            for (String s : list) {
                if (PhoneNumberUtils2.compare(phone, s)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Posts message 11, a full cover upload, once a day while Wi-Fi is switched on. isWifiEnabled
     * says nothing about whether Wi-Fi is connected.
     */
    private final class WifiCheckTask extends TimerTask {
        private WifiCheckTask() {
        }

        @Override
        public final void run() {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                Message msg = new Message();
                msg.what = 11;
                postMessage(msg);
            }
        }
    }

    /**
     * Runs daily on the timer thread and posts message 8 to sync the call block list, as often as
     * the stored time allows.
     */
    private final class BlackListSyncTask extends TimerTask {
        private BlackListSyncTask() {
        }

        @Override
        public final void run() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContactsService.this);
            long lastTime = preferences.getLong("last_sync_black_list_time", 0L);
            long now = System.currentTimeMillis();
            // at most once a week
            if (lastTime == 0L || (now - lastTime) >= 604800000L) {
                // The time is stored before the message is posted, so a failed sync is not tried
                // again until a week has passed.
                preferences.edit().putLong("last_sync_black_list_time", now).commit();
                Message msg = Message.obtain();
                msg.what = 8;
                postMessage(msg);
            }
        }
    }

    private final class ServiceBinder extends IContactsService.ContactsServiceStub {
        private ServiceBinder() {
        }

        /**
         * Returns backupTaskState's current code, not a count. That is the trySet value of the
         * running task, or the value it was last reset to.
         */
        @Override
        public final int getContactCount() throws RemoteException {
            if (backupTaskState == null) {
                return 0;
            } else {
                return backupTaskState.getState();
            }
        }
    }

    /**
     * Per contact id aggregate built by getAllContacts: the name from its first row, its distinct
     * numbers and its joined emails.
     */
    private static final class ContactGroup {
        private String name;
        private ArrayList<String> mobiles;
        private StringBuilder emails;
        private int times;

        public ContactGroup(String name, ArrayList<String> mobiles, StringBuilder emails, int times) {
            this.name = name;
            this.mobiles = mobiles;
            this.emails = emails;
            this.times = times;
        }
    }

    /**
     * Maps a kv-json pair to the contact ID it represents.
     */
    public static final class SyncItem {
        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_ADD = 1;
        public static final int TYPE_UPDATE = 2;
        public static final int TYPE_DELETE = 3;

        /**
         * Items from getAllContacts keep TYPE_UNKNOWN. uploadContactsWithOptions still uploads
         * them, and applyContactChanges skips them.
         */
        public int type = TYPE_UNKNOWN;
        /**
         * Set to false only by collectChangedContacts, for a contact id that moved while its name
         * and number stayed the same.
         */
        private boolean upload = true;
        public KeyValueInfo kv;
        public long contactId;

        public SyncItem(KeyValueInfo kv, long contactId) {
            this.kv = kv;
            this.contactId = contactId;
        }

        @Override
        public final String toString() {
            return "contactId:" + contactId + " uploadContact:" + upload + " name="
                    + kv.getValue()
                    + " moblie=" + kv.getLabel();
        }

        /**
         * Only the contact id is compared, so items for different numbers of one contact are
         * equal.
         */
        @Override
        public final boolean equals(Object obj) {
            return obj instanceof SyncItem && ((SyncItem) obj).contactId == contactId;
        }
    }

    private static final class RequestState {
        /**
         * Retry delay in milliseconds. It starts at 4000 in uploadContactsWithOptions and
         * loadPendingRequests and is doubled by uploadCallback after each retry.
         */
        private int delay;
        // 0: waiting, 1: sent to the server
        private int status;
        /**
         * elapsedRealtime when the request was last sent. syncContacts treats a request sent more
         * than 60000 ms ago as waiting again.
         */
        private long sentTime;
        /**
         * Whether success should go on through a forced syncContacts. New states default to true,
         * and uploadContactsWithOptions sets it from whether the request has ADDs.
         */
        private boolean requireCover = true;
        private long createTime = SystemClock.elapsedRealtime();

        private RequestState() {
        }
    }

    /**
     * Posts message 6, which runs syncContacts with repeat as force and promptly false.
     * friendListCallback uses repeat true and uploadCallback uses false.
     */
    private final class DelayedSyncTask extends TimerTask {
        private boolean repeat;

        public DelayedSyncTask(boolean repeat) {
            this.repeat = repeat;
        }

        @Override
        public final void run() {
            Message msg = new Message();
            msg.what = 6;
            msg.obj = repeat;
            postMessage(msg);
        }
    }

    /**
     * Posts message 5, a full upload through the md5 check, then stores the message count report
     * and queues a change sync. It runs on the Timer thread.
     */
    private final class StatsTask extends TimerTask {
        private StatsTask() {
        }

        @Override
        public final void run() {
            Message msg = new Message();
            msg.what = 5;
            postMessage(msg);

            // The report is stored on the timer thread after the message is posted, so it may be
            // saved before or after the upload starts.
            AppContext.putPreference("message_count_stat_pref", MessageSender.getInstance().buildStatReport());
            scheduleSync(0L);
        }
    }

    /**
     * One HandlerThread that runs the forwarded sync messages one at a time, in order.
     */
    private final class SyncThread extends HandlerThread implements Handler.Callback {
        private Handler handler;
        /**
         * Filled by filterChangedContacts and sent with FRIEND_LIST_CHANGED. They are cleared only
         * after such a broadcast, so otherwise they carry over to the next list.
         */
        private ArrayList<String> updatedContactIds = new ArrayList<String>();
        private ArrayList<String> updatedSids = new ArrayList<String>();
        /**
         * Numbers from the last fetched list that had no friend row; filterChangedContacts resets
         * this on each call.
         */
        private List<String> newPhones = new ArrayList<String>();
        private ContentResolver resolver;

        public SyncThread(ContentResolver resolver) {
            super("sync_thread");
            this.resolver = resolver;
        }

        /**
         * getLooper waits until the thread has started its looper, so the first enqueue can build
         * the handler.
         */
        public final void enqueue(Message message) {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }
            // Message.obtain(message) copies what, obj and data into a new message.
            Message msg = Message.obtain(message);
            handler.sendMessage(msg);
        }

        @Override
        public final boolean handleMessage(Message message) {
            switch (message.what) {
            case 1:
                // sync local contact changes
                int remaining;
                // Example: two queued sync messages give a count of 2. The first brings it to 1
                // and does nothing, and the second brings it to 0. After the 1.2 s pause, it
                // collects only if no new sync was scheduled in the meantime; otherwise the newer
                // message does the work.
                synchronized (countLock) {
                    pendingSyncCount = pendingSyncCount.intValue() - 1;
                    remaining = pendingSyncCount.intValue();
                }
                if (remaining <= 0) {
                    try {
                        Thread.sleep(1200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The count is checked again after the pause, because scheduleSync may have
                    // raised it meanwhile.
                    if (pendingSyncCount.intValue() <= 0) {
                        synchronized (pendingSyncCount) {
                            // Collects the diff, writes it to the app's table with compact true,
                            // and uploads it through the direct path.
                            uploadContacts(collectChangedContacts(), false, false, true);
                            RecentContactsSync.startSyncIfNeeded(getApplicationContext());
                        }
                    }
                }
                break;

            case 3: {
                // friends list loaded from the server
                Object obj = message.obj;
                // Anything other than a list is ignored, and no version is stored.
                if (obj instanceof List) {
                    Cursor cursor = null;
                    int count = 0;
                    boolean failed = false;
                    try {
                        @SuppressWarnings("unchecked")
                        List<AppDetail> friends = (List<AppDetail>) obj;
                        if (friends != null && friends.size() > 0) {
                            final int friendsCount = friends.size();

                            // Drops unchanged friends from the list in place. It returns null if
                            // the friend rows cannot be queried, and then nothing is written.
                            List<AppDetail> list = filterChangedContacts(friends);
                            if (list != null && list.size() > 0) {
                                // This flag is true when a list version already exists, that is,
                                // on every sync after the first. Only then are friends whose
                                // numbers were not known before marked "new".
                                boolean firstSync = !TextUtils.isEmpty(AppContext.getPreference("friends_list_version", null));
                                int newCount = 0;
                                Iterator<AppDetail> iterator = list.iterator();
                                // A friend reported as installed is added to this list by sid, and
                                // any other friend is removed from it. The list is saved only when
                                // that changed something.
                                ArrayList<String> runoffList = ContactManager.getRunoffUsers();
                                int addCount = 0;
                                int updatedCount = 0;
                                boolean runoffListChanged = false;
                                while (iterator.hasNext()) {
                                    AppDetail friend = iterator.next();
                                    String sid = friend.getPackageName();
                                    String photoTimestamp = friend.getIcon();

                                    if (friend.isInstalled()) {
                                        if (!runoffList.contains(sid)) {
                                            runoffList.add(sid);
                                            runoffListChanged = true;
                                        }
                                    } else if (runoffList.contains(sid)) {
                                        runoffList.remove(sid);
                                        runoffListChanged = true;
                                    }

                                    ContentValues contentValues = new ContentValues();
                                    // Without the "new" flag, the update below does not count
                                    // toward newCount.
                                    if (firstSync && ContactRecord.containsPhone(sid, newPhones)) {
                                        contentValues.put("expand_data2", "new");
                                    }

                                    // From AppDetail, the package name is the friend's number or
                                    // id, author the nickname, version the signature, title the
                                    // sdid, size the friend timestamp and status the rank.
                                    contentValues.put("contact_type", Integer.valueOf(1));
                                    contentValues.put("nick_name", friend.getAuthor());
                                    contentValues.put("signature", friend.getVersion());
                                    contentValues.put("sdid", friend.getTitle());
                                    contentValues.put("expand_data3", friend.getPackageName());
                                    contentValues.put("friend_timestamp", Long.valueOf(friend.getSize()));

                                    // An icon nulled by filterChangedContacts, or an empty one,
                                    // leaves photo_timestamp and photo untouched.
                                    if (!TextUtils.isEmpty(photoTimestamp)) {
                                        contentValues.put("photo_timestamp", photoTimestamp);
                                        contentValues.putNull("photo");
                                    }

                                    contentValues.put("rank", Integer.valueOf(friend.getStatus()));

                                    String where;
                                    String arg;
                                    // Chinese numbers are matched by sid, while other numbers are
                                    // matched by number comparison. Only real phone book rows are
                                    // updated, because contact_id > 0; a "krobot" account that
                                    // matches no row is inserted as a placeholder with contact_id
                                    // -1.
                                    if (sid.startsWith("krobot")) {
                                        where = "phone_number=?";
                                        arg = sid;
                                    } else if (PhoneUtils.isChineseNumber(sid)) {
                                        // update contact item with sdid column
                                        where = "sid=? and contact_id>0";
                                        arg = PhoneNumberUtils2.toSid(sid);
                                    } else {
                                        // update contact item with phone number column, specially for TW, HK, MACAU...
                                        where = "PHONE_NUMBERS_EQUAL(phone_number,?) and contact_id>0";
                                        arg = sid;
                                    }

                                    int updated = resolver.update(YouniContracts.ContactsTable.contactsUri, contentValues,
                                            where, new String[] { arg });
                                    // A regular friend that matches no row is skipped; only a
                                    // "krobot" account is inserted.
                                    if (updated <= 0) {
                                        if (sid.startsWith("krobot")) {
                                            contentValues.remove("expand_data2");
                                            contentValues.put("contact_id", Integer.valueOf(-1));
                                            contentValues.put("pinyin_name", "younixiaomishu");
                                            contentValues.put("header_letter", "younixiao\u5c0fmi\u79d8shu\u4e66");
                                            contentValues.put("search_name", "ynxms");
                                            contentValues.put("phone_number", sid);
                                            contentValues.put("expand_data3", friend.getPackageName());
                                            contentValues.put("sid", sid);

                                            if (resolver.insert(YouniContracts.ContactsTable.contactsUri, contentValues) != null) {
                                                updated = 1;
                                            }
                                        }
                                    } else if ("new".equals(contentValues.get("expand_data2"))) {
                                        newCount++;
                                    }

                                    updatedCount += updated;
                                    // The loop sleeps 200 ms after every 10 rows updated.
                                    if (updatedCount / 10 > addCount) {
                                        Thread.sleep(200L);
                                        addCount++;
                                    }
                                }

                                if (runoffListChanged) {
                                    ContactManager.saveRunoffUsers(getApplicationContext(), runoffList, false);
                                }

                                if (newCount > 0) {
                                    Intent intent = new Intent("com.quararex.youni.action.ACTION_FRIEND_LIST_NEW");
                                    sendBroadcast(intent);
                                }

                                if (updatedCount > 0) {
                                    Intent intent = new Intent("com.quararex.youni.action.FRIEND_LIST_CHANGED");
                                    if (!updatedContactIds.isEmpty()) {
                                        intent.putStringArrayListExtra("com.quararex.youni.extra_icon_updated_contact_ids",
                                                updatedContactIds);
                                    }
                                    if (!updatedSids.isEmpty()) {
                                        intent.putStringArrayListExtra("com.quararex.youni.extra_icon_updated_sids", updatedSids);
                                    }
                                    sendBroadcast(intent);
                                    updatedContactIds.clear();
                                    updatedSids.clear();
                                }
                            }
                        }

                        // Counts rows of the app's table with a positive contact id; the version
                        // below is saved only if there is at least one.
                        cursor = contentResolver.query(YouniContracts.ContactsTable.contactsUri, new String[] {
                            "_id"
                        }, "contact_id>0", null, null);

                        if (cursor != null) {
                            count = cursor.getCount();
                        }
                    } catch (SQLException s) {
                        s.printStackTrace();
                        failed = true;
                    } catch (InterruptedException s) {
                        s.printStackTrace();
                        failed = true;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // The friends list version is stored only after a clean pass that leaves at
                    // least one phone book contact. Otherwise the next fetch asks for the full
                    // list again.
                    if (count > 0 && !failed) {
                        // Saving the version makes the next fetch incremental.
                        String version = message.getData().getString("friends_list_version");
                        if (!TextUtils.isEmpty(version)) {
                            AppContext.putPreference("friends_list_version", version);
                        }
                    }
                }
                break;
            }

            case 4:
                // fetch the friends list once the burst of requests is over
                synchronized (countLock) {
                    syncCount = syncCount.intValue() + 1;
                }

                // Example: two fetch messages in a row raise the count to 2. The first thread
                // brings it to 1 and quits. The second brings it to 0, waits 3 s, and fetches only
                // if no newer fetch arrived.
                new Thread() {
                    @Override
                    public void run() {
                        synchronized (countLock) {
                            syncCount = syncCount.intValue() - 1;
                            if (syncCount.intValue() > 0) {
                                return;
                            }
                        }

                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The count is checked again after the pause.
                        if (syncCount.intValue() <= 0) {
                            fetchFriendsList();
                        }
                    }
                }.start();
                break;

            case 5:
                // Stats run: the full phone book goes through the md5 check with quickSelf true.
                uploadContactsWithOptions(getAllContacts(), true, false, false, true);
                break;

            case 6: {
                // Unboxes the repeat flag set by DelayedSyncTask. The retry merge runs without the
                // minimum interval.
                boolean force = (Boolean) message.obj;
                syncContacts(force, false);
                break;
            }

            case 8:
                new CallBlockHelper(ContactsService.this).syncBlackList();
                break;

            case 11:
                // Wi-Fi run: the whole phone book goes up as a cover upload.
                uploadContactsWithOptions(getAllContacts(), true, true, false, true);
                break;

            default:
                break;
            }

            // Returning false lets Handler fall through to its own empty handleMessage.
            return false;
        }

        /**
         * Loads every friend row and compares each fetched friend with it by number. A friend
         * without a row is kept and recorded as new. A row missing expand_data3 or sid keeps the
         * friend as it is.
         */
        private List<AppDetail> filterChangedContacts(List<AppDetail> newList) {
            Cursor cursor = null;
            List<ContactRecord> oldList = new ArrayList<ContactRecord>();
            try {
                cursor = resolver.query(YouniContracts.ContactsTable.contactsUri, FRIEND_SYNC_PROJECTION,
                        "contact_type=1", null, null);
                if (cursor != null) {
                    cursor.moveToPosition(-1);

                    long contactId;
                    String phoneNumber;
                    long friendTimestamp;
                    String photoTimestamp;
                    String expandData3;
                    String sdId;

                    while (cursor.moveToNext()) {
                        contactId = cursor.getLong(0);
                        phoneNumber = cursor.getString(1);
                        friendTimestamp = cursor.getLong(2);
                        photoTimestamp = cursor.getString(3);
                        expandData3 = cursor.getString(4);
                        sdId = cursor.getString(5);

                        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber.trim())) {
                            continue;
                        }

                        oldList.add(new ContactRecord(contactId, phoneNumber, friendTimestamp,
                                photoTimestamp, expandData3, sdId));
                    }
                } else {
                    // A failed query returns null.
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // newPhones describes only this list, so it is cleared before the scan.
            newPhones.clear();

            Iterator<AppDetail> iter = newList.iterator();
            while (iter.hasNext()) {
                AppDetail friend = iter.next();
                String number = friend.getPackageName();
                // "krobot" accounts keep their raw id as sid, while other accounts derive the sid
                // from the number.
                String sdId = number.startsWith("krobot") ? number : PhoneNumberUtils2.toSid(friend.getPackageName());

                // The row is found by loose number comparison, not by sid.
                ContactRecord oldRecord = ContactRecord.findRecordByPhone(number, oldList);
                if (oldRecord == null) {
                    newPhones.add(number);
                    updatedSids.add(sdId);
                    continue;
                }

                // A friend is skipped entirely when the friend timestamp is unchanged. If only the
                // photo timestamp is unchanged, the icon is nulled so the photo is not reset.
                // Otherwise the contact id is reported as having a new icon.
                if (!TextUtils.isEmpty(oldRecord.expandData3) && !TextUtils.isEmpty(oldRecord.sid)) {
                    // Equal friend timestamps mean the server has nothing new for this friend.
                    if (friend.getSize() == oldRecord.friendTimestamp) {
                        iter.remove();
                        continue;
                    }

                    if (friend.getIcon().equals(oldRecord.photoTimestamp)) {
                        // Example: the photo timestamp is still "p1" but the friend timestamp is
                        // new. The friend is kept with a null icon, so the row update changes the
                        // profile but keeps the cached photo.
                        friend.setIcon(null);
                        continue;
                    }

                    // Reaching this line means both the friend timestamp and the photo changed, so
                    // FRIEND_LIST_CHANGED reports the row's contact id as having a new icon.
                    updatedContactIds.add(String.valueOf(oldRecord.contactId));
                }
            }

            // The same list object is returned, now without the skipped friends.
            return newList;
        }
    }
}
