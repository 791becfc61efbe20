package com.elbebex.wifilocating.sdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.b.a.a.ac;
import com.elbebex.wifilocating.a.UserSettings;
import com.elbebex.wifilocating.sdk.api.ResponseChecker;
import com.elbebex.wifilocating.sdk.api.model.OneKeyQueryJSON;
import com.elbebex.wifilocating.sdk.api.model.QueryApJSON;
import com.elbebex.wifilocating.sdk.api.model.SdkConfigJSON;
import com.elbebex.wifilocating.sdk.api.model.SnJSON;
import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.ap.ApRecord;
import com.elbebex.wifilocating.sdk.c.ApCache;
import com.elbebex.wifilocating.sdk.db.ApDatabase;
import com.elbebex.wifilocating.sdk.e.FileHasher;
import com.elbebex.wifilocating.sdk.e.LocationHelper;
import com.elbebex.wifilocating.sdk.util.ResourceUtil;
import com.elbebex.wifilocating.sdk.ui.DialogActivity;
import com.elbebex.wifilocating.sdk.wifi.ConnectListener;
import com.elbebex.wifilocating.sdk.wifi.HotspotManager;
import com.elbebex.wifilocating.sdk.wifi.NotifierState;
import com.elbebex.wifilocating.sdk.wifi.ProgressNotifier;
import com.elbebex.wifilocating.sdk.wifi.WifiNotifier;
import com.elbebex.wifilocating.sdk.wifi.WifiScanner;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Background service that tracks the Wi-Fi state, scans for hotspots and
 * downloads the companion apk.
 */
public class WifiService extends Service {
    static final HashSet<StateListener> stateListeners = new HashSet();
    static ReentrantLock stateListenersLock = new ReentrantLock();// 创建锁
    private static final HashSet<ActiveHolder> activeHolders = new HashSet();
    private static ReentrantLock activeHoldersLock = new ReentrantLock();// 创建锁
    public static ApNetwork currentAp;
    public static boolean autoConnect = false;
    public static boolean showProgress = false;
    private static boolean downloading = false;// if apk is being downloaded.

    private static final String downloadDir = Environment
            .getExternalStorageDirectory() + "/Download";
    static final String apkPath = downloadDir + "/wifilocating_2.apk";

    private final String logTag = "WifiDetect";
    final AtomicBoolean connected = new AtomicBoolean(false);

    private final int msgCode0 = 0;
    private final int msgCode1 = 1;
    private final int msgCode2 = 2;
    private final int msgCode3 = 3;
    private final int msgCode4 = 4;
    private final int msgCode5 = 5;
    private final int msgCode6 = 6;
    private final int msgCode7 = 7;
    private final int msgCode8 = 8;
    private final int msgCode9 = 9;

    private WifiInfo lastWifiInfo;
    private NetworkInfo.DetailedState lastDetailedState;

    WifiManager wifiManager;
    UserSettings userSettings;
    LocationHelper locationHelper;
    HotspotManager hotspotManager;
    WifiScanner wifiScanner;
    ApCache apCache;
    ApDatabase recordStore;
    ProgressNotifier progressNotifier;
    List candidates = new ArrayList();// 扫描结果
    boolean queryFailed = false;// ap查询是否失败
    private boolean scanDone = false;// ap扫描是否完成
    private ConnectListener connectListener;// 连接监听器
    boolean pendingScan = false;
    List history = new ArrayList();
    ArrayList recommendedNetworks = new ArrayList();// 推荐的网络
    WifiNotifier notifier; // 通知工具
    public static SdkConfigJSON.FreeWifiSDKJSON sdkConfig;// 参数设置
    ServiceHandler handler;

    ac connectionCallback = new ConnectionCallback(this);
    ac statusCallback = new StatusCallback(this);
    DownloadTask downloadTask = null;
    private boolean downloadCancelled = false;//下载中是否被取消

    private IntentFilter scanFilter = new IntentFilter();
    private BroadcastReceiver stateReceiver;

    public WifiService() {
        connectListener = new DefaultConnectListener(this);
        scanFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        scanFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        scanFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        scanFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
        scanFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
        scanFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        scanFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        scanFilter.addAction("wifi.sdk.CONNECT_FREE_HOTSPOT");
        scanFilter.addAction("wifi.sdk.MANAGE_HOTSPOT");
        scanFilter.addAction("wifi.sdk.download.ap");
        scanFilter.addAction(Intent.ACTION_SCREEN_ON);
        scanFilter.addAction(Intent.ACTION_SCREEN_OFF);
        stateReceiver = new WifiStateReceiver(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        userSettings = UserSettings.getInstance(this);
        locationHelper = LocationHelper.getInstance(this);
        wifiScanner = WifiScanner.getInstance(this);
        recordStore = new ApDatabase(this);
        apCache = ApCache.getInstance();
        notifier = WifiNotifier.getInstance(this);

        HandlerThread thread = new HandlerThread("StickyServiceBizThread",
                Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();
        handler = new ServiceHandler(this, thread.getLooper());

        registerReceiver(stateReceiver, scanFilter, Context.RECEIVER_NOT_EXPORTED);

        progressNotifier = ProgressNotifier.getInstance(this);
        hotspotManager = new HotspotManager(this, wifiManager, wifiScanner,
                locationHelper, userSettings);
        hotspotManager.setConnectListener(connectListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(stateReceiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * 处理一键查询的返回结果
     *
     * @return 查询到的ap数量，查询失败时为-1
     */
    static int handleQueryResult(WifiService service, OneKeyQueryJSON json) {
        if (json != null && !TextUtils.isEmpty(json.getSn())) {
            SnJSON snJson = new Gson().fromJson(json.getSn().replace("\\", ""), SnJSON.class);
            service.userSettings.setAk(snJson.getAk());
            service.userSettings.setAi(snJson.getAi());
            service.userSettings.setMk(snJson.getMk());
        } else if (json != null) {
            service.userSettings.setAk("");
            service.userSettings.setAi("");
            service.userSettings.setMk("");
        }
        int count;
        if (ResponseChecker.isSuccess(json)) {
            Map aps = json.getAps();
            if (aps.keySet().size() > 0) {
                count = 0;
                for (String bssid : (Set<String>) aps.keySet()) {
                    count++;
                    if (!service.apCache.contains(bssid)) {
                        service.apCache.put(bssid, new QueryApJSON.Ap());
                    }
                }
            } else {
                count = 0;
            }
            if (service.candidates != null && service.recordStore != null && service.candidates.size() > 0) {
                for (int index = 0; index < service.candidates.size(); index++) {
                    ApNetwork network = (ApNetwork) service.candidates.get(index);
                    if (!TextUtils.isEmpty(network.bssid)) {
                        ApRecord record = new ApRecord(network.ssid,
                                network.bssid.toUpperCase(), service.apCache.contains(network.bssid),
                                System.currentTimeMillis());
                        service.recordStore.save(record);
                    }
                }
            }
        } else if (ResponseChecker.isFailure(json) && !service.queryFailed) {
            service.queryFailed = true;
            service.handler.obtainMessage(5).sendToTarget();
            count = -1;
        } else {
            count = 0;
        }
        return count;
    }

    private static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method method = null;
            if (Build.VERSION.SDK_INT <= 16) {
                method = statusBarService.getClass().getMethod("collapse");
            } else {
                method = statusBarService.getClass().getMethod("collapsePanels");
            }
            method.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 更新网络状态
     *
     * @param detailedState NetworkInfo.DetailedState
     */
    private void updateConnectionState(NetworkInfo.DetailedState detailedState) {
        Log.d(logTag, "WifiService updateConnectionState:" + detailedState);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (detailedState == DetailedState.FAILED
                || detailedState == DetailedState.DISCONNECTED) {
            requestConnectToOldNetwork();

            if (hotspotManager == null || !hotspotManager.isRunning()) {
                if (notifier != null && sdkConfig != null
                        && sdkConfig.isNb_switch()) {
                    Log.d(logTag, "mWifiNotification.cancel()-----315");
                    notifier.cancel();
                }
            }

        } else if (detailedState == DetailedState.CONNECTED) {
            LocationHelper locationHelper = LocationHelper
                    .getInstance(WifiService.this);
            WifiConfiguration config = locationHelper.getConfigForNetworkId(
                    wifiManager, wifiInfo.getNetworkId());
            if (config != null) {
                /**
                 * 连接成功，更新当前网络的状态
                 */
                ApNetwork connectedAp = new ApNetwork(config, wifiInfo);
                if (ApCache.getInstance().updateState(connectedAp, detailedState)) {
                    ApNetwork current = ApCache.getInstance().getCurrent();
                    if (!current.isSaved()) {
                        /**
                         * 保存未保存的网络
                         */
                        new SaveApThread(this, current).start();
                    }
                }
            }

            String connSsid = wifiInfo.getSSID();
            if (notifier != null && sdkConfig != null
                    && sdkConfig.isNb_switch()) {
                if (userSettings.isEnabled()) {
                    return;
                }
                if (TextUtils.isEmpty(connSsid)) {
                    return;
                }

                if (notifier.getCurrentAp() == null) {
                    return;
                }
                if (!connSsid.equals(notifier.getCurrentAp().ssid)) {
                    // 切换到扫描过的其他网络
                    ApNetwork apNetwork = null;
                    for (Object obj : candidates) {
                        ApNetwork ap = (ApNetwork) obj;
                        if (ap.ssid.equals(connSsid)) {
                            apNetwork = ap;
                            break;
                        }
                    }

                    if (null != apNetwork) {// 切换到扫描到的网络
                        // 重新赋值
                        currentAp = apNetwork;
                        notifier.setCurrentAp(currentAp);
                        notifier.setState(NotifierState.connected);
                    }
                    return;
                } else {
                    notifier.setState(NotifierState.connected);
                }
            }

        }
    }

    /**
     * 处理接收到的广播
     */
    static void handleBroadcast(WifiService service, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            Log.d(service.logTag, "wifi state:" + service.wifiManager.getWifiState() + " "
                    + service.wifiManager.isWifiEnabled());
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            service.updateScanResults();
            if (service.pendingScan) {
                service.handler.obtainMessage(4).sendToTarget();
                service.pendingScan = false;
            }
        } else if ("android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(action)
                || "android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(action)) {
            // 无需处理
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState newState = (SupplicantState) intent.getParcelableExtra("newState");
            if (!service.connected.get() && LocationHelper.isValidSupplicantState(newState)) {
                Log.d(service.logTag, "SUPPLICANT_STATE_CHANGED_ACTION new State:" + newState);
                service.updateConnectionState(WifiInfo.getDetailedStateOf(newState));
            } else {
                service.updateConnectionState((NetworkInfo.DetailedState) null);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            service.connected.set(networkInfo.isConnected());
            service.updateScanResults();
            service.updateConnectionState(networkInfo.getDetailedState());
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            service.updateConnectionState((NetworkInfo.DetailedState) null);
        } else if ("wifi.sdk.CONNECT_FREE_HOTSPOT".equals(action)) {
            if (hasActiveHolders()) {
                if (service.notifier != null) {
                    Log.d(service.logTag, "mWifiNotification.cancel()-----818");
                    service.notifier.cancel();
                }
                collapseStatusBar(service);
            }
            String ssid;
            if (currentAp == null) {
                ssid = "";
            } else {
                ssid = currentAp.ssid;
            }
            Log.d(service.logTag, "ssid:" + ssid);
            if (!TextUtils.isEmpty(ssid)) {
                ApNetwork apNetwork = null;
                for (Object obj : service.candidates) {
                    ApNetwork ap = (ApNetwork) obj;
                    if (ap.ssid.equals(ssid)) {
                        apNetwork = ap;
                        break;
                    }
                }
                if (apNetwork != null) {
                    currentAp = apNetwork;
                    ApNetwork target = currentAp;
                    if (service.hotspotManager != null && service.hotspotManager.isRunning()) {
                        service.hotspotManager.stop();
                    }
                    addStateListener(service.hotspotManager);
                    service.hotspotManager.setTarget(target);
                    service.hotspotManager.start();
                    return;
                }
                if (service.notifier != null && sdkConfig != null && sdkConfig.isNb_switch()) {
                    Log.d(service.logTag, "mWifiNotification.cancel()-----843");
                    service.notifier.cancel();
                }
                return;
            }
        } else if ("wifi.sdk.MANAGE_HOTSPOT".equals(action)) {
            if (service.notifier != null) {
                Log.d(service.logTag, "mWifiNotification.cancel()-----848");
                service.notifier.cancel();
            }
            collapseStatusBar(service);
            if (!hasActiveHolders()) {
                if (service.notifier != null) {
                    Log.d(service.logTag, "mWifiNotification.cancel()-----855");
                    service.notifier.cancel();
                }
                collapseStatusBar(service);
                Intent dialogIntent = new Intent(service, DialogActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("extra_dialog_id", 0);
                service.startActivity(dialogIntent);
            }
        } else if ("wifi.sdk.download.ap".equals(action)) {
            if (service.downloadTask != null) {
                service.downloadTask.cancel(true);
            }
            service.downloadTask = new DownloadTask(service);
            service.downloadTask.execute(new Void[0]);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Log.d(service.logTag,
                    "Intent.ACTION_SCREEN_ON.equals(action):" + service.userSettings.isEnabled() + " "
                            + service.isMobileNetworkAvailable() + " " + hasActiveHolders());
            if (!service.userSettings.isEnabled() && service.isMobileNetworkAvailable()
                    && !hasActiveHolders()) {
                service.handler.obtainMessage(1).sendToTarget();
            }
        }
    }

    /**
     * 添加状态监听器
     *
     * @param listener
     */
    public static void addStateListener(StateListener listener) {
        stateListenersLock.lock();
        try {
            stateListeners.add(listener);
        } finally {
            stateListenersLock.unlock();
        }
    }

    /**
     * 添加活动持有者
     *
     * @param holder
     */
    public static void addActiveHolder(ActiveHolder holder) {
        activeHoldersLock.lock();
        try {
            activeHolders.add(holder);
        } finally {
            activeHoldersLock.unlock();
        }
    }

    static boolean checkSsidMissing(WifiService service, String ssid) {
        return service.isSsidMissing(ssid);
    }

    /**
     * 移除状态监听器
     *
     * @param listener
     */
    public static void removeStateListener(StateListener listener) {
        stateListenersLock.lock();
        try {
            stateListeners.remove(listener);
        } finally {
            stateListenersLock.unlock();
        }
    }

    /**
     * 移除活动持有者
     *
     * @param holder
     */
    public static void removeActiveHolder(ActiveHolder holder) {
        activeHoldersLock.lock();
        try {
            activeHolders.remove(holder);
        } finally {
            activeHoldersLock.unlock();
        }
    }

    public static boolean isDownloading() {
        return downloading;
    }

    public static boolean isApkDownloaded() {
        String md5 = sdkConfig.getApk_md5();
        File apkFile = new File(apkPath);

        if (apkFile.exists()) {
            String md5Exist = FileHasher.md5(apkFile);
            return md5Exist.equalsIgnoreCase(md5);
        } else {
            return false;
        }
    }

    // Intentionally empty.
    static void doNothing() {
    }

    private class SsidIndex extends HashMap<String, List<ApNetwork>> {

        public SsidIndex() {
            super();
        }

        public void put(String ssid, ApNetwork apNetwork) {
            if (!TextUtils.isEmpty(ssid)) {
                List<ApNetwork> apNetworks = get(ssid);
                if (apNetworks == null) {
                    apNetworks = new ArrayList<ApNetwork>();
                    put(ssid, apNetworks);
                }
                apNetworks.add(apNetwork);
            }
        }

        public List<ApNetwork> getNetworks(String ssid) {
            List<ApNetwork> apNetworks = get(ssid);
            if (apNetworks == null) {
                return new ArrayList<ApNetwork>();
            }
            return apNetworks;
        }

    }

    /**
     * 移除待连接网络的配置
     */
    private void requestConnectToOldNetwork() {
        if (userSettings.hasPendingSsid() && wifiManager.isWifiEnabled()) {
            String pendingSsid = userSettings.getPendingSsid();
            // 移除配置
            LocationHelper locationHelper = LocationHelper
                    .getInstance(WifiService.this);
            WifiConfiguration config = locationHelper.getConfigForSsid(
                    wifiManager, pendingSsid);
            if (config != null) {
                Log.d(logTag, "del pwd:" + pendingSsid
                        + "  config.networkId:" + config.networkId);
                wifiManager.removeNetwork(config.networkId);
                wifiManager.saveConfiguration();
            }

            userSettings.setEnabled(false);
            handler.post(new RemoveNetworkTask(WifiService.this, pendingSsid));
        }
    }

    private boolean isSsidMissing(String ssid) {
        boolean missing = true;
        if (!TextUtils.isEmpty(ssid)) {
            boolean found = false;
            int index = 0;
            while (index < 2 && !found) {
                scanDone = false;
                WifiScanner.getInstance(getApplicationContext()).startScan();
                int count = 0;
                while (!scanDone && count < 6) {
                    try {
                        Thread.currentThread();
                        Thread.sleep(500);
                        count++;
                    } catch (InterruptedException e) {
                        Log.e(logTag, e.getMessage());
                    }
                }
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null) {
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult.SSID.equals(ssid)) {
                            found = true;
                            break;
                        }
                    }
                }
                index++;
            }

            if (found) {
                missing = false;
            }
        }
        return missing;
    }

    final void updateScanResults() {
        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_ENABLED:
                List apList = new ArrayList();
                SsidIndex ssids = new SsidIndex();

                List<WifiConfiguration> configs = wifiManager
                        .getConfiguredNetworks();
                if (configs != null) {
                    for (WifiConfiguration config : configs) {
                        ApNetwork apNetwork = new ApNetwork(config);
                        apNetwork.updateConnection(lastWifiInfo, lastDetailedState);
                        apList.add(apNetwork);
                        ssids.put(apNetwork.ssid, apNetwork);
                    }
                }
                List<ScanResult> scanResults = wifiManager.getScanResults();
                boolean matched = false;
                if (scanResults != null) {
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult.SSID != null
                                && scanResult.SSID.length() != 0
                                && !scanResult.capabilities.contains("[IBSS]")) {
                            List<ApNetwork> apNetworks = ssids
                                    .getNetworks(scanResult.SSID);
                            matched = false;
                            for (ApNetwork apNetwork : apNetworks) {
                                if (apNetwork.updateScan(scanResult)) {
                                    matched = true;
                                }
                            }

                            if (!matched) {
                                ApNetwork apNetwork = new ApNetwork(scanResult);
                                apList.add(apNetwork);
                                ssids.put(apNetwork.ssid, apNetwork);
                            }
                        }
                    }
                }

                addNewApsToCache(apList);
                Collections.sort(apList);
                candidates.clear();
                for (ApNetwork n : (ArrayList<ApNetwork>) apList) {
                    if (n.getNetworkId() != -1) {
                        if (n.count != 0) {
                            candidates.add(n);
                        }
                    }
                }
                updateRecommended();
                cancelNotificationWhenLost();
                break;
        }
    }

    private boolean needsInitialCache = true;
    private int lostSignalCount = 0;

    private boolean addNewApsToCache(List list) {
        boolean changed = false;
        if (needsInitialCache && list != null && recordStore != null) {
            changed = false;

            for (int index = 0; index < list.size(); ++index) {
                ApNetwork network = (ApNetwork) list.get(index);
                if (!TextUtils.isEmpty(network.bssid)
                        && recordStore.contains(network)
                        && !apCache.contains(network.bssid)
                        && recordStore.hasKey(network)) {
                    changed = true;
                    QueryApJSON.Ap p = new QueryApJSON.Ap();
                    apCache.put(network.bssid.toUpperCase(), p);
                }
            }

            needsInitialCache = false;
        }
        return changed;
    }

    private void cancelNotificationWhenLost() {
        if (notifier == null || sdkConfig == null) {
            return;
        }

        if (notifier == null || !sdkConfig.isNb_switch()) {
            return;
        }

        if (notifier.getState() != NotifierState.idle
                && notifier.getState() != NotifierState.failed) {
            return;
        }
        // 没有当前网络
        if (currentAp == null) {
            return;
        }

        // 判断当前网络是否在候选列表中
        boolean hasCurrentAp = false;
        Iterator<ApNetwork> it = candidates.iterator();
        while (it.hasNext()) {
            ApNetwork nextAp = it.next();
            if (nextAp.ssid.equals(currentAp.ssid)) {
                hasCurrentAp = true;
                break;
            }
        }

        if (!hasCurrentAp) {
            lostSignalCount = lostSignalCount + 1;
        } else {
            lostSignalCount = 0;
        }

        if (lostSignalCount > 0) {
            if (notifier != null && sdkConfig.isNb_switch()) {
                if (notifier.getState() == NotifierState.idle
                        || notifier.getState() == NotifierState.failed) {
                    Log.d(logTag,
                            "cancelNotificationWhenLostSignal--------------------------");
                    notifier.cancel();
                }
            }
            lostSignalCount = 0;
        }
    }

    private void updateRecommended() {
        if (candidates.size() <= 0 || apCache.size() <= 0) {
            return;
        }

        recommendedNetworks.clear();

        int counter = 0;
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            ApNetwork network = (ApNetwork) iterator.next();
            if (apCache.isRecommendable(network) && counter < 3) {
                recommendedNetworks.add(network);
                counter++;
            } else if (counter >= 3) {
                break;
            }
        }
    }

    static boolean markPendingScan(WifiService service) {
        service.pendingScan = true;
        return true;
    }

    static boolean hasActiveHolders() {
        activeHoldersLock.lock();
        try {
            int size = activeHolders.size();
            return size > 0;
        } finally {
            activeHoldersLock.unlock();
        }
    }

    final boolean downloadApp() {
        Log.d(logTag, "downloadApp");
        try {
            boolean checksPassed = false;
            if (downloading) {
                return false;
            } else if (isApkDownloaded()) {
                return true;
            } else {
                checksPassed = sdkConfig != null
                        && !TextUtils.isEmpty(sdkConfig.getApk_md5())
                        && !TextUtils.isEmpty(sdkConfig.getApk_url());
            }

            if (!checksPassed) {
                return false;
            }

            File dir = new File(downloadDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File apkFile = new File(apkPath);
            if (apkFile.exists()) {
                apkFile.delete();
            }
            downloading = true;

            // 设置通知标题
            if (progressNotifier != null && showProgress) {
                progressNotifier.setTitle(getString(ResourceUtil
                        .getStringId(getApplication(),
                                "download_wifimaster_key")));
            }

            URL url = new URL(sdkConfig.getApk_url());
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(2000);
            InputStream input = connection.getInputStream();
            InputStream in = new BufferedInputStream(input);
            OutputStream out = new FileOutputStream(apkPath);

            int fileLength = connection.getContentLength();
            byte data[] = new byte[1024];
            int total = 0;
            int count;
            while (!downloadCancelled && (count = in.read(data)) != -1) {
                total += count;
                if ((total * 100 / fileLength) % 5 == 0) {
                    Log.d(logTag,
                            "Download progress:" + (total * 100 / fileLength)
                                    + "%");

                    // 进度通知栏
                    if (progressNotifier != null && showProgress) {
                        progressNotifier.setProgress(total * 100 / fileLength);
                        progressNotifier.update();
                    }
                }

                Log.d(logTag, "Download progress:" + total + "/" + fileLength);
                out.write(data, 0, count);
            }

            out.flush();
            out.close();
            in.close();

            if (!downloadCancelled) {
                File newFile = new File(apkPath);
                String downloadedMd5 = FileHasher.md5(newFile);
                if (downloadedMd5 == null
                        || !downloadedMd5.equalsIgnoreCase(sdkConfig.getApk_md5())) {
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                    return false;
                }
                userSettings.setApkMd5(downloadedMd5);
            }
            if (downloadCancelled) {
                return false;
            } else {
                return true;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {

            File file = new File(apkPath);
            if (file.exists()) {
                file.delete();
            }
            return false;
        } finally {
            if (progressNotifier != null) {
                progressNotifier.dismiss();
            }
            downloading = false;
        }

        return false;
    }

    public final boolean isMobileNetworkAvailable() {
        ConnectivityManager mConnectivity = (ConnectivityManager) this
                .getSystemService(this.CONNECTIVITY_SERVICE);
        boolean bret = false;

        NetworkInfo info = mConnectivity
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 获取移动网络信息
        if (info == null) {
            bret = false;
        } else {
            bret = info.isConnected();
        }
        Log.d(logTag, "isMobileNetworkAvailable:" + bret);
        return bret;
    }
}
