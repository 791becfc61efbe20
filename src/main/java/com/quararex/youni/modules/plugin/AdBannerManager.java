/*
 * Fetches promotional banner records from a server at most once per calendar day, or takes them
 * from pushed messages, and stores them in the banner content provider table. Records not in tips
 * mode are also announced through a notification intent, sent at once or by an alarm at their
 * start time. Display code reads the active tips banners back through queryBanners, optionally
 * matched against plugin packages, and gets their images through getBitmap. getBitmap looks in a
 * soft-reference memory cache, then in the stored blob or a file in bannerDir, and finally
 * downloads. imageCache and loadingUrls are process-wide state; loadingUrls, locked on itself,
 * allows one download per URL at a time, and the preferences last_get_banner_time and
 * plugin_banner_timestamp carry fetch state between calls. handleAdAction turns a tapped banner's
 * urlType, url and actionParams into an invite page, guide page, callback POST, in-app activity,
 * plugin launch or VIEW intent.
 */
package com.quararex.youni.modules.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.quararex.youni.AppContext;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ShowGuideActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.InviteHelper;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.FileUtils2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no constructor and, apart from its nested types, only static members, so all its state
 * is shared across the process.
 */
public final class AdBannerManager {
    /**
     * queryBanners reads cursor indexes 0 to 9 by position in this array, so inserting or
     * reordering a name here shifts every BannerAd field it fills.
     */
    private static final String[] adColumns = {
            "bid", "ad_url", "url_type", "url", "content", "display_mode", "show_duration", "action_params", "user_close", "show_counts"
    };
    /**
     * Downloaded images are saved here under their file name, and getBitmap looks here when a row
     * has no ad_data blob.
     */
    public static final String bannerDir = FileUtils2.BASE_DIR + File.separator + ".banner";
    /**
     * Keyed by the full image URL; soft references let the collector reclaim bitmaps under memory
     * pressure, so every lookup checks both the reference and isRecycled.
     */
    private static ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<>();
    /**
     * Holds URLs whose download is in progress; every access is inside synchronized(loadingUrls)
     * because the blocking path, the background task and callers on any thread all touch it.
     */
    private static ArrayList<String> loadingUrls = new ArrayList();
    
    /**
     * Returns a PluginAdHandler bound to the given context, typed as an AdEventListener.
     */
    public static AdEventListener createPluginProvider(Context ctx) {
        return new PluginAdHandler(ctx);
    }

    /**
     * Fetches without preloading images, so pictures are pulled later on demand by getBitmap.
     */
    public static void requestBanners(Context ctx, int position) {
        fetchBanners(ctx, position, false);
    }

    /**
     * Runs a blocking HTTP request, so it belongs off the main thread. The gate compares the
     * Julian day numbers of the last successful fetch and of now, using the raw zone offset. For
     * example, a fetch at 23:30 yesterday and a call at 00:10 today give different day numbers and
     * fetch again, while calls at 09:00 and 18:00 on the same day skip. A missing or unparsable
     * preference leaves 0, which falls on a long-past day and forces a fetch.
     */
    public static void fetchBanners(Context ctx, int position, boolean downloadImages) {
        String lastTime = AppContext.getPreference("last_get_banner_time", "0");
        long lastTimestamp = 0;
        try {
            lastTimestamp = Long.parseLong(lastTime);
        } catch (Exception e) {
        }
        Time now = new Time();
        now.setToNow();
        // Only query the server once per calendar day.
        if (Time.getJulianDay(lastTimestamp, TimeZone.getDefault().getRawOffset()) != Time.getJulianDay(now.toMillis(false), TimeZone.getDefault().getRawOffset())) {
            // A null or empty body (network error or non-200 status) leaves last_get_banner_time
            // unchanged, so the next call retries the same day.
            String responseJson = requestBannerJson(ctx, position);
            if (responseJson != null && responseJson.length() != 0) {
                try {
                    JSONObject json = new JSONObject(responseJson);
                    if (json.getInt("errorCode") == 0) {
                        // Saved before the records are processed, so a JSONException later in the
                        // loop still counts as today's fetch and blocks retries until tomorrow.
                        AppContext.setPreference("last_get_banner_time", String.valueOf(System.currentTimeMillis()));
                        // This server timestamp is stored and sent back as the timestamp parameter
                        // by requestBannerJson on the next request.
                        long timestamp = json.getLong("timestamp");
                        long currentTime = System.currentTimeMillis();
                        AppContext.setPreference("plugin_banner_timestamp", String.valueOf(timestamp));
                        ContentResolver resolver = ctx.getContentResolver();
                        JSONArray results = json.getJSONArray("result");
                        int length = results.length();
                        for (int i = 0; i < length; i++) {
                            // All records share one currentTime reading, so the expiry checks in
                            // saveAdRecord use a single instant.
                            saveAdRecord(ctx, resolver, results.getJSONObject(i), currentTime, downloadImages);
                        }
                        // Expired rows are purged only when the server timestamp equals this local
                        // millisecond reading exactly.
                        if (timestamp == currentTime) {
                            resolver.delete(AppPromotionContracts.BannerTable.uri, "valid_date < " + currentTime, null);
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Upserts one banner keyed by adId and then announces it. An existing row is deleted if
     * already expired. Otherwise it is updated, with ad_data cleared when the image URL changed. A
     * new record is inserted only if it has not yet expired. Both paths then broadcast hasNewAd
     * for tips mode, or for any other mode deliver an ad.notification intent now or by alarm at
     * startTime. A missing adId, endTime or startTime throws JSONException, which is caught here
     * and skips the record.
     */
    private static void saveAdRecord(Context context, ContentResolver resolver, JSONObject jsonObject, long currentTimeMillis, boolean preload) {
        try {
            int bid = jsonObject.getInt("adId");
            long validDate = jsonObject.getLong("endTime");
            long startDate = jsonObject.getLong("startTime");
            String server = jsonObject.optString("server");
            String image = jsonObject.optString("image");
            String remoteUrl = "";
            // The URL is built only when both server and image are non-empty, otherwise ad_url is
            // stored as an empty string. For a 1080 by 1920 screen it is http, the server host,
            // then getpic, then 1080_1920, then the image name.
            if (!(TextUtils.isEmpty(server) || TextUtils.isEmpty(image))) {
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                remoteUrl = String.format("http://%s/getpic/%d_%d/%s", server, Integer.valueOf(screenWidth), Integer.valueOf(screenHeight), image);
            }
            // Defaults to tips when the key is absent, so such a record takes the hasNewAd path.
            String displayMode = jsonObject.optString("displayMode", "tips");
            // bid comes from getInt, so concatenating it into the selection always yields a plain
            // number.
            Cursor existing = resolver.query(AppPromotionContracts.BannerTable.uri, new String[]{"ad_url"}, "bid = " + bid, null, null);
            if (existing != null) {
                try {
                    if (existing.moveToFirst()) {
                        // Expired by the batch time: the row is removed and no notification is
                        // sent.
                        if (currentTimeMillis > validDate) {
                            resolver.delete(AppPromotionContracts.BannerTable.uri, "bid = " + bid, null);
                            return;
                        }
                        ContentValues values = new ContentValues();
                        values.put("valid_date", Long.valueOf(validDate));
                        values.put("ad_url", remoteUrl);
                        String oldUrl = existing.getString(0);
                        // remoteUrl starts as an empty string and is never null, so this is a
                        // plain comparison. A changed URL clears ad_data so getBitmap falls
                        // through to the file or a fresh download instead of showing old bytes.
                        if (!(remoteUrl == null || remoteUrl.equals(oldUrl))) {
                            values.putNull("ad_data");
                            if (preload) {
                                downloadBitmap(context, remoteUrl);
                            }
                        }
                        // Only keys present in the JSON are written, so absent keys keep their
                        // stored values on update.
                        putAdFields(jsonObject, values);
                        resolver.update(AppPromotionContracts.BannerTable.uri, values, "bid = " + bid, null);
                        EventLogger.logEvent(context, "youni_ad_event", "Receive_AD", "AppId=" + bid + " & time=" + System.currentTimeMillis() + " & displayMode = " + displayMode + " & imageUrl = " + remoteUrl);
                        if (displayMode.equals("tips")) {
                            context.sendBroadcast(new Intent("com.quararex.youni.hasNewAd"));
                            return;
                        }
                        // Any mode other than tips becomes an intent for the notification
                        // receiver. bid doubles as the PendingIntent request code, so a later
                        // alarm for the same bid matches and replaces the earlier one, with
                        // FLAG_UPDATE_CURRENT refreshing its extras.
                        long now = System.currentTimeMillis();
                        Intent intent = new Intent("com.quararex.youni.ad.notification");
                        intent.putExtra("title", jsonObject.optString("subject", ""));
                        intent.putExtra("content", values.getAsString("content"));
                        intent.putExtra("bid", String.valueOf(bid));
                        intent.putExtra("alert", jsonObject.optString("alert"));
                        // Example: a startTime one hour ahead sets an RTC_WAKEUP alarm for that
                        // moment. A past startTime with a future endTime broadcasts at once. A
                        // past endTime sends nothing.
                        if (now < startDate) {
                            ((AlarmManager) context.getSystemService("alarm")).set(AlarmManager.RTC_WAKEUP, startDate, PendingIntent.getBroadcast(context, bid, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                            return;
                        } else if (now < startDate || now > validDate) {
                            return;
                        } else {
                            context.sendBroadcast(intent);
                            return;
                        }
                    }
                } finally {
                    // Runs on every exit, including the early returns above.
                    existing.close();
                }
            }
            // Reached when no row with this bid exists; a null cursor or an already expired record
            // stores nothing.
            if (existing != null && currentTimeMillis <= validDate) {
                ContentValues values2 = new ContentValues();
                values2.put("bid", Integer.valueOf(bid));
                values2.put("valid_date", Long.valueOf(validDate));
                values2.put("ad_url", remoteUrl);
                putAdFields(jsonObject, values2);
                // The blocking download runs before the insert, so the image file and cache entry
                // exist by the time listeners hear about the ad.
                if (preload) {
                    downloadBitmap(context, remoteUrl);
                }
                resolver.insert(AppPromotionContracts.BannerTable.uri, values2);
                EventLogger.logEvent(context, "youni_ad_event", "Receive_AD", "AppId=" + bid + " & time=" + System.currentTimeMillis() + " & displayMode = " + displayMode + " & imageUrl = " + remoteUrl);
                if (displayMode.equals("tips")) {
                    context.sendBroadcast(new Intent("com.quararex.youni.hasNewAd"));
                    return;
                }
                long now2 = System.currentTimeMillis();
                Intent intent2 = new Intent("com.quararex.youni.ad.notification");
                intent2.putExtra("title", jsonObject.optString("subject", ""));
                intent2.putExtra("content", values2.getAsString("content"));
                intent2.putExtra("bid", String.valueOf(bid));
                intent2.putExtra("alert", jsonObject.optString("alert"));
                if (now2 < startDate) {
                    ((AlarmManager) context.getSystemService("alarm")).set(AlarmManager.RTC_WAKEUP, startDate, PendingIntent.getBroadcast(context, bid, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
                } else if (now2 >= startDate && now2 <= validDate) {
                    context.sendBroadcast(intent2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each optional JSON key into its column only when present, and some names differ:
     * subsequentAction goes to url, order to order_n, startTime to start_date and alert to e_d2. A
     * present key whose value cannot be read as the expected number throws JSONException.
     * saveAdRecord catches it and skips the whole record.
     */
    private static void putAdFields(JSONObject jsonObject, ContentValues values) throws JSONException {
        if (jsonObject.has("urlType")) {
            values.put("url_type", Integer.valueOf(jsonObject.getInt("urlType")));
        }
        if (jsonObject.has("subsequentAction")) {
            values.put("url", jsonObject.getString("subsequentAction"));
        }
        if (jsonObject.has("startTime")) {
            values.put("start_date", Long.valueOf(jsonObject.getLong("startTime")));
        }
        if (jsonObject.has("order")) {
            values.put("order_n", Integer.valueOf(jsonObject.getInt("order")));
        }
        if (jsonObject.has("actionParams")) {
            values.put("action_params", jsonObject.getString("actionParams"));
        }
        if (jsonObject.has("showCounts")) {
            values.put("show_counts", Integer.valueOf(jsonObject.getInt("showCounts")));
        }
        if (jsonObject.has("showDuration")) {
            values.put("show_duration", Integer.valueOf(jsonObject.getInt("showDuration")));
        }
        if (jsonObject.has("userClose")) {
            values.put("user_close", Integer.valueOf(jsonObject.getInt("userClose")));
        }
        if (jsonObject.has("stillDisplay")) {
            values.put("still_display", Integer.valueOf(jsonObject.getInt("stillDisplay")));
        }
        if (jsonObject.has("displayMode")) {
            values.put("display_mode", jsonObject.getString("displayMode"));
        }
        if (jsonObject.has("content")) {
            values.put("content", jsonObject.getString("content"));
        }
        if (jsonObject.has("position")) {
            values.put("position", Integer.valueOf(jsonObject.getInt("position")));
        }
        if (jsonObject.has("image")) {
            values.put("image", jsonObject.getString("image"));
        }
        if (jsonObject.has("alert")) {
            values.put("e_d2", jsonObject.getString("alert"));
        }
    }

    /**
     * Posts a form-encoded request and returns the whole response body as one string for a 200
     * status, otherwise null. Every exception is printed and turned into null. It waits up to 20 s
     * to connect and 30 s between reads.
     */
    private static String requestBannerJson(Context context, int position) {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
        // With Wi-Fi off and a system default proxy host set, requests are routed through that
        // proxy as an HTTP host.
        if (wifiManager != null && !wifiManager.isWifiEnabled() && !TextUtils.isEmpty(Proxy.getDefaultHost())) {
            httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort(), "http"));
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("v", "2.0.0"));
        // A negative position leaves the parameter out, so the server is not filtered by slot.
        if (position >= 0) {
            params.add(new BasicNameValuePair("position", String.valueOf(position)));
        }
        params.add(new BasicNameValuePair("sdkVersion", Build.VERSION.SDK));
        PackageManager pm = context.getPackageManager();
        try {
            // If the package lookup fails, only this parameter is dropped and the request still
            // goes out.
            params.add(new BasicNameValuePair("youniVersion", new StringBuilder(String.valueOf(pm.getPackageInfo(context.getPackageName(), 0).versionCode)).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String numAccount = AccountUtils.getNumAccount();
        // Account and phone are sent only when non-empty, each passed through encodeAccount first.
        if (!"".equals(numAccount)) {
            String numAccount2 = encodeAccount(numAccount);
            params.add(new BasicNameValuePair("numAccount", numAccount2));
        }
        String phoneNum = AccountUtils.getSelfPhoneNumber();
        if (!"".equals(phoneNum)) {
            String phoneNum2 = encodeAccount(phoneNum);
            params.add(new BasicNameValuePair("phone", phoneNum2));
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Formatted as width-height, e.g. 1080-1920.
        params.add(new BasicNameValuePair("resolution", new StringBuilder(String.valueOf(screenWidth)).append("-").append(screenHeight).toString()));
        PreferenceManager.getDefaultSharedPreferences(context);
        long timestamp = 0;
        // Sends back the last server timestamp saved by fetchBanners; it is 0 on the first run or
        // when the stored value is unreadable.
        String timestampString = AppContext.getPreference("plugin_banner_timestamp", "0");
        try {
            timestamp = Long.parseLong(timestampString);
        } catch (Exception e2) {
        }
        params.add(new BasicNameValuePair("timestamp", new StringBuilder(String.valueOf(timestamp)).toString()));
        HttpPost httpPost = new HttpPost("http://appstore.example/appstore/get-banner");
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                return readStream(httpResponse.getEntity().getContent());
            }
        } catch (UnsupportedEncodingException e3) {
            e3.printStackTrace();
        } catch (ClientProtocolException e4) {
            e4.printStackTrace();
        } catch (IOException e5) {
            e5.printStackTrace();
        } catch (Exception e6) {
            e6.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the app label and the account's UTF-8 bytes to CryptoUtils.encrypt and returns
     * CryptoUtils.encode of the result. It returns an empty string if the encoding is unsupported.
     */
    private static String encodeAccount(String account) {
        String result = "";
        try {
            result = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), account.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Concatenates the lines without separators, so newline characters in the body are dropped. It
     * returns null on a read error, and the reader, and with it the stream, is closed on every
     * exit.
     */
    private static String readStream(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 1024);
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there are no banners. Otherwise it links each urlType 0 banner to the
     * plugin whose packageName equals banner.url, and drops the ones with no match; other types
     * pass through. A null plugins list skips the matching. Example: banners A (type 0, url p1), B
     * (type 0, url p9) and C (type 2) with plugins [p1] give [A linked to p1, C].
     */
    public static ArrayList<BannerAd> filterBannersByPlugin(Context activity, ArrayList<PluginInfo> plugins, int position) {
        int i;
        int i2;
        ArrayList<BannerAd> banners = queryBanners(activity, position);
        if (banners == null || banners.size() == 0) {
            return null;
        }
        int length = banners.size();
        for (int i3 = 0; i3 < length; i3++) {
            BannerAd banner = banners.get(i3);
            if (!(plugins == null || banner.urlType != 0)) {
                int size = plugins.size();
                int j = 0;
                while (true) {
                    if (j >= size) {
                        i2 = j;
                        break;
                    }
                    PluginInfo pi = plugins.get(j);
                    if (pi.packageName.equals(banner.url)) {
                        banner.pluginInfo = pi;
                        i2 = j;
                        break;
                    }
                    j++;
                }
                // j reached the end, so no plugin matched. Decrementing i3 and length makes the
                // next step revisit the element that slid into this index and keeps the bound in
                // range.
                if (i2 == size) {
                    banners.remove(i3);
                    i3--;
                    i = length - 1;
                    length = i;
                }
            }
        }
        return banners;
    }

    /**
     * Returns tips banners that are active now and have show_counts above zero, sorted by order_n.
     * It returns null if the query throws or the cursor is null, and an empty list when nothing
     * matches.
     */
    public static ArrayList<BannerAd> queryBanners(Context ctx, int position) {
        Cursor cursor = null;
        try {
            long now = System.currentTimeMillis();
            // Example for position 2 at time T: start_date <= T and valid_date >= T and position =
            // 2 and display_mode = 'tips' and show_counts > 0.
            String whereClause = "start_date <= " + now + " and valid_date >= " + now;
            if (position >= 0) {
                whereClause = String.valueOf(whereClause) + " and position = " + position;
            }
            String whereClause2 = whereClause + " and display_mode = 'tips'";
            String where = whereClause2 + " and show_counts > 0";
            cursor = ctx.getContentResolver().query(AppPromotionContracts.BannerTable.uri, adColumns, where, null, "order_n asc");
            ArrayList<BannerAd> results = null;
            if (cursor != null) {
                results = new ArrayList<>();
                while (cursor.moveToNext()) {
                    BannerAd ai = new BannerAd();
                    ai.bid = cursor.getInt(0);
                    ai.adUrl = cursor.getString(1);
                    ai.urlType = cursor.getInt(2);
                    ai.url = cursor.getString(3);
                    ai.content = cursor.getString(4);
                    ai.displayMode = cursor.getString(5);
                    ai.showDuration = cursor.getInt(6);
                    ai.actionParams = cursor.getString(7);
                    ai.userClose = cursor.getInt(8);
                    ai.showCounts = cursor.getInt(9);
                    results.add(ai);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Same as queryBanners with position 1.
     */
    public static ArrayList<BannerAd> queryDefaultBanners(Context context) {
        return queryBanners(context, 1);
    }

    /**
     * Receives the URL and the bitmap, which is null if the download or decode failed, on the main
     * thread from BitmapLoadTask.onPostExecute.
     */
    public interface ImageCallback {
        void onImageLoaded(String str, Bitmap bitmap);
    }

    /**
     * Looks in the memory cache first. Next it reads the row whose ad_url equals url, decoding its
     * ad_data blob or else the file named by its image column in bannerDir. Found bitmaps are
     * cached and returned. Otherwise it returns null at once and, if a network is up and no load
     * for the url is running, starts BitmapLoadTask, whose result reaches callback. A null context
     * skips the provider and network steps.
     */
    public static Bitmap getBitmap(Context context, String url, ImageCallback callback) {
        SoftReference<Bitmap> ref;
        Bitmap bitmap = null;
        // The entry can be removed or reclaimed between steps, so the reference and its referent
        // are each null-checked.
        if (imageCache.containsKey(url) && (ref = imageCache.get(url)) != null && (bitmap = ref.get()) != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        String[] from = {"ad_data", "image"};
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(AppPromotionContracts.BannerTable.uri, from, "ad_url = ?", new String[]{url}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        String imageName = cursor.getString(1);
                        // A blob that fails to decode skips the file fallback and goes on to the
                        // network step.
                        if (data != null) {
                            Bitmap adBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (adBmp != null) {
                                imageCache.put(url, new SoftReference<>(adBmp));
                                return adBmp;
                            }
                        } else if (!(TextUtils.isEmpty(imageName) || !FileUtils2.fileExists(imageName, bannerDir) || (bitmap = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(bannerDir)).append(File.separator).append(imageName).toString())) == null)) {
                            imageCache.put(url, new SoftReference<>(bitmap));
                            return bitmap;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // The first check avoids the connectivity lookup when a load is already running. The
            // second check, with the add under the same lock, makes check-and-add atomic, so two
            // callers cannot both start a download.
            synchronized (loadingUrls) {
                if (loadingUrls.contains(url)) {
                    return null;
                }
            }
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                synchronized (loadingUrls) {
                    if (loadingUrls.contains(url)) {
                        return null;
                    }
                    loadingUrls.add(url);
                }
                // The application context is handed over so the task does not hold an Activity
                // while it downloads.
                new BitmapLoadTask(context.getApplicationContext(), callback, url).execute(new String[0]);
            }
        }
        return null;
    }

    /**
     * Same lookup as the callback variant, but the download runs on the calling thread and its
     * result is returned, so a call blocks and belongs off the main thread. It returns null when
     * offline or when another caller is already loading the url.
     */
    public static Bitmap getBitmap(Context context, String url) {
        SoftReference<Bitmap> ref;
        Bitmap bitmap = null;
        if (imageCache.containsKey(url) && (ref = imageCache.get(url)) != null && (bitmap = ref.get()) != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        String[] from = {"ad_data", "image"};
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(AppPromotionContracts.BannerTable.uri, from, "ad_url = ?", new String[]{url}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        String imageName = cursor.getString(1);
                        if (data != null) {
                            Bitmap adBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (adBmp != null) {
                                imageCache.put(url, new SoftReference<>(adBmp));
                                return adBmp;
                            }
                        } else if (!(TextUtils.isEmpty(imageName) || !FileUtils2.fileExists(imageName, bannerDir) || (bitmap = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(bannerDir)).append(File.separator).append(imageName).toString())) == null)) {
                            imageCache.put(url, new SoftReference<>(bitmap));
                            return bitmap;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            Bitmap bitmap2 = null;
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isAvailable()) {
                return null;
            }
            synchronized (loadingUrls) {
                if (loadingUrls.contains(url)) {
                    return null;
                }
                loadingUrls.add(url);
            }
            // downloadBitmap removes url from loadingUrls in its finally block, balancing the add
            // above even when the download fails.
            bitmap2 = downloadBitmap(context, url);
            return bitmap2;
        }
        return null;
    }

    /**
     * Downloads, decodes, caches, and saves the image under the URL's last path segment. A URL
     * ending in /1080_1920/a.png is saved as a.png in bannerDir, the same name as the image column
     * when the image value holds no slash. Running out of memory while decoding is caught and
     * yields null. url is removed from loadingUrls on every exit, including for saveAdRecord,
     * which never added it.
     */
    private static Bitmap downloadBitmap(Context context, String url) {
        Bitmap result = null;
        try {
            byte[] imageData = downloadBytes(url);
            String imageName = url.substring(url.lastIndexOf("/") + 1);
            if (imageData != null) {
                try {
                    result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    imageCache.put(url, new SoftReference<>(result));
                    FileUtils2.saveFile(context, imageData, imageName, bannerDir);
                }
            }
            return result;
        } finally {
            synchronized (loadingUrls) {
                loadingUrls.remove(url);
            }
        }
    }

    /**
     * Reads the whole response into memory in 1 KB chunks, with 30 s connect and read timeouts. It
     * returns null on a malformed URL or any I/O error, including an HTTP error status, for which
     * getInputStream throws.
     */
    private static byte[] downloadBytes(String url) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            while (true) {
                int count = is.read(buff);
                // read returns -1 at end of stream; a non-empty buffer never returns 0 before
                // that, so the loop ends only at end of stream.
                if (count <= 0) {
                    break;
                }
                bos.write(buff, 0, count);
            }
            byte[] imageData = bos.toByteArray();
            return imageData;
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
            return null;
        } catch (IOException e3) {
            e3.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }
    }

    /**
     * Accepts a pushed ad only when this app's versionCode lies in the message's inclusive
     * min..max range and its resource is android. For example, versionCode 120 with min 100 and
     * max 150 is stored, while max 110 or an empty min drops it. A non-numeric bound is caught and
     * drops the message. Fields are repackaged under the keys the server JSON uses and passed to
     * saveAdRecord with image preloading on.
     */
    public static void saveAdFromMessage(Context ctx, XMessage message) throws JSONException {
        try {
            int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            String minVersion = message.getMinVersion();
            if (TextUtils.isEmpty(minVersion) || versionCode < Integer.parseInt(minVersion)) {
                return;
            }
            String maxVersion = message.getMaxVersion();
            if (TextUtils.isEmpty(maxVersion) || versionCode > Integer.parseInt(maxVersion)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (NumberFormatException e2) {
            e2.printStackTrace();
            return;
        }
        String devicePlatform = message.getResource();
        if (!TextUtils.isEmpty(devicePlatform) && devicePlatform.equals("android")) {
            JSONObject adJson = new JSONObject();
            adJson.accumulate("adId", message.getAdId());
            adJson.accumulate("endTime", message.getEndTime());
            adJson.accumulate("startTime", message.getStartTime());
            adJson.accumulate("server", message.getServer());
            adJson.accumulate("image", message.getImage());
            adJson.accumulate("actionParams", message.getActionParams());
            adJson.accumulate("showCounts", message.getShowCounts());
            adJson.accumulate("showDuration", message.getShowDuration());
            adJson.accumulate("userClose", message.getUserClose());
            adJson.accumulate("stillDisplay", message.getStillDisplay());
            adJson.accumulate("displayMode", message.getDisplayMode());
            adJson.accumulate("content", message.getBody());
            adJson.accumulate("subsequentAction", message.getSubsequentAction());
            adJson.accumulate("position", message.getPosition());
            adJson.accumulate("subject", message.getSubject());
            adJson.accumulate("alert", message.getAlert());
            if (message.getUrlType() != null) {
                adJson.accumulate("urlType", message.getUrlType());
            }
            // order falls back to 0 when absent, so pushed ads always write an order_n value.
            if (message.getOrder() != null) {
                adJson.accumulate("order", message.getOrder());
            } else {
                adJson.accumulate("order", 0);
            }
            saveAdRecord(ctx, ctx.getContentResolver(), adJson, System.currentTimeMillis(), true);
        }
    }

    /**
     * Posts a form body to a callback URL on a background thread; execute expects two strings, the
     * URL then the callback id. Reading the response code makes the connection complete the
     * request, and its value is ignored. Errors are printed and dropped.
     */
    public static final class CallbackPoster extends AsyncTask {
        Context context;

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object... objArr) {
            // The cast holds because postCallbackAsync passes a String array to execute.
            return sendCallback((String[]) objArr);
        }

        public CallbackPoster(Context context2) {
            this.context = context2;
        }

        private Object sendCallback(String... parms) {
            HttpURLConnection conn = null;
            OutputStream os = null;
            try {
                String callbackUrl = parms[0];
                String callbackId = parms[1];
                conn = (HttpURLConnection) new URL(callbackUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                byte[] body = buildCallbackBody(callbackId);
                conn.setRequestProperty("Content-length", new StringBuilder().append(body.length).toString());
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Charset", "UTF-8");
                os = conn.getOutputStream();
                os.write(body);
                os.flush();
                conn.getResponseCode();
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }

        /**
         * Builds the phone parameters followed by versionCode, resolution, osType=0 and
         * callbackId. Example: ...&versionCode=120&resolution=1920X1080&osType=0&callbackId=7.
         * Resolution here is height X width, the reverse of the width-height value in
         * requestBannerJson. versionCode stays 0 if the package lookup fails.
         */
        private byte[] buildCallbackBody(String callbackId) {
            int versionCode = 0;
            String baseParams = ApiRequests.getPhoneParams();
            try {
                versionCode = this.context.getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            String resolution = new StringBuilder(String.valueOf(screenHeight)).append("X").append(screenWidth).toString();
            StringBuilder sb = new StringBuilder();
            sb.append(baseParams);
            sb.append("&");
            sb.append("versionCode=").append(versionCode);
            sb.append("&");
            sb.append("resolution=").append(resolution);
            sb.append("&");
            sb.append("osType=0");
            sb.append("&");
            sb.append("callbackId=").append(callbackId);
            try {
                return sb.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                return sb.toString().getBytes();
            }
        }
    }

    public static void handleAdAction(Context context, int urlType, String url, String actionParams) {
        boolean intentHandled = false;
        if (context != null) {
            // Handles the asynchronous plugin-table query started when url is neither a loadable
            // class nor a launchable plugin; the cookie carries the package name.
            AsyncQueryHandler taskHandler = new AsyncQueryHandler(context.getContentResolver()) {
                @Override // android.content.AsyncQueryHandler
                protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    String packageName;
                    switch (token) {
                        case 3:
                            // A missing or non-string cookie becomes an empty name, which only
                            // closes the cursor.
                            if (cookie == null || !(cookie instanceof String)) {
                                packageName = "";
                            } else {
                                packageName = (String) cookie;
                            }
                            if (cursor != null) {
                                if (TextUtils.isEmpty(packageName)) {
                                    cursor.close();
                                    return;
                                }
                                try {
                                    PackageManager pm = context.getPackageManager();
                                    while (true) {
                                        if (!cursor.moveToNext()) {
                                            break;
                                        }
                                        // The first row whose p_n equals the package becomes a
                                        // PluginInfo with its install status and opens its detail
                                        // page; the loop stops there.
                                        String pkg = cursor.getString(cursor.getColumnIndex("p_n"));
                                        if (!TextUtils.isEmpty(pkg) && packageName.equals(pkg)) {
                                            PluginInfo pluginInfo = new PluginInfo();
                                            pluginInfo.readFromCursor(cursor);
                                            pluginInfo.installSource = PluginUtils.getInstallStatus(context, pm, pluginInfo.packageName, pluginInfo.versionCode);
                                            PluginUtils.openPluginDetail(context, pluginInfo);
                                            break;
                                        }
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            break;
                    }
                }
            };
            JSONObject adJson = null;
            // Unparsable actionParams leaves adJson null, so no callback fires and type 4 does
            // nothing.
            if (!TextUtils.isEmpty(actionParams)) {
                try {
                    adJson = new JSONObject(actionParams);
                } catch (JSONException e) {
                }
            }
            if (adJson != null) {
                String adCallbackUrl = adJson.optString("callbackUrl");
                String adCallbackId = adJson.optString("callbackId");
                if (!(TextUtils.isEmpty(adCallbackUrl) || TextUtils.isEmpty(adCallbackId))) {
                    postCallbackAsync(context, adCallbackUrl, adCallbackId);
                }
            }
            if (!TextUtils.isEmpty(url)) {
                if (url.equals("showInvitePage")) {
                    InviteHelper.openInvitePage(context);
                } else if (urlType == 3) {
                    Intent intent = new Intent(context, ShowGuideActivity.class);
                    intent.putExtra("target_url", url);
                    intent.putExtra("tips_type", "server");
                    context.startActivity(intent);
                } else if (urlType == 4) {
                    // Type 4 uses url itself as the callback URL with callbackId from
                    // actionParams; postCallbackAsync ignores an empty id.
                    if (adJson != null) {
                        postCallbackAsync(context, url, adJson.optString("callbackId"));
                    }
                } else {
                    if (urlType != 1) {
                        if (!TextUtils.isEmpty(url)) {
                            // Strings in the app's own package skip these checks and go straight
                            // to class loading.
                            if (!url.startsWith("com.quararex.youni")) {
                                if (url.startsWith("market://")) {
                                    intentHandled = true;
                                } else {
                                    intentHandled = PhoneNumberUtils2.REGEX_PHONE_MOBILE.matcher(url).matches();
                                }
                            }
                        } else {
                            intentHandled = PhoneNumberUtils2.REGEX_PHONE_MOBILE.matcher(url).matches();
                        }
                        if (!intentHandled) {
                            try {
                                ClassLoader classLoader = context.getClassLoader();
                                // initialize=false loads the class without running its static
                                // initializers; the Intent needs only the Class object.
                                Class<?> targetClass = Class.forName(url, false, classLoader);
                                Intent intent2 = new Intent(context, targetClass);
                                putActionExtras(context, actionParams, intent2, targetClass);
                                if (context instanceof Activity) {
                                    ((Activity) context).startActivity(intent2);
                                    return;
                                }
                                // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK
                                // to start an activity.
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent2);
                                return;
                            } catch (ClassNotFoundException e2) {
                                try {
                                    // Not a class name, so url is treated as a plugin package. If
                                    // launching fails, the plugin table is queried with token 3
                                    // and the package as cookie, and the handler above processes
                                    // the result.
                                    if (!PluginUtils.launchPlugin(context, url, 0)) {
                                        taskHandler.startQuery(3, url, AppPromotionContracts.AppPromotionTable.uri, PluginInfo.PROJECTION, null, null, null);
                                    }
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                }
                                return;
                            }
                        }
                    }
                    Uri uri = Uri.parse(url);
                    Intent intent3 = new Intent("android.intent.action.VIEW", uri);
                    try {
                        if (context instanceof Activity) {
                            ((Activity) context).startActivity(intent3);
                            return;
                        }
                        intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent3);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adds extras from actionParams JSON; empty actionParams adds nothing, and unparsable text is
     * treated as an empty object. ChatActivity also gets a ConversationInfo as item, and
     * UserInfoWallActivity gets mobile and name; other classes get only the copied keys.
     */
    private static void putActionExtras(Context context, String actionParams, Intent intent, Class<?> targetClass) {
        ConversationInfo conversationInfo;
        if (!TextUtils.isEmpty(actionParams)) {
            JSONObject params = null;
            try {
                params = new JSONObject(actionParams);
            } catch (JSONException e) {
            }
            if (params == null) {
                params = new JSONObject();
            }
            // Every key is copied as a string extra, so a numeric value arrives as its text, e.g.
            // 5 becomes "5".
            Iterator it = params.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String val = params.optString(key);
                intent.putExtra(key, val);
            }
            // A single number takes priority over groupAddresses when both are present.
            if (targetClass == ChatActivity.class) {
                long conId = -1;
                String number = params.optString("number");
                ConversationInfo ci = new ConversationInfo();
                if (!TextUtils.isEmpty(number)) {
                    ci.address = number;
                    ci.isMulti = false;
                    conId = android.provider.Telephony.Threads.getOrCreateThreadId(context, number);
                } else {
                    String groupAddresses = params.optString("groupAddresses");
                    if (!TextUtils.isEmpty(groupAddresses)) {
                        // Example: 111_222 gives recipients 111 and 222 and one thread id for the
                        // set; a repeated address collapses in the Set but stays in recipients.
                        String[] address = groupAddresses.split("_");
                        Set<String> addr = new HashSet<>();
                        for (String str : address) {
                            addr.add(str);
                        }
                        conId = android.provider.Telephony.Threads.getOrCreateThreadId(context, addr);
                        ci.isMulti = true;
                        ci.recipients = address;
                    }
                }
                // status holds the thread id as text, or -1 when neither number nor groupAddresses
                // is given.
                ci.status = String.valueOf(conId);
                conversationInfo = ci;
            } else {
                if (targetClass != UserInfoWallActivity.class) {
                    return;
                }
                String targetNumber = params.optString("number");
                if (!TextUtils.isEmpty(targetNumber)) {
                    // Uses the number as the display name when no contact matches or the contact's
                    // name is empty.
                    String name = ContactFinder.findContact(targetNumber) == null ? null : ContactFinder.findContact(targetNumber).displayName;
                    intent.putExtra("mobile", targetNumber);
                    intent.putExtra("name", TextUtils.isEmpty(name) ? targetNumber : name);
                    return;
                }
                return;
            }
            intent.putExtra("item", conversationInfo);
        }
    }

    /**
     * Starts a CallbackPoster only when both the URL and the id are non-empty.
     */
    private static void postCallbackAsync(Context context, String adCallbackUrl, String adCallbackId) {
        CallbackPoster apiTask = new CallbackPoster(context);
        if (!TextUtils.isEmpty(adCallbackId) && !TextUtils.isEmpty(adCallbackUrl)) {
            apiTask.execute(new String[]{adCallbackUrl, adCallbackId});
        }
    }

    /**
     * Downloads one URL in the background for the callback variant of getBitmap. loadImage
     * decodes, caches, and saves like downloadBitmap, but loadingUrls is cleared in onPostExecute
     * on the main thread instead.
     */
    private static final class BitmapLoadTask extends AsyncTask {
        private ImageCallback callback;
        private Context context;
        private String url;

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object... objArr) {
            return loadImage();
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object obj) {
            // The URL is released only after the callback returns, so a retry from inside the
            // callback after a failure still sees it as loading and gets null.
            if (this.callback != null) {
                this.callback.onImageLoaded(this.url, (Bitmap) obj);
            }
            synchronized (AdBannerManager.loadingUrls) {
                AdBannerManager.loadingUrls.remove(this.url);
            }
        }

        BitmapLoadTask(Context context2, ImageCallback imageCallback, String url2) {
            this.context = context2;
            this.callback = imageCallback;
            this.url = url2;
        }

        private Bitmap loadImage() {
            Bitmap bitmap = null;
            byte[] imageData = AdBannerManager.downloadBytes(this.url);
            // Same naming as downloadBitmap: the text after the last slash becomes the file name
            // in bannerDir.
            String imageName = this.url.substring(this.url.lastIndexOf("/") + 1);
            if (imageData != null) {
                try {
                    bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    AdBannerManager.imageCache.put(this.url, new SoftReference(bitmap));
                    new ContentValues();
                    FileUtils2.saveFile(this.context, imageData, imageName, bannerDir);
                }
            }
            return bitmap;
        }
    }

    /**
     * Row snapshot built by queryBanners; pluginInfo stays null unless filterBannersByPlugin
     * matched the banner's url to a plugin package.
     */
    public static final class BannerAd {
        public int bid;
        public String adUrl;
        public int urlType;
        public String url;
        public String content;
        public String displayMode;
        public int showCounts;
        public int showDuration;
        public String actionParams;
        public int userClose;
        public PluginInfo pluginInfo;
    }
}
