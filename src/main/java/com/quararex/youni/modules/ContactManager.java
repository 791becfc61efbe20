/*
 * Keeps locally stored contacts in step with a remote user-info service, and manages a
 * comma-separated list of "runoff" numbers kept in preferences. Requests go out as intents to
 * YouniService. The handler methods read those intents and build a provider selection for contacts
 * of type 2 or 4. syncContactsFromServer then collects the matching numbers and timestamps, posts
 * them over HTTP, decrypts and parses the JSON reply, updates matching rows and broadcasts which
 * contacts and photos changed. The runoff list is loaded lazily into a static cache that
 * clearRunoffCache resets.
 */
package com.quararex.youni.modules;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sd.android.mms.cache.FriendsCache;
import com.quararex.youni.AppContext;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.muc.IRoomCache;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.providers.RoomProvider.RoomTable;
import com.quararex.youni.providers.YouniContracts.ContactsTable;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.TimeFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactManager {
    /**
     * Per-phone record built while reading the provider cursor, so a server reply keyed by mobile
     * number can be mapped back to the row's contact id and its stored photo tag.
     */
    private static final class ContactRef {
        public long contactId;

        public String photoTag;
    }

    /**
     * Asks YouniService to refresh one user; the number travels in the "address" extra, the same
     * key syncUserFromIntent reads.
     */
    public static void requestUserInfo(final Context context, final String phoneNumber) {
        final Intent intent = new Intent("com.quararex.youni.ACTION_REQ_USER_INFO");
        intent.setClass(context, YouniService.class);
        intent.putExtra("is_async", true);
        intent.putExtra("address", phoneNumber);
        context.startService(intent);
    }

    /**
     * Null or empty numbers are ignored; otherwise the number is bound as a selection argument
     * rather than inlined.
     */
    public static void syncUserFromIntent(final Context context, final Intent intent) {
        final String phoneNumber = intent.getStringExtra("address");
        if (phoneNumber != null && phoneNumber.length() != 0) {
            syncContactsFromServer(context, "(contact_type = 2 or contact_type = 4 ) and phone_number = ?",
                    new String[] {
                        phoneNumber
                    });
        }
    }

    /**
     * The numbers go as a String array under "address" and the room under "room_jid", the keys
     * handleRoomUsersRequest reads back.
     */
    public static void requestMultiUserInfo(final Context context, final String[] numbers,
            final String roomJid) {
        final Intent intent = new Intent("com.quararex.youni.ACTION_REQ_MULTI_USER_INFO");
        intent.setClass(context, YouniService.class);
        intent.putExtra("is_async", true);
        intent.putExtra("address", numbers);
        intent.putExtra("room_jid", roomJid);
        context.startService(intent);
    }

    /**
     * Syncs every member number in batches, then, if a room JID is present and the room is known,
     * refreshes the room's UI update time.
     */
    public static void handleRoomUsersRequest(final Context context, final Intent intent) {
        final String[] roomMembers = intent.getStringArrayExtra("address");
        if (roomMembers != null && roomMembers.length != 0) {
            final int total = roomMembers.length;
            ArrayList arrayList = new ArrayList();
            int i = 0;
            int j = 0;
            // Query the numbers in batches of 30
            while (i < roomMembers.length) {
                final String str = roomMembers[i];
                arrayList.add(str);
                i++;
                j++;
                // A batch is flushed when it reaches 30 entries or the last number is consumed,
                // e.g. 65 numbers give batches of 30, 30 and 5, and a fresh list is started each
                // time.
                if (j == 30 || i == total) {
                    queryContactsByPhones((String[]) arrayList.toArray(new String[0]));
                    arrayList = new ArrayList();
                    j = 0;
                }
            }
            // Without a room JID the method stops after the contact sync, leaving room data
            // untouched.
            final String mucJid = intent.getStringExtra("room_jid");
            if (mucJid == null) {
                return;
            }
            final RoomItem room = RoomManager.getRoomByJid(mucJid);
            if (room != null) {
                final String uiUpdateTimeStr = TimeFormatter.formatDate(room.updateTime);
                final String currentTimeStr = TimeFormatter.formatDate(System.currentTimeMillis());
                // The time is only rewritten when the formatted stored time and the formatted
                // current time differ, so repeated requests that format the same skip the provider
                // write.
                if (!uiUpdateTimeStr.equals(currentTimeStr)) {
                    final long now = System.currentTimeMillis();
                    final ContentValues values = new ContentValues();
                    values.put("ui_update_time", Long.valueOf(now));
                    final ContentResolver cr = AppContext.getInstance()
                            .getContentResolver();
                    // The in-memory room and its cache are only changed after the provider reports
                    // at least one updated row.
                    if (cr.update(RoomTable.uri, values, "room_jid = ?", new String[] {
                        room.roomJid
                    }) > 0) {
                        room.updateTime = now;

                        final Context appContext = AppContext.getInstance();
                        // In the remote process the RoomCache singleton is updated directly;
                        // otherwise the update goes through the IRoomCache binder, which may be
                        // absent and can throw RemoteException, which is only logged.
                        if (((AppContext) appContext).isRemoteProcess()) {
                            RoomCache.getInstance().setUiUpdateTime(room.roomJid, now);
                        }
                        else {
                            final AppContext appContext2 = (AppContext) appContext;
                            final IRoomCache cache = appContext2.getMucService();
                            if (cache != null) {
                                try {
                                    cache.setRoomTime(room.roomJid, now);
                                }
                                catch (RemoteException remoteException2) {
                                    remoteException2.printStackTrace();
                                }
                            }
                        }
                    }
                    // Runs whenever the formatted times differed, even if the provider update
                    // changed no rows.
                    UserStatusUtils.setUserStatus(null, room.roomJid, true);
                }
            }
        }
    }

    /**
     * Builds an IN list for up to one batch of numbers and runs the same server sync as a
     * single-number request.
     */
    private static void queryContactsByPhones(String[] phones) {
        if (phones != null && phones.length != 0) {
            StringBuilder phonesSb = new StringBuilder();
            boolean isFirst = true;
            for (int i = 0; i < phones.length; i++) {
                if (!isFirst) {
                    phonesSb.append(",");
                }
                else {
                    isFirst = false;
                }
                // Each number is quoted and any single quote doubled, e.g. o'b becomes 'o''b',
                // because the values are inlined into the SQL rather than passed as selection
                // arguments.
                phonesSb.append("'").append(String.valueOf(phones[i]).replace("'", "''")).append("'");
            }
            final String selection = "(contact_type = 2 or contact_type = 4 ) and phone_number in ("
                    + phonesSb.toString() + ")";
            syncContactsFromServer(AppContext.getInstance(), selection, (String[]) null);
        }
    }

    /**
     * Reads matching contacts from the provider, posts their numbers with last-known timestamps to
     * the server, and writes back any user data the reply returns; any missing precondition (no
     * rows, no stored key, no auth query, no response) ends it silently.
     */
    private static void syncContactsFromServer(final Context context, final String selection,
            final String[] selectionArgs) {
        // Accumulates the "mobiles" form value in the form phone:friend_timestamp,
        // comma-separated, e.g. two rows give "111:0,222:500".
        final StringBuilder mobiles = new StringBuilder();
        final HashMap contactRefs = new HashMap();
        Cursor c = null;
        try {
            final ContentResolver cr = context.getContentResolver();
            final String[] projection = {
                    "phone_number", "contact_id", "friend_timestamp", "photo_timestamp"
            };
            c = cr.query(ContactsTable.contactsUri, projection, selection, selectionArgs, null);
            if (c == null) {
                return;
            }

            boolean isFirst = true;
            while (c.moveToNext()) {
                String phone = c.getString(0);
                final long contactId = c.getLong(1);
                final long last_contact_time = c.getLong(2);
                final String photoTag = c.getString(3);
                final ContactRef ref = new ContactRef();
                ref.contactId = contactId;
                ref.photoTag = photoTag;

                // If two rows share a phone number the later row's contact id and photo tag
                // replace the earlier one, yet both entries still appear in the posted list.
                contactRefs.put(phone, ref);
                if (!isFirst) {
                    mobiles.append(",");
                }
                else {
                    isFirst = false;
                }
                mobiles.append(phone).append(":").append(last_contact_time);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        if (mobiles.length() == 0) {
            return;
        }
        // The stored DES value must be present before any network work; it is fetched again after
        // the response because it is the decryption key.
        final String token = SecurityManager.getStoredDes();
        if (token == null || token.length() == 0) {
            return;
        }
        // buildAuthQuery returns "" when the own number is unknown and null on an encoding
        // failure; both abort the sync.
        final String query = buildAuthQuery();
        if (query == null
                || TextUtils.isEmpty(query)) {
            return;
        }
        final String url = "http://api.example/user/mui.do?"
                + query;
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("mobiles", mobiles.toString()));
        // Null here covers no network, a non-200 status and any request exception.
        final String result_orig = postFormToServer(context, url, params);
        if (result_orig == null) {
            return;
        }
        final String key = SecurityManager.getStoredDes();
        if (key == null || key.length() == 0) {
            return;
        }
        String decrypted_result = null;
        try {
            // The raw response text is decrypted with the stored key; a failure is logged and
            // nothing is updated.
            decrypted_result = DesCipher.decryptToString(result_orig.getBytes(), key);
        }
        catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        try {
            final JSONObject jo = new JSONObject(decrypted_result);
            final int result = jo.getInt("resultCode");
            // Only a zero resultCode with a "users" array proceeds; any other reply is dropped.
            if (result != 0 || !jo.has("users")) {
                return;
            }
            final JSONArray users = jo.getJSONArray("users");
            if (users == null) {
                return;
            }
            final int n = users.length();
            final ArrayList<String> changed_phones = new ArrayList<String>();
            final ArrayList<Long> photo_change_contactIds = new ArrayList<Long>();
            for (int j = 0; j < n; ++j) {
                // getString and getLong throw if a field is missing, which jumps to the
                // JSONException handler, so rows already updated stay changed but neither
                // broadcast is sent; rank and numAccount use opt* and default instead.
                final JSONObject user = users.getJSONObject(j);
                final String nickname = user.getString("nickname");
                final String signature = user.getString("signature");
                final String headImgUrl = user.getString("headImgUrl");
                final String phone = user.getString("mobile");
                final long updateTime = user.getLong("updateTime");
                final int rankValue = user.optInt("rank");
                final String sdidValue = user.optString("numAccount");

                final ContentValues contact_values = new ContentValues();
                contact_values.put("nick_name", nickname);
                contact_values.put("signature", signature);
                contact_values.put("friend_timestamp", updateTime);
                // Every matched row is rewritten as type 2, including rows selected as type 4.
                contact_values.put("contact_type", 2);
                contact_values.put("rank", rankValue);
                contact_values.put("sdid", sdidValue);

                // Only users whose "mobile" equals a queried phone string exactly are applied;
                // other entries in the reply are skipped.
                final ContactRef ref = (ContactRef) contactRefs.get(phone);
                if (ref != null) {
                    boolean photo_need_change = false;
                    // photo_timestamp holds the last head image URL as a tag; when a non-empty URL
                    // differs from it, the new tag is stored and the cached photo cleared so it is
                    // fetched again.
                    if (!TextUtils.isEmpty(headImgUrl) && !headImgUrl.equals(ref.photoTag)) {
                        contact_values.put("photo_timestamp", headImgUrl);
                        contact_values.putNull("photo");
                        photo_need_change = true;
                    }
                    // The contact id is a long from the provider, so inlining it is safe to parse;
                    // the type filter keeps the update to rows of type 2 or 4.
                    final String contact_selection = "contact_id = " + ref.contactId
                            + " and (contact_type = 2 or contact_type = 4)";
                    final int update_count = context.getContentResolver().update(
                            ContactsTable.contactsUri, contact_values, contact_selection,
                            null);
                    // Change lists and the friends cache are only touched for rows that were
                    // actually updated.
                    if (update_count > 0) {
                        changed_phones.add(phone);
                        if (photo_need_change) {
                            photo_change_contactIds.add(ref.contactId);
                        }
                        FriendsCache.updateFriendInfo(phone, nickname, signature, rankValue, sdidValue);
                    }
                }
            }
            // Listeners get the changed numbers with is_rebuild_cache false, so they can update
            // only those entries.
            if (changed_phones.size() > 0) {
                final Intent changedIntent = new Intent("com.quararex.youni.action.CONTACTS_CHANGED");
                changedIntent.putStringArrayListExtra("change_contacts", changed_phones);
                changedIntent.putExtra("is_rebuild_cache", false);
                context.sendBroadcast(changedIntent);
            }
            // The boxed ids are copied into a primitive long array because that is the extra type
            // the photo broadcast carries.
            if (photo_change_contactIds.size() > 0) {
                final long[] cids = new long[photo_change_contactIds.size()];
                int i = 0;
                for (final Long cid : photo_change_contactIds) {
                    cids[i] = cid.longValue();
                    ++i;
                }
                final Intent photoChangeIntent = new Intent(
                        "com.quararex.youni.action.CONTACT_PHOTO_CHANGE");
                photoChangeIntent.putExtra("photo_change_cids", cids);
                context.sendBroadcast(photoChangeIntent);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Posts the form to the URL and returns the body of a 200 response as text, or null when there
     * is no available active network, the status is anything else, or any exception is thrown.
     */
    private static String postFormToServer(final Context context, final String url,
            final List<BasicNameValuePair> parms) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService("connectivity");
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (null == netInfo || !netInfo.isAvailable()) {
            return null;
        }
        final HttpParams httpParam = new BasicHttpParams();
        // Both connect and read time out after 30000 ms, so a stalled server makes the call return
        // null after about 30 seconds per phase.
        HttpConnectionParams.setConnectionTimeout(httpParam,
                30000);
        HttpConnectionParams.setSoTimeout(httpParam, 30000);

        final HttpClient client = new DefaultHttpClient(httpParam);
        final WifiManager wifiManager = (WifiManager) context
                .getSystemService("wifi");
        // When Wi-Fi is disabled and the system reports a default proxy host, requests are routed
        // through that proxy; with Wi-Fi on the direct route is used.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            final String proxyHost = android.net.Proxy.getDefaultHost();
            if (!TextUtils.isEmpty(proxyHost)) {
                final HttpHost httpHost = new HttpHost(proxyHost,
                        android.net.Proxy.getDefaultPort(), "http");
                client.getParams().setParameter("http.route.default-proxy",
                        httpHost);
            }
        }
        final HttpPost httpPost = new HttpPost(url);
        try {
            if (parms != null) {
                httpPost
                        .setEntity(new UrlEncodedFormEntity(parms, "UTF-8"));
            }
            // The form is encoded as UTF-8; a null parameter list sends the POST with no body.
            final HttpResponse httpResponse = client.execute(httpPost);
            final int status = httpResponse.getStatusLine().getStatusCode();
            if (status == 200) {
                final HttpEntity entity = httpResponse.getEntity();
                // The body is read inside the try so it is complete before the finally block shuts
                // the connection manager down.
                return readStreamToString(entity.getContent());
            }
            else {
                return null;
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Shutting down releases the client's connections on every path, including early
            // returns from the try.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Reads the stream with the platform default charset and returns its lines joined with no
     * separators, so line breaks in the body are dropped; returns null if reading fails.
     */
    private static String readStreamToString(final InputStream in) {
        final BufferedReader br = new BufferedReader(new InputStreamReader(in), 1024);
        final StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            for (line = br.readLine(); line != null; line = br.readLine()) {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                br.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the query string numAccount=<encrypted own number>&token=true&t=<current millis>,
     * where the own number is encrypted with the app label as key and then encoded to text.
     */
    private static String buildAuthQuery() {
        final String mobile = AccountUtils.getSelfPhoneNumber();
        // A missing or empty own number yields an empty string, not null.
        if (mobile == null || "".equalsIgnoreCase(mobile)
                ) {
            return "";
        }
        // Stays null if UTF-8 encoding throws, so callers must check for both null and empty.
        String ret = null;
        try {
            final byte[] key = CryptoUtils.encrypt(AppInfo
                    .getAppLabel(AppContext.getInstance()), mobile.getBytes("utf-8"));
            final String numAccount = CryptoUtils.encodeToString(key);

            ret = "numAccount=" + numAccount + "&token=true&t="
                    + System.currentTimeMillis();
        }
        catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

    /**
     * Carries a number, display name and priority across processes; the parcel order in
     * writeToParcel and the private constructor must stay identical.
     */
    public static class ContactInfo implements Parcelable, Comparable {
        public String phoneNumber;

        public String displayName;

        public int priority;

        public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
            @Override
            public ContactInfo[] newArray(final int size) {
                return new ContactInfo[size];
            }

            @Override
            public ContactInfo createFromParcel(final Parcel parcel) {
                return new ContactInfo(parcel);
            }
        };

        /**
         * Sorts by descending priority: with this at 1 and the other at 5 the result is 4, so this
         * entry goes after the other.
         */
        @Override
        public int compareTo(final Object o) {
            final ContactInfo ci = (ContactInfo) o;
            return ci.priority - this.priority;
        }

        public ContactInfo(final String number, final String dispname) {
            this.phoneNumber = number;
            this.displayName = dispname;
        }

        @Override
        public boolean equals(final Object o) {
            // Without a phone number, or against a non-ContactInfo, equality falls back to
            // identity.
            if (this.phoneNumber == null || !(o instanceof ContactInfo)) {
                return super.equals(o);
            }

            final ContactInfo other = (ContactInfo) o;
            // Matches on the same raw number, or when this number equals the other number after
            // normalizeNumber; only the other side is normalized, so the check is not symmetric.
            return this.phoneNumber.equals(other.phoneNumber)
                    || this.phoneNumber.equals(AccountUtils.normalizeNumber(other.phoneNumber));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(this.phoneNumber);
            dest.writeString(this.displayName);
            dest.writeInt(this.priority);
        }

        private ContactInfo(final Parcel src) {
            this.phoneNumber = src.readString();
            this.displayName = src.readString();
            this.priority = src.readInt();
        }
    }

    /**
     * Lazily filled copy of the runoff preference; null means it must be reloaded, and
     * saveRunoffUsers does not refresh it.
     */
    private static ArrayList<String> runoffUserCache = null;

    /**
     * Returns null when no friends list version is stored; otherwise returns a map keyed by raw
     * phone number of contacts with type 0 or a runoff number, restricted to rows with a positive
     * contact id.
     */
    public static HashMap<String, ContactInfo> getFriendContacts(Context context) {
        final String v = AppContext.getPreference("friends_list_version", null);
        if (TextUtils.isEmpty(v)) {
            return null;
        }
        final String runoffUsersSql = getRunoffUsersSql();
        String sql;
        // Runoff numbers are included by an inlined, already quoted IN list; with none, only type
        // 0 rows match.
        if (runoffUsersSql != null && runoffUsersSql.length() > 0) {
            sql = "(contact_type = 0 or "
                    + "phone_number" + " in (" + runoffUsersSql + "))";
        }
        else {
            sql = "contact_type = 0";
        }
        String selection = sql + " AND contact_id > 0";

        final ContentResolver cr = context.getContentResolver();
        final Uri uri = ContactsTable.contactsUri;
        final String projection[] = {
                "display_name", "phone_number"
        };
        Cursor cursor = cr.query(uri, projection, selection, null, null);

        final Map<String, ContactInfo> contactInfoMap = new HashMap<String, ContactInfo>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String num = cursor.getString(1);
                    // A row is skipped when its raw number, or its normalized form, is already a
                    // key; keys are raw numbers, so the first row seen for a number wins.
                    if (contactInfoMap.containsKey(num)) {
                        continue;
                    }

                    final String num86 = AccountUtils.normalizeNumber(num);
                    if (contactInfoMap.containsKey(num86)) {
                        continue;
                    }

                    final String name = cursor.getString(0);

                    final ContactInfo info = new ContactInfo(num, name);
                    contactInfoMap.put(num, info);
                }
            }
            finally {
                cursor.close();
            }
        }
        return (HashMap<String, ContactInfo>) contactInfoMap;
    }

    /**
     * Splits the stored preference on commas; an empty preference gives an empty list, never null.
     */
    public static ArrayList<String> getRunoffUsers() {
        final ArrayList<String> userList = new ArrayList<String>();
        final String pref_users = AppContext.getPreference("runoff_user_list", "");
        if (!"".equals(pref_users)) {
            final String[] users_str = pref_users.split(",");
            for (final String user : users_str) {
                userList.add(user);
            }
            return userList;
        }
        return userList;
    }

    /**
     * Returns the runoff numbers as a quoted, comma-separated SQL list, e.g. a and o'b give
     * 'a','o''b', or null when the list is empty.
     */
    public static String getRunoffUsersSql() {
        final ArrayList<String> runoffUserList = getRunoffUsers();
        if (runoffUserList != null && runoffUserList.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            boolean is_first = true;
            for (final String user : runoffUserList) {
                if (!is_first) {
                    sb.append(',');
                }
                else {
                    is_first = false;
                }
                sb.append('\'').append(user.replace("'", "''")).append('\'');
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Joins the numbers with commas, e.g. [a, b] gives "a,b" and an empty list gives "".
     */
    public static void saveRunoffUsers(final Context context,
            final ArrayList<String> runoffUserList, final boolean without_pref_broadcast) {
        String pref_users_value = "";
        if (!runoffUserList.isEmpty()) {
            final StringBuffer sb = new StringBuffer();
            boolean is_first = true;
            for (final String user : runoffUserList) {
                if (!is_first) {
                    sb.append(',');
                }
                else {
                    is_first = false;
                }
                sb.append(user);
            }
            pref_users_value = sb.toString();
        }
        // The preference is written and RUNOFF_CHANGED_ACTION broadcast only when the flag is
        // false; with true the joined value is built and then not stored.
        if (!without_pref_broadcast) {
            AppContext.putPreference("runoff_user_list",
                    pref_users_value);
            final Intent runoff_intent = new Intent("com.quararex.youni.RUNOFF_CHANGED_ACTION");
            context.sendBroadcast(runoff_intent);
        }
    }

    /**
     * The first call loads the cache from preferences; later calls see that cache until
     * clearRunoffCache resets it.
     */
    public static boolean isRunoffUser(final String phone) {
        if (runoffUserCache == null) {
            runoffUserCache = getRunoffUsers();
        }
        return runoffUserCache.contains(phone);
    }

    public static void clearRunoffCache() {
        runoffUserCache = null;
    }

    /**
     * Removes the number from the cached list and persists the result with a broadcast; with
     * noPref true, or when the number is absent, nothing changes.
     */
    public static void removeRunoffUser(final Context context, final String phone,
            final boolean noPref) {
        if (runoffUserCache == null) {
            runoffUserCache = getRunoffUsers();
        }
        if (runoffUserCache.contains(phone) && !noPref) {
            runoffUserCache.remove(phone);
            saveRunoffUsers(context, runoffUserCache, false);
        }
    }
}
