/*
 * Follows apps offered with a download reward: it downloads the APK, opens the installer, notices
 * the install and reports it to the server for the reward. Each command arrives as an intent extra
 * in onStartCommand and is routed by dispatchIntentEvent. The three receivers registered in
 * onCreate feed back into that path by starting the service again with a new command. Tracked
 * downloads live in the static pendingTasks map, keyed by package name, and are copied as JSON
 * into a preference so restartPendingTasks can rebuild them. A single delayed handler message
 * stops the service when the timeout runs out, and a successful report that empties the map stops
 * it sooner.
 */
package com.quararex.youni.wine.service;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.reward.ResourceGateway;
import com.quararex.youni.AppContext;
import com.quararex.youni.providers.WineResourceContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AppVerifier;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.storage.ResourceDao;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMonitorAndReceivRewardService extends Service {
    /**
     * Preference key for the output of serializeTasks; loadTasksFromCache reads the same key as a
     * literal, so the two must change together.
     */
    private final String cacheKey = "downloadReward";
    /**
     * Registered only when isDownloadManagerSupported holds, and onDestroy unregisters it under
     * the same check, so the two must stay in step.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                AppMonitorAndReceivRewardService.logDownloadEvent(context, "receive download finish ");
                // Defaults to 0 when the extra is missing; getDownloadedFile then finds no row and
                // returns null, so installApplication returns false without launching anything.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                String log = "downloadReceiver " + downloadId;
                DebugLog.debug();
                // No check against pendingTasks is made here: the installer opens for any
                // completed download the system reports, as long as its status is successful.
                File f = getDownloadedFile(downloadId);
                installApplication(f);
            } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                DebugLog.debug();
                // Opens the system downloads list; the catch keeps a device without that activity
                // from crashing the receiver.
                try {
                    Intent i = new Intent();
                    i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Turns a package-added broadcast into a command_pkg_installed start of this service, so
     * verification runs through dispatchIntentEvent and not inside the receiver.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String log = "packageReceiver " + action;
            DebugLog.debug();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // strip the "package:" prefix of the data string
                String installedPackageName = intent.getDataString().substring(8);
                logDownloadEvent(context, "receive package add " + installedPackageName);
                Intent serviceIntent = new Intent(context, AppMonitorAndReceivRewardService.class);
                serviceIntent.putExtra("command", "command_pkg_installed");
                serviceIntent.putExtra("pkgName", installedPackageName);
                startService(serviceIntent);
            }
        }
    };
    /**
     * Posts command_handle_offline only when a network is available and at least one install is
     * waiting in offlineTasks.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                DebugLog.debug();
                if (ViewUtils.isNetworkAvailable(AppMonitorAndReceivRewardService.this) && offlineTasks.size() > 0) {
                    Intent serviceIntent = new Intent(context, AppMonitorAndReceivRewardService.class);
                    serviceIntent.putExtra("command", "command_handle_offline");
                    startService(serviceIntent);
                }
            }
        }
    };
    /**
     * Together with timeoutMillis this holds the current stop deadline; updateTimeoutTime uses
     * both to work out how much of the old window is left.
     */
    private long lastUpdateTime;
    private long timeoutMillis;
    /**
     * Static so isFeedDownloadInProgress can read it without a service instance. It is keyed by
     * package name, so a second feed with the same package replaces the first record.
     */
    private static Map<String, DownloadRecord> pendingTasks = new HashMap<String, DownloadRecord>();
    /**
     * Installs that passed verification while no network was available; created in onCreate and
     * cleared in onDestroy.
     */
    private List<DownloadRecord> offlineTasks;
    private AppVerifier verifier;
    /**
     * Used whenever validTime cannot be parsed as a number, null included.
     */
    private final int defaultTimeoutMillis = 3600 * 1000; // 默认有效时间一个小时
    private final int maxRetries = 1;

    public AppMonitorAndReceivRewardService() {

    }

    /**
     * One tracked download: the award fields copied from a feed, the start time used for validity
     * checks, and the DownloadManager id.
     */
    static final class DownloadRecord {
        long startTime; // 下载开始时间 用于记录超时
        /**
         * Volatile because the download thread in handleNewFeed writes it after the record is
         * already in pendingTasks, while the main thread may read it in queryDownloadStatus.
         */
        volatile long downloadId; // download manager downloadid
        public String appId;
        public String resourceId;
        public String androidName;
        public String androidUrl;
        public String pkgName;
        public String md5Digest;
        public String sha1Digest;
        public String channelKey;
        public String channelId;
        /**
         * A string holding seconds; isWithinValidTime and isFeedDownloadInProgress parse it and
         * multiply by 1000.
         */
        public String validTime;

        /**
         * Used by loadTasksFromCache, which fills the fields one at a time; downloadId is not
         * persisted, so it stays 0 and queryDownloadStatus reports it as unknown.
         */
        public DownloadRecord() {

        }

        /**
         * Reads every award field through w.downloadAward, so neither w nor its downloadAward may
         * be null.
         */
        public DownloadRecord(WineResource w, long launchTime, long downloadManagerDownloadId) {
            startTime = launchTime;
            downloadId = downloadManagerDownloadId;
            appId = w.downloadAward.appId;
            resourceId = w.resourceId;
            androidName = w.downloadAward.androidName;
            androidUrl = w.downloadAward.androidUrl;
            pkgName = w.downloadAward.pkgName;
            md5Digest = w.downloadAward.md5Digest;
            sha1Digest = w.downloadAward.sha1Digest;
            channelKey = w.downloadAward.channelKey;
            channelId = w.downloadAward.channelId;
            validTime = w.downloadAward.validTime;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logDownloadEvent(this, "service create");
        DebugLog.debug();
        verifier = new AppVerifier(this);
        offlineTasks = new ArrayList<DownloadRecord>();
        if (isDownloadManagerSupported()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            filter.setPriority(Integer.MAX_VALUE);
            registerReceiver(downloadReceiver, filter);
        }

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED carries a package: data URI, and without this scheme the filter
        // would not match it.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        String log = "onStartCommand---intent:" + i + " startId:" + startId;
        DebugLog.debug();
        if (i != null) {
            Bundle extras = i.getExtras();
            // Only intents with extras are dispatched. The command string picks the branch, and an
            // unknown or missing command does nothing.
            if (!extras.isEmpty()) {
                String command = extras.getString("command");
                dispatchIntentEvent(extras, command);
            }
        }

        return super.onStartCommand(i, flags, startId);
    }

    private void dispatchIntentEvent(Bundle extras, String command) {
        String log = "dispatchIntentEvent " + command;
        DebugLog.debug();
        // A new feed starts its download and then re-arms the one stop message with a deadline
        // that includes this feed's validTime.
        if ("command_new_task".equals(command)) {
            WineResource w = (WineResource) extras.getSerializable("feed");
            handleNewFeed(w);
            String timeoutStr = w.downloadAward.validTime;
            // At most one message with what 1 is kept. Removing the old one before sending the new
            // one stops the service from ending at a stale, earlier deadline.
            cancelTimeoutMessage();
            Message msg = timeoutHandler.obtainMessage(1);
            msg.obj = new WeakReference<Service>(this);
            // Must run before sendMessageDelayed, because it sets timeoutMillis, which is used as
            // the delay.
            updateTimeoutTime(timeoutStr);
            timeoutHandler.sendMessageDelayed(msg, timeoutMillis);
        } else if ("command_pkg_installed".equals(command)) {
            String packageName = extras.getString("pkgName");
            // A package with no record, such as an unrelated app install, ends in the "param not
            // in cache" log.
            DownloadRecord record = pendingTasks.get(packageName);
            if (record != null) {
                // The checks run in a fixed order: digests, then the validity window, then the
                // network. A record queued offline is checked again for time and digests in
                // retryOfflineTasks before it is reported.
                if (verifyPackageDigest(record)) {
                    DebugLog.debug();
                    if (isWithinValidTime(record)) {
                        if (ViewUtils.isNetworkAvailable(AppMonitorAndReceivRewardService.this)) {
                            verifyAndInstall(record);
                        } else {
                            // The record also stays in pendingTasks, so it remains in the saved
                            // cache.
                            offlineTasks.add(record);
                        }
                    } else {
                        logDownloadEvent(this, "app install timeout");
                        Toast.makeText(this, "你安装应用不在有效时间内", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // verifyPackageDigest skips the verifier when a digest is empty; if
                    // verifier.error is null, the fixed message is logged instead.
                    logDownloadEvent(this, verifier.error != null ? verifier.error.getMessage() : "md5 or sha1 empty");
                    DebugLog.error();
                    Toast.makeText(this, "安装包检测错误", Toast.LENGTH_SHORT).show();
                }
            } else {
                logDownloadEvent(this, "param not in cache ");
                DebugLog.error();
            }
        } else if ("command_task_reset".equals(command)) {
            WineResource w = (WineResource) extras.getSerializable("feed");
            DownloadRecord record = pendingTasks.get(w.downloadAward.pkgName);
            if (record != null) {
                int status = queryDownloadStatus(record.downloadId);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    File f = getDownloadedFile(record.downloadId);
                    if (f != null && f.exists()) {
                        installApplication(f);
                        // Returning here skips handleNewFeed, so the existing record and its
                        // startTime are kept.
                        return;
                    }
                }
            }

            handleNewFeed(w);

        } else if ("command_handle_offline".equals(command)) {
            retryOfflineTasks();
        } else if ("command_app_restart".equals(command)) {
            restartPendingTasks();
        }
    }

    /**
     * Builds the record before any download id exists, stores it under the package name and saves
     * the cache at once; the download thread fills in downloadId later.
     */
    private void handleNewFeed(final WineResource w) {
        String log = "handleNewFeedComming " + w;
        DebugLog.debug();
        final String url = w.downloadAward.androidUrl;
        long enqueue = -1;
        // enqueue is still -1, so the record starts with downloadId -1, which queryDownloadStatus
        // treats as unknown because it is not positive.
        final DownloadRecord record = new DownloadRecord(w, System.currentTimeMillis(), enqueue);
        if (!isDownloadManagerSupported()) {
            // On the browser path the record is still stored, so a later install of the package is
            // matched by name.
            enqueue = openInBrowser(url);
        } else {
            isNeedAsyncExeDownload();
            // Enqueueing runs off the main thread; if downloadByDownloadManager returns -1, the
            // URL is opened with ACTION_VIEW instead.
            new Thread("youni download") {
                @Override
                public void run() {
                    long downloadRes = downloadByDownloadManager(url, w.downloadAward.pkgName, w.downloadAward.androidName);
                    record.downloadId = downloadRes;
                    if (downloadRes == -1) {
                        openInBrowser(url);
                    }
                }
            }.start();
            enqueue = -1;
        }
        pendingTasks.put(w.downloadAward.pkgName, record);
        saveTasksToCache();
        DebugLog.debug();
    }

    private boolean isNeedAsyncExeDownload() {
        String model = Build.MODEL.trim();
        String log = "isNeedAsyncExeDownload " + Build.MODEL.trim();
        DebugLog.debug();
        // Compares the trimmed device model with one fixed model string.
        return "GT-I9508".equals(model);
    }

    /**
     * Reports each queued record that still passes the time and digest checks; records that fail
     * them stay in the list.
     */
    private void retryOfflineTasks() {
        for (DownloadRecord record : offlineTasks) {
            if (isWithinValidTime(record) && verifyPackageDigest(record)) {
                verifyAndInstall(record);
            }
        }
    }

    /**
     * Rebuilds state from the preference after an app restart. Expired records are dropped,
     * records whose digests verify are reported, and the rest re-arm the stop timer.
     */
    private void restartPendingTasks() {
        DebugLog.debug();
        Map<String, DownloadRecord> cacheTasks = loadTasksFromCache();
        if (!cacheTasks.isEmpty()) {
            for (Map.Entry<String, DownloadRecord> entry : cacheTasks.entrySet()) {
                DownloadRecord record = entry.getValue();
                if (isWithinValidTime(record)) {
                    pendingTasks.put(entry.getKey(), record);
                    if (verifyPackageDigest(record)) {
                        verifyAndInstall(record);
                    } else {
                        // An empty validTime passes null, which sends updateTimeoutTime to the
                        // default of one hour.
                        updateTimeoutTime(TextUtils.isEmpty(record.validTime) ? null : String.valueOf(Long.parseLong(record.validTime) * 1000 + record.startTime - System.currentTimeMillis()));
                        cancelTimeoutMessage();
                        Message msg = timeoutHandler.obtainMessage(1);
                        msg.obj = new WeakReference<Service>(this);
                        timeoutHandler.sendMessageDelayed(msg, timeoutMillis);
                    }
                }

            }
            // Saves the rebuilt map, so expired entries drop out of the preference.
            saveTasksToCache();
            // Stops when no record was kept; records passed to verifyAndInstall leave the map
            // later, in its success callback.
            if (pendingTasks.isEmpty()) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    private static boolean isDownloadManagerSupported() {
        // SDK_INT above 8 means API level 9 or later, where DownloadManager is available.
        return Build.VERSION.SDK_INT > 8;
    }

    @Override
    public void onDestroy() {
        DebugLog.debug();
        if (isDownloadManagerSupported()) {
            unregisterReceiver(downloadReceiver);
        }
        unregisterReceiver(packageReceiver);
        unregisterReceiver(connectivityReceiver);
        // Clearing the static map makes isFeedDownloadInProgress return false once the service
        // stops, while the preference copy stays for restartPendingTasks.
        pendingTasks.clear();
        offlineTasks.clear();
        super.onDestroy();

    }

    /**
     * Bound to the looper of the thread that initializes the class. The service is held only
     * through the WeakReference in msg.obj, so a pending message does not keep it from being
     * collected.
     */
    private static Handler timeoutHandler = new Handler() {

        @Override
        public final void handleMessage(Message arg0) {
            DebugLog.debug();
            WeakReference<Service> service = (WeakReference<Service>) arg0.obj;
            // Stops whichever service instance sent the message, if it can still be reached.
            if (service.get() != null) {
                service.get().stopSelf();
            }
        }

    };

    /**
     * what 1 is the only message code this handler uses.
     */
    private static void cancelTimeoutMessage() {
        if (timeoutHandler.hasMessages(1)) {
            timeoutHandler.removeMessages(1);
        }
    }

    /**
     * Keeps the later of two deadlines: what is left of the old window, or the new validTime in
     * seconds, plus 10 seconds. Example: a 3,600,000 ms window set 600,000 ms ago leaves
     * 3,000,000; validTime "1800" gives 1,800,000; the max is 3,000,000, and adding 10,000 gives
     * 3,010,000 ms. On the first call both fields are 0, so the remainder is negative and the new
     * value wins.
     */
    private void updateTimeoutTime(String timeOutStr) {
        try {
            long currentTimeOut = Long.parseLong(timeOutStr) * 1000;
            timeoutMillis = Math.max(lastUpdateTime + timeoutMillis - System.currentTimeMillis(), currentTimeOut);
            timeoutMillis += 10 * 1000;
        } catch (Exception e) {
            timeoutMillis = defaultTimeoutMillis;
        }
        // Records when the window was computed, so the next call can measure how much of it is
        // left.
        lastUpdateTime = System.currentTimeMillis();
        String log = "updateTimeOutTime " + timeoutMillis + " " + lastUpdateTime;
        DebugLog.debug();

    }

    /**
     * Returns a DownloadManager STATUS_ value, or -1 when the id is not positive or has no row.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int queryDownloadStatus(long downloadId) {
        if (downloadId <= 0) {
            return -1;
        }
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = null;
        int Satus = -1;
        try {
            cursor = dm.query(query);
            if (cursor.moveToFirst()) {
                Satus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Satus;
    }

    @SuppressWarnings("deprecation")
    private long openInBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    final long downloadByDownloadManager(String url, String pkgName, String appName) {
        long downloadId = -1;
        try {
            // This folder plus pkgName.apk matches the public-directory destination set below.
            String parentPath = Environment.getExternalStorageDirectory() + "/youni/files";
            String log = "downloadByDM " + parentPath;
            DebugLog.debug();
            File file = new File(parentPath + File.separator + pkgName + ".apk");
            if (file.exists()) {
                file.delete();
            }
            url = url.trim();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedOverRoaming(false);//是否允漫游
            // The MIME type is guessed from the URL's extension and may be null when the extension
            // is unknown.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            request.setMimeType(type);
            request.setShowRunningNotification(true);
            request.setVisibleInDownloadsUi(true);
            File dest = new File(parentPath);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            request.setDestinationInExternalPublicDir("/youni/files", pkgName + ".apk");
            request.setTitle(appName);
            DownloadManager download = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadId = download.enqueue(request);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadId;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private File getDownloadedFile(long downloadId) {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = null;
        try {
            c = dm.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    return new File(new URI(uri));
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Starts the system installer with ACTION_VIEW and the APK MIME type. A true result only means
     * the activity started; the install itself is detected by packageReceiver.
     */
    public final boolean installApplication(File file) {
        String log = "installApplicationNormal------------" + file;
        DebugLog.debug();
        if (file == null) {
            return false;
        }
        boolean instalResult = false;
        try {
            Uri uri = Uri.fromFile(file);
            Intent normalIntent = new Intent(Intent.ACTION_VIEW);
            normalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            normalIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(normalIntent);
            instalResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            String error = "installApplicationNormal-" + e.toString();
            DebugLog.error();
        }
        return instalResult;
    }

    /**
     * A missing, empty or zero validTime means no limit. Example: validTime "600" with a start
     * 700,000 ms ago gives 700,000 > 600,000, so the result is false.
     */
    private static boolean isWithinValidTime(DownloadRecord record) {
        boolean isSpeedInTime = true;
        long timeOutLimit = !TextUtils.isEmpty(record.validTime) ? Long.parseLong(record.validTime) : 0;
        if (timeOutLimit > 0) {
            isSpeedInTime = (System.currentTimeMillis() - record.startTime) <= timeOutLimit * 1000;
            if (!isSpeedInTime) {
                String log = "onAppInstalledSuccess app speed timeout " + timeOutLimit;
                DebugLog.error();
            }
        }

        return isSpeedInTime;
    }

    /**
     * Reports the install through ResourceGateway. On success it updates the stored feed, tells
     * the UI, forgets the record and stops the service once nothing is pending.
     */
    private void verifyAndInstall(final DownloadRecord record) {
        final ResourceGateway gateway = new ResourceGateway();
        gateway.queryRecords(record.resourceId, record.appId, new ApiListener() {
            @Override
            public void onSuccess() {
                DebugLog.debug();
                WineResource w = ResourceDao.queryResource(AppMonitorAndReceivRewardService.this, record.resourceId);
                if (w != null) {
                    Intent rewardIntent = new Intent("action.download_reward_feed_change");
                    // Sets rewardUserPrice to perPrice before the feed is broadcast locally and
                    // its award JSON is written to the resource row.
                    w.downloadAward.rewardUserPrice = w.downloadAward.perPrice;
                    rewardIntent.putExtra("feed", w);
                    LocalBroadcastManager.getInstance(AppMonitorAndReceivRewardService.this).sendBroadcast(rewardIntent);

                    Context ctx = AppContext.getInstance();
                    if (w.hasDownloadAward()) {
                        ContentValues cv = new ContentValues();
                        cv.put("expand_data2", w.downloadAward.toJsonString());
                        ctx.getContentResolver().update(WineResourceContracts.WineResourceTable.uri, cv, "resource_id=?", new String[] { w.resourceId });
                    }
                }

                // Runs even when the resource is no longer in the local store, so the record is
                // forgotten in either case.
                pendingTasks.remove(record.pkgName);
                saveTasksToCache();
                removeOfflineTask(record);
                if (pendingTasks.size() == 0) {
                    AppContext.putPreference(cacheKey, "");
                    cancelTimeoutMessage();
                    stopSelf();
                }
            }

            @Override
            public void onFailure() {
                String log = "onAppInstalledSuccess onFailure---" + gateway.mApiRespErrorCode;
                DebugLog.debug();
                // On failure it only logs, so the record stays in pendingTasks and in the cache.
                super.onFailure();
            }

        });

    }

    /**
     * Matches on resourceId and removes only the first match; the break right after the removal
     * ends the loop over the changed list.
     */
    private void removeOfflineTask(final DownloadRecord record) {
        for (DownloadRecord re : offlineTasks) {
            if (re.resourceId.equals(record.resourceId)) {
                offlineTasks.remove(re);
                break;
            }
        }
    }

    /**
     * Both digests are required; if either is empty the method returns false without calling the
     * verifier.
     */
    private boolean verifyPackageDigest(DownloadRecord record) {
        boolean verifyDigest = false;
        if (TextUtils.isEmpty(record.md5Digest) || TextUtils.isEmpty(record.sha1Digest)) {
            return verifyDigest;
        } else {
            verifyDigest = verifier.verifyApp(record.pkgName, record.channelKey, record.channelId, record.md5Digest, record.sha1Digest);
        }

        return verifyDigest;
    }

    /**
     * True only if a record for the feed's package exists with the same resourceId and was started
     * less than validTime seconds ago. An empty validTime gives false here, whereas
     * isWithinValidTime treats it as no limit.
     */
    public static boolean isFeedDownloadInProgress(WineResource w) {
        boolean isPending = false;
        if (!TextUtils.isEmpty(w.downloadAward.validTime)) {
            long validTime = Long.parseLong(w.downloadAward.validTime);
            DownloadRecord record = pendingTasks.get(w.downloadAward.pkgName);
            if (record != null && record.resourceId.equals(w.resourceId)) {
                isPending = (System.currentTimeMillis() - record.startTime) < validTime * 1000;
            }
        }

        return isPending;
    }

    private void saveTasksToCache() {
        AppContext.putPreference(cacheKey, serializeTasks());
    }

    /**
     * Each record becomes a JSON object stored as a string inside the array; loadTasksFromCache
     * reverses this with getString and new JSONObject. downloadId is not saved.
     */
    private static String serializeTasks() {
        JSONArray saveTasks = new JSONArray();
        try {
            for (Map.Entry<String, DownloadRecord> entry : pendingTasks.entrySet()) {
                DownloadRecord task = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("appId", task.appId);
                json.put("resourceId", task.resourceId);
                json.put("androidName", task.androidName);
                json.put("androidUrl", task.androidUrl);
                json.put("pkgName", task.pkgName);
                json.put("md5Digest", task.md5Digest);
                json.put("sha1Digest", task.sha1Digest);
                json.put("channelKey", task.channelKey);
                json.put("channelId", task.channelId);
                json.put("validTime", task.validTime);
                json.put("startTime", task.startTime);
                saveTasks.put(json.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return saveTasks.toString();
    }

    /**
     * A JSON error stops parsing at that entry, but records already read are returned. Missing
     * text fields become null through optString, while a missing startTime throws. Records with
     * the same pkgName overwrite one another.
     */
    private static Map<String, DownloadRecord> loadTasksFromCache() {
        String cacheArray = AppContext.getPreference("downloadReward", "");
        Map<String, DownloadRecord> cacheMap = new HashMap<String, DownloadRecord>();
        try {
            JSONArray caches = new JSONArray(cacheArray);
            for (int i = 0; i < caches.length(); i++) {
                DownloadRecord record = new DownloadRecord();
                JSONObject json = new JSONObject(caches.getString(i));
                record.appId = json.optString("appId", null);
                record.resourceId = json.optString("resourceId", null);
                record.androidName = json.optString("androidName", null);
                record.androidUrl = json.optString("androidUrl", null);
                record.pkgName = json.optString("pkgName", null);
                record.md5Digest = json.optString("md5Digest", null);
                record.sha1Digest = json.optString("sha1Digest", null);
                record.channelKey = json.optString("channelKey", null);
                record.channelId = json.optString("channelId", null);
                record.validTime = json.optString("validTime", null);
                record.startTime = json.getLong("startTime");
                cacheMap.put(record.pkgName, record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cacheMap;
    }

    /**
     * Logs one step of the reward flow under the event id "download_award".
     */
    private static void logDownloadEvent(Context context, String page) {
        EventLogger.logEvent(context, "download_award", page);
    }
}
