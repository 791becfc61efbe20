/*
 * Keeps a local catalogue of gifts in step with a remote gift package and serves it to the UI.
 * refreshGiftsIfNeeded decides whether a sync is due and starts syncGifts on a new thread.
 * syncGifts runs three steps in order: fetchGiftPackage downloads a zip to a temp file,
 * unzipGiftPackage extracts it into the gift folder, and loadGiftConfig reads config.json from
 * there and has applyGiftConfig rewrite the gift rows in the content provider. The static updating
 * flag keeps syncs from overlapping. The stored "key_get_gift_version" and the soft-referenced
 * giftCache are shared by the fetch, install and list paths.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.CompatAsyncTask;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.imageloader.MemoryCache;
import android.http.compat.SafeHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftUtil {

    /**
     * Holds the last list built by loadGiftList; the GC may drop it, and syncGifts nulls it after
     * a successful sync so the next load queries the provider again.
     */
    static SoftReference<ArrayList<GiftInfo>> giftCache;
    /**
     * Set under the class lock in syncGifts so that only one sync runs at a time; loadGiftBitmap
     * and getGiftByIdLong also read it before starting a sync.
     */
    private static boolean updating = false;
    /**
     * Set by refreshGiftsIfNeeded and read by fetchGiftPackage to force a download even when the
     * server version is not newer.
     */
    private static boolean appReinstalled;
    /**
     * Filled by applyGiftConfig with every gift id in the provider; ids named by the config are
     * removed, and those left are deleted.
     */
    private static Set<Integer> existingGiftIds;

    public static void refreshGiftsIfNeeded() {
        Context cxt = AppContext.getInstance();
        // The default of 10,800,000 ms is three hours; a sync within that time of the last
        // successful one is skipped unless a reinstall or version change forces it.
        final long MIN_UPDATE_INTERVAL = QpPrefs.getLong(
                "gift_update_min_interval", 10800000L);

        SharedPreferences uiPrefs = ActivityStack.getUiPreferences(cxt);
        long getGiftTime = uiPrefs.getLong("key_get_gift_time", 0);

        // A reinstall bypasses all the interval checks below and goes straight to the network
        // check.
        appReinstalled = isAppReinstalled(cxt);

        if (!appReinstalled) {
            AppContext.getInstance();
			boolean gift_m_up = false;
			// The default of -1 means no version code has been stored yet, which takes the else
			// branch.
			int coe = QpSdk.getContext()
					.getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE)
					.getInt("GIFT_APP_COE", -1);
			int versionCode = DeviceInfo.getVersionCode(AppContext
					.getInstance());
			// A missing or different stored version code skips the interval check
			if (coe > 0) {
				if (coe != versionCode) {
					QpSdk.getContext().getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE)
							.edit().putInt("GIFT_APP_COE", versionCode).commit();
					gift_m_up = true;
				}
			} else {
				AppContext.getInstance();
				SharedPreferences.Editor edt = QpSdk.getContext()
						.getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).edit();
				edt.putInt("GIFT_APP_COE", versionCode);
				edt.commit();
				gift_m_up = true;
			}
            // Only when neither a reinstall nor a version change was seen does the elapsed time
            // since the last successful sync decide; key_get_gift_time is 0 before the first sync,
            // so the check passes then.
            if(!gift_m_up){
            	if (System.currentTimeMillis() - getGiftTime <= MIN_UPDATE_INTERVAL) {
                    return;
                }
            }
        }

        // Checking for a network here avoids starting a thread that syncGifts would end at once
        // anyway.
        ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if (netinfo == null || !netinfo.isAvailable()) {
            return;
        }

        // syncGifts does network and file I/O, so it runs on its own thread and its result is
        // ignored here.
        Thread syncThread = new Thread() {
            public final void run() {
                syncGifts();
            }
        };
        syncThread.start();
    }

    /**
     * Compares the APK file's last-modified time with the value stored on the previous call and
     * stores the new time every time. The first call, with nothing stored, sees 0 and returns
     * true. If the package can't be found, it returns false.
     */
    private static boolean isAppReinstalled(Context cxt) {
        PackageManager packageManager = cxt.getPackageManager();
        boolean re;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.quararex.youni", 0);
            String sourceDir = applicationInfo.sourceDir;
            long installedTimeKey = new File(sourceDir).lastModified();
            SharedPreferences preferences = ActivityStack.getPreferencesNamed(cxt, "LastModifiedTimeGift");
            long lastTime = preferences.getLong("installedTimeKey", 0);
            preferences.edit().putLong("installedTimeKey", installedTimeKey).commit();
            re = (installedTimeKey > lastTime);
            if (re) {
                preferences.edit().putLong("installedTimeKey", installedTimeKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            re = false;
        }
        return re;
    }

    /**
     * Returns true only when the download, extraction and config load all succeed. It runs on the
     * calling thread, so callers on the UI thread do network work there.
     */
    public static boolean syncGifts() {
        Context cxt = AppContext.getInstance();

        ConnectivityManager connManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = connManager.getActiveNetworkInfo();

        if (netinfo == null || !netinfo.isAvailable()) {
            return false;
        }

        // The check and the set happen under one lock, so a second caller that arrives while a
        // sync runs returns false instead of waiting.
        synchronized (GiftUtil.class) {
            if (updating) { return false; }
            updating = true;
        }

        try {
            boolean ret = fetchGiftPackage(cxt);
            if (!ret) {
                return false;
            }
            ret = unzipGiftPackage();
            if (!ret) {
                return false;
            }
            ret = loadGiftConfig();
            if (!ret) {
                return false;
            }
            // Dropping the cached list makes the next loadGiftList read the rows that
            // applyGiftConfig just wrote.
            if (giftCache != null) {
                giftCache.clear();
                giftCache = null;
            }

            // The time is stored only after success, so refreshGiftsIfNeeded measures its interval
            // from the last good sync.
            ActivityStack.getUiPreferences(cxt)
                    .edit()
                    .putLong("key_get_gift_time",
                            System.currentTimeMillis())
                    .commit();
            LocalBroadcastManager.getInstance(cxt).sendBroadcast(
                    new Intent("action_gift_info_changed"));

        } finally {
            // Cleared in finally so that an early return or an exception does not block every
            // later sync.
            updating = false;
        }

        return true;
    }

    /**
     * Asks the server for the latest package version, sending the signed phone number, signed
     * account and current local version. It downloads only when the server version is higher or a
     * reinstall was seen. A non-zero errorCode leaves ret false.
     */
    private static boolean fetchGiftPackage(Context context) {
        boolean ret = false;
        String phone = SendMoneyHelper.getSelfMobileNumber();
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        String sdid = HttpUtils.buildSignature(AccountUtils.getNumAccount());
        phone = HttpUtils.buildSignature(phone);

        SharedPreferences uiPrefs = ActivityStack.getUiPreferences(context);
        int giftVersion = uiPrefs.getInt("key_get_gift_version", 0);
        // With no version stored yet, the bundled zip is installed first so the request reports
        // the version of those assets rather than 0.
        if (giftVersion == 0)
            installBundledGifts();
        
        // Read again because installBundledGifts may have stored a new version through
        // applyGiftConfig.
        giftVersion = uiPrefs.getInt("key_get_gift_version", 0);
        
        String url = "http://gift-server.example/mgift/get-package.json?"
                +"phone=" + phone
                +"&sdid=" + sdid
                +"&v=" + "1.0.0"
                +"&version=" + giftVersion;
        String jsonStr = HttpUtils.get(context, url);

        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            int errorCode = json.getInt("errorCode");
            int version = -1;
            if (errorCode == 0) {
                version = json.optInt("version");

                // Example: local version 3, server version 5, so it downloads; with server version
                // 3 it downloads only after a reinstall.
                boolean updatePac =(version > giftVersion || appReinstalled);
                if (!updatePac) {
                    return false;
                }
                String downUrl;
                try {
                    downUrl = json.getString("packageUrl");
                    ret = downloadPackage(downUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return ret;
    }

    /**
     * Streams the response body into the temp package file and returns true once the whole body is
     * written; a non-200 status or any exception returns false.
     */
    private static boolean downloadPackage(String url) {
        HttpClient httpClient;
        // DefaultHttpClient is used below Froyo; newer releases use SafeHttpClient, which the
        // finally block closes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            httpClient = new DefaultHttpClient();
        } else {
            httpClient = SafeHttpClient.create("Android");
        }
        HttpGet httpGet = new HttpGet(url);
        HttpEntity entity = null;
        InputStream in = null;
        FileOutputStream out = null;

        HttpResponse response;
        try {
            response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                entity = response.getEntity();
                in = entity.getContent();
            } else {
                return false;
            }

            // Any earlier temp file is removed first so the new download does not append to old
            // bytes.
            File pack = getTempPackageFile();
            if (pack.exists()) {
                pack.delete();
            }
            pack.getParentFile().mkdirs();
            pack.createNewFile();
            out = new FileOutputStream(pack);

            byte[] buff = new byte[8096];
            int read = -1;
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
        } catch (IOException e) {
            String msg = "IOException--->"+e;
            DebugLog.logException();
            return false;
        } catch (Exception e) {
            String msg = "Exception--->"+e;
            DebugLog.logException();
            return false;
        } finally {
            // Resources are released in the finally block on every path, including the early
            // return for a non-200 status.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            httpGet.abort();

            if (httpClient instanceof SafeHttpClient) {
                ((SafeHttpClient) httpClient).close();
            }
        }
        return true;
    }

    /**
     * Extracts the temp package into the gift folder, overwriting files with the same names, and
     * returns false when the temp file is missing or empty or an IOException occurs.
     */
    private static boolean unzipGiftPackage() {
        boolean ret = false;
        File zipFile = getTempPackageFile();
        if (!zipFile.exists() || zipFile.length() <= 0) {
            return ret;
        }

        try {
            String unzipDirPath = zipFile.getAbsolutePath();
            String targetDirPath = getGiftDir().getAbsolutePath();
            File zipDir = new File(targetDirPath);
            if (!zipDir.isFile()) {
                if (!zipDir.exists()) {
                    zipDir.mkdirs();
                }
                // The canonical folder path is the base for the containment check on each entry
                // below.
                String zipDirCanonical = zipDir.getCanonicalPath();
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(unzipDirPath)));
                try {
                    ZipEntry nextEntry;
                    while ((nextEntry = zis.getNextEntry()) != null) {
                        System.out.println(nextEntry.getName());
                        File file = new File(zipDir, nextEntry.getName());
                        String fileCanonical = file.getCanonicalPath();
                        // An entry whose resolved path is not under the gift folder, for example
                        // one named with "../", aborts the whole extraction; the IOException is
                        // caught below and the method returns false.
                        if (!fileCanonical.startsWith(zipDirCanonical + File.separator)) {
                            zis.close();
                            throw new IOException("Zip entry outside target directory: " + nextEntry.getName());
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            int size = -1;
                            byte[] buffer = new byte[1024 * 4];
                            while ((size = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, size);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            }
            ret = true;
        } catch (IOException e) {
            Log.e("GiftUtil", "unzip error", e);
        }
        return ret;
    }

    /**
     * Returns true only when config.json exists, is not empty, parses as JSON and has been passed
     * to applyGiftConfig; an IOException leaves error at true, so it also returns false.
     */
    private static boolean loadGiftConfig() {
        boolean error = true;

        File configFile = new File(getGiftDir(), "config.json");

        if (configFile.exists() && configFile.length() > 0) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(configFile));

                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                int buffLen = 1024;
                byte[] buff = new byte[buffLen];
                int len = -1;
                while ((len = is.read(buff)) > 0) {
                    byteOut.write(buff, 0, len);
                }
                byte[] data = byteOut.toByteArray();

                // The file is read in full before decoding as UTF-8 so that multi-byte characters
                // split across reads are not broken.
                String configStr = new String(data, "utf-8");
                // Strip a leading byte order mark
                configStr = configStr.startsWith("\ufeff") ? configStr.substring(1) : configStr;
                JSONObject json = new JSONObject(configStr);

                applyGiftConfig(AppContext.getInstance(), json);

                error = false;

            } catch (JSONException e) {
                error = true;

            } catch (IOException e) {

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            error = true;
        }

        return error ? false : true;
    }


    private static File getTempPackageFile() {
        // getDir makes the private folder if needed, so callers can write the temp file without
        // creating its parent.
        File dir = AppContext.getInstance().getDir("qp_gift_download", Context.MODE_PRIVATE);
        return new File(dir, "gift.temp");
    }

    private static File getGiftDir() {
        File giftFolder = AppContext.getInstance().getDir("qp_gift", Context.MODE_PRIVATE);
        return giftFolder;
    }

    /**
     * Upserts each gift in the config into the provider, deletes rows whose ids the config no
     * longer lists, and then stores the config version. Example: the provider has ids {1,2,3} and
     * the config lists {2,3,4}, so 2 and 3 are updated, 4 is inserted and 1 is deleted. Any
     * exception, including a missing "gifts" array, stops the method before the version is
     * written.
     */
    private static void applyGiftConfig(Context cxt, JSONObject config) {
        try {
            int version = config.optInt("version");

            JSONArray gifts = config.optJSONArray("gifts");

            existingGiftIds = queryExistingGiftIds(cxt);

            for (int i = 0; i < gifts.length(); i++) {
                JSONObject giftObj = gifts.getJSONObject(i);

                int giftId = giftObj.getInt("id");
                GiftInfo gift = queryGiftById(cxt, giftId);

                // An existing row is updated in place so that columns not set here, such as send
                // counts, keep their values.
                boolean giftExists = (null != gift);

                if (giftExists) {
                    if (existingGiftIds.contains(giftId)) {
                        existingGiftIds.remove(giftId);
                    }
                } else {
                    gift = new GiftInfo();
                }

                ContentValues values = new ContentValues();

                values.put("gift_id", giftId);
                gift.giftId = giftId;

                String giftPrice = giftObj.getString("giftPrice");
                gift.price = giftPrice;
                values.put("gift_price", giftPrice);

                String giftName = giftObj.getString("giftName");
                gift.name = giftName;
                values.put("gift_name", giftName);

                String iconFile = giftObj.getString("iconFile");
                gift.iconFile = iconFile;
                values.put("gift_icon_file", iconFile);

                // Every gift the config lists gets the current time, whether or not its fields
                // changed.
                long updateTime = System.currentTimeMillis();
                gift.updateTime = updateTime;
                values.put("update_time", updateTime);

                int ordering = giftObj.getInt("ordering");
                gift.ordering = ordering;
                values.put("gift_ordering", ordering);

                boolean enabled = giftObj.optBoolean("enabled", true);
                gift.enabled = enabled;
                values.put("gift_enabled", enabled ? 1 : 0);

                String prefix = giftObj.optString("prefix", "");
                gift.prefix = prefix;
                values.put("gift_prefix", prefix);

                String suffix = giftObj.optString("suffix", "");
                gift.suffix = suffix;
                values.put("gift_suffix", suffix);

                String thumbFile = giftObj.optString("thumbFile");
                gift.thumbFile = thumbFile;
                values.put("gift_thumb_file", thumbFile);

                // listOrdering, if present and not negative, becomes the sort key; otherwise
                // ordering is used. queryEnabledGifts sorts on this column in descending order.
                gift.expandData = giftObj.optInt("listOrdering", -1);
                if (gift.expandData < 0)
                    gift.expandData = gift.ordering;
                values.put("expand_data1", gift.expandData);

                if (giftExists) {
                    cxt.getContentResolver().update(MoneyProviderContract.GiftColumns.CONTENT_URI, values,
                            "gift_id = " + giftId, null);

                } else {
                    cxt.getContentResolver().insert(MoneyProviderContract.GiftColumns.CONTENT_URI, values);
                }
            }

            for (Integer id : existingGiftIds) {
                String[] selArgs = { id + "" };
                cxt.getContentResolver().delete(
                        MoneyProviderContract.GiftColumns.CONTENT_URI,
                        "gift_id = ?", selArgs);
            }

            // Stored last, so a failed apply leaves the old version and the next fetch asks for
            // the package again.
            ActivityStack.getUiPreferences(cxt).edit().putInt("key_get_gift_version", version).commit();

        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception e) {
            String msg = "error occurred:"+e;
            DebugLog.logError();
        }
    }

    /**
     * Returns the first matching row as a GiftInfo, or null when there is no row or the query
     * returns no cursor.
     */
    private static GiftInfo queryGiftById(Context cxt, int id) {
        GiftInfo result = null;

        String selection = "gift_id = " + id;
        Cursor c = cxt.getContentResolver().query(MoneyProviderContract.GiftColumns.CONTENT_URI,
                GiftInfo.GIFT_COLUMNS, selection, null, null);

        try {
            if (null != c && c.moveToFirst()) {
                result = GiftInfo.fromCursor(c);
            }

        } finally {
            if (null != c) { c.close(); }
        }

        return result;
    }

    /**
     * Collects every gift id in the provider, enabled or not.
     */
    private static Set<Integer> queryExistingGiftIds(Context cxt) {
        Set<Integer> ids = new HashSet<Integer>();

        String[] qcols = { "gift_id" };

        Cursor c = cxt.getContentResolver().query(MoneyProviderContract.GiftColumns.CONTENT_URI, qcols, null, null, null);

        try {
            c.moveToFirst();
            while(!c.isAfterLast()){
                ids.add(c.getInt(0));
                c.moveToNext();
            }

        } finally {
            if (null != c) { c.close(); }
        }

        return ids;
    }

    /**
     * Copies gift.zip from the assets into the temp package file, then extracts and loads it as a
     * download would be. It does nothing once any package version is stored, and it stops quietly
     * if the asset can't be read.
     */
    public static void installBundledGifts() {
        SharedPreferences preferences = ActivityStack.getUiPreferences(AppContext.getInstance());
        int packageVersion = preferences.getInt("key_get_gift_version", 0);

        if (packageVersion > 0) {
            return;
        }

        AssetManager assetManager = AppContext.getInstance().getAssets();

        InputStream in = null;
        FileOutputStream out = null;

        try {
            in = assetManager.open("gift.zip");

            out = new FileOutputStream(getTempPackageFile());

            byte[] buff = new byte[8096];
            int read = -1;
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }

        } catch (IOException e) {
            return;

        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
        }

        // The return values are ignored; on success, loadGiftConfig stores the bundled version,
        // which fetchGiftPackage then reads.
        unzipGiftPackage();

        loadGiftConfig();

    }

    /**
     * Only joins the gift folder and the name; it does not check that the file exists.
     */
    public static String getGiftFilePath(String giftFile) {
        File giftDir = getGiftDir();
        return giftDir + File.separator + giftFile;
    }

    public interface GiftListCallback {
        public void onGiftsLoaded(ArrayList<GiftInfo> gifts);
    }

    /**
     * On a cache hit, the callback runs at once on the calling thread. Otherwise up to four
     * enabled gifts are queried in the background and the callback runs from onPostExecute before
     * the result is cached.
     */
    public static void loadGiftList(final GiftListCallback c) {
        if (null != giftCache) {
            ArrayList<GiftInfo> gifts = giftCache.get();

            if (null != gifts) {
                c.onGiftsLoaded(gifts);
                return;
            }
        }

        new CompatAsyncTask() {
            protected final Object doInBackground(final Object[] args) {
                return queryEnabledGifts(4);
            }

            protected final void onPostExecute(final Object res) {
                ArrayList<GiftInfo> gifts = (ArrayList<GiftInfo>) res;
                c.onGiftsLoaded(gifts);
                giftCache = new SoftReference<ArrayList<GiftInfo>>(gifts);
            };

        }.execute(new Void[0]);
    }

    /**
     * Example with limit 4: rows are added while i goes 0 to 3, and the loop breaks after the
     * fourth add, so at most four are returned. A limit of 0 or less never matches i, so every
     * enabled row is returned.
     */
    private static ArrayList<GiftInfo> queryEnabledGifts(int limit) {
        Cursor c = AppContext.getInstance().getContentResolver().query(
                MoneyProviderContract.GiftColumns.CONTENT_URI,
                GiftInfo.GIFT_COLUMNS,
                "gift_enabled=1", null,
                "expand_data1 desc");

        ArrayList<GiftInfo> gifts = new ArrayList<GiftInfo>();
        try {
            c.moveToFirst();
            int i = 0;
            while(!c.isAfterLast()) {
                gifts.add(GiftInfo.fromCursor(c));
                c.moveToNext();
                if (i == limit - 1) {
                    break;
                }
                i++;
            }
        } finally {
            if (null != c) c.close();
        }

        return gifts;
    }

    public static String getThumbFile(GiftInfo giftInfo) {
        return giftInfo.thumbFile;
    }

    /**
     * Bitmaps are cached by file name. Decoding treats the file as 320 dpi and scales it to the
     * screen density, so on a 480 dpi screen it comes out 1.5 times larger.
     */
    public static Bitmap loadGiftBitmap(String file) {
        if (TextUtils.isEmpty(file)) { return null; }

        Bitmap b = MemoryCache.getInstance().getBitmap(file);
        if (b == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 320;
            DisplayMetrics dm = AppContext.getInstance().getResources().getDisplayMetrics();
            options.inTargetDensity = dm.densityDpi;
            b = BitmapFactory.decodeFile(getGiftFilePath(file), options);
            if (b != null) {
                MemoryCache.getInstance().put(file, b);
            } else {
                // A file that fails to decode is taken as a missing package, so a sync runs on the
                // calling thread and this call still returns null.
                if (!updating)
                    syncGifts();
            }
        }
        return b;
    }

    /**
     * Increments the count on the passed object and writes that count and the current time to the
     * gift's row; the stored count follows the object's value, not the row's.
     */
    public static void recordGiftSent(GiftInfo gift) {
        gift.sendTimes++;

        ContentValues values = new ContentValues();
        values.put("send_times", gift.sendTimes);
        values.put("last_send_time", System.currentTimeMillis());

        AppContext.getInstance().getContentResolver().update(
                MoneyProviderContract.GiftColumns.CONTENT_URI,
                values,
                "gift_id = " + gift.giftId, null);
    }

    /**
     * Returns the gift as soon as a row is found. When there is no row or no cursor, it runs a
     * sync on the calling thread, unless one is running, and returns null.
     */
    public static GiftInfo getGiftByIdLong(long giftID) {
        GiftInfo result = null;
        String sel = "gift_id=?";
        String[] params = new String[] { String.valueOf(giftID) };

        Context context = AppContext.getInstance();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(MoneyProviderContract.GiftColumns.CONTENT_URI, GiftInfo.GIFT_COLUMNS,
                sel, params, null);
        if (c != null) {
        	try{
        		if (c.moveToFirst()) {
                    result = GiftInfo.fromCursor(c);
                    return result;
                } 
        	}
        	finally {
        		c.close();
        	}
        } 
        if (!updating)
        	syncGifts();
        
        return result;
    }

}
