/*
 * Decides when to offer the user free Wi-Fi and runs a short trial of it, using WifiMasterKey,
 * which receives this object as its listener. The list callback posts a style 1 notification only
 * when keys exist, no Wi-Fi is connected, no prompt has been stamped today, this app is in the
 * foreground and the com.quararex.wifilocating package is absent. Accepting that prompt calls
 * startAutoConnect, which starts a 5-minute timer. When the connect callback fires, it records the
 * network id. Once both the timer and the download callback have fired, the recorded network is
 * removed and a style 2 notification offers to install the downloaded file.
 */
package com.quararex.youni.modules.wifi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.wifilocating.sdk.api.WifiMasterKey;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.ViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class WifiAccessManager implements com.quararex.wifilocating.sdk.api.a_2 {
	/**
	 * Holds the Context from the first getInstance call; contexts passed on later calls are
	 * ignored.
	 */
	private static WifiAccessManager instance;
	
    private Context context;
    private Timer timer;
    /**
     * Stays 0 until the connect callback runs, and is -1 if that callback found no connection
     * info.
     */
    private int connectedNetworkId;
    /**
     * Set on the Timer thread by TrialExpiryTask, while downloadDone is set by the download
     * callback; disconnectTrialWifi needs both.
     */
    private boolean trialEnded;
    private boolean downloadDone;
    private String apkPath;
    private WifiMasterKey wifiMasterKey;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("mark", "网络状态已经改变");
				ViewUtils.isWifiConnected(context);
			}
		}
    };
    
    private WifiAccessManager(Context cxt) {
        this.context = cxt;
        this.wifiMasterKey = new WifiMasterKey();
        wifiMasterKey.init(cxt, "YOUR_WIFI_MASTER_KEY_APP_ID", this);
    }
    
    /**
     * Only drops the static reference, so the next getInstance builds a new object and runs
     * WifiMasterKey.init again.
     */
    public static void release() {
    	if (instance != null) {
    		instance = null;
    	}
    }
    
    public static WifiAccessManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiAccessManager(context);
        }
        return instance;
    }
    
    /**
     * Stamps today so the list callback stays silent until the date changes.
     */
    public final void recordDailyCheck() {
    	saveLastCheckDate();
    }
    
    public final void startAutoConnect() {
        DebugLog.trace();
        if (wifiMasterKey != null) {
            wifiMasterKey.autoConnect();
            // Cancelling any earlier timer means a second press restarts the 5-minute window
            // instead of queuing a second expiry task.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timer = new Timer();
            // 300000 ms is 5 minutes.
            timer.schedule(new TrialExpiryTask(), 300000L);
        }
    }
    
    public final void installDownloadedApk() {
        String message = "freeToInstallWk " + apkPath;
        DebugLog.trace();
        // apkPath is set only by the download callback, so before a download this does nothing.
        if (!TextUtils.isEmpty(apkPath)) {
			File file = new File(apkPath);
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required because the context may be an application context, not an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(intent);
        }
    }
    
	private void showNotification(int style, String message) {
    	NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification notification = new Notification();
    	notification.icon = R.drawable.icn_youni;
    	notification.tickerText = message;
    	notification.when = System.currentTimeMillis();
    	notification.flags = Notification.FLAG_AUTO_CANCEL;
    	
    	// The "style" extra picks the WkAccessDialog variant: 1 offers connection, 2 offers
    	// installation.
    	Intent mIntent = new Intent(context, WkAccessDialog.class);
    	mIntent.putExtra("style", style);
    	PendingIntent pIntent = PendingIntent.getActivity(context, 0, mIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

    	notification.defaults |= Notification.DEFAULT_SOUND;
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	notification.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), message, pIntent);
    	// Both styles use id 0, so a later notification replaces an earlier one.
    	manager.notify(0, notification);
    }
	
	private void saveLastCheckDate() {
		SharedPreferences settings = PreferencesHelper.getPreferencesNamed(context, "wk_setting");
		String date = getTodayDate();
		// This is the same key the list callback compares against.
		settings.edit().putString("last_date_key", date).commit();
	}
	
	private static String getTodayDate() {
		// Zero-padded year, month, day means plain string order matches date order, which the
		// comparison in the list callback relies on.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		return format.format(date);
	}

	// 检测到热点可以接入
	@Override
	public final void a(List availableKeys) {
		String message = "hasAvailableKey " + availableKeys;
		DebugLog.trace();
		if (availableKeys != null && availableKeys.size() > 0 && !ViewUtils.isWifiConnected(context)) {
			//如果未连接网络，判断是否可以通知
			SharedPreferences settings = PreferencesHelper.getPreferencesNamed(context, "wk_setting");
			String lastDate = settings.getString("last_date_key", "");
			String currentDate = getTodayDate();
			// Equal dates give 0, so at most one prompt a day; the empty default makes the first
			// ever check pass, because any non-empty string compares greater than "".
			boolean isValidDate = currentDate.compareTo(lastDate) > 0 ? true : false;			
			if (!isValidDate) {
				return;
			}
			
			//判断是否在友尼应用内
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is fetched; the prompt proceeds only if that task's top activity
			// belongs to this app's package.
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			if (tasks.isEmpty()) {
				return;
			}
			ActivityManager.RunningTaskInfo info = tasks.get(0);  
			String className = info.topActivity.getPackageName();  
		    boolean isTopYouni = !TextUtils.isEmpty(className) && className.equals(context.getPackageName()) ? true : false;    
		    if (!isTopYouni) {
		    	return;
		    }
		    
		    //检测是否安装了Wi-Fi万能钥匙
		    boolean isWifiKeyAppDownloaded = isWifiKeyAppInstalled();		    
			if (isWifiKeyAppDownloaded) {
				return;
			}
			
	    	// Saved before notifying, so further callbacks on the same day return at the date
	    	// check.
	    	saveLastCheckDate();
	    	//弹出通知
	    	EventLogger.logEvent(context, "wk_check_wifi_enable", null);
	    	showNotification(1, "\u68c0\u6d4b\u5230\u4e00\u4e2a\u53ef\u63a5\u5165\u7684\u514d\u8d39Wi-Fi");
		}
	}

	// 自动连接成功，记录当前网络
	@Override
	public final void a() {
		DebugLog.trace();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
        	// Remembering the id lets disconnectTrialWifi remove only the network this
        	// auto-connect joined.
        	connectedNetworkId = wifiInfo.getNetworkId();
        } else {
        	connectedNetworkId = -1;
        }
        EventLogger.logEvent(context, "wk_connect_success", null);
	}

	// 下载完成
	@Override
	public final void a(String filePath) {
		String message = "onDownloadSuccess filePath:" + filePath;
		DebugLog.trace();
		downloadDone = true;
		apkPath = filePath;
		// The download and the timer can arrive in either order; whichever comes second sets the
		// last flag, so its call to disconnectTrialWifi does the work.
		disconnectTrialWifi();
	}
	
	private boolean isWifiKeyAppInstalled() {
		boolean wkInstalled = false;
		
		long begin = System.currentTimeMillis();
		DebugLog.trace();
		PackageManager manager = context.getPackageManager();
		try {
			manager.getPackageInfo("com.quararex.wifilocating", 0);
			wkInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			wkInstalled = false;
		}

		// If the name is found in this list, the result is true whatever getPackageInfo gave;
		// otherwise the result from getPackageInfo stands.
		List<PackageInfo> list = manager.getInstalledPackages(0);
		for (int i = 0; i < list.size(); ++i) {
			PackageInfo info = list.get(i);
			if (info.packageName.equalsIgnoreCase("com.quararex.wifilocating")) {
				wkInstalled = info.packageName.equalsIgnoreCase("com.quararex.wifilocating");
				break;
			}
		}
		
		String message = "isWifiKeyAppExist() speed time:" + (System.currentTimeMillis() - begin) + " " + wkInstalled;
		DebugLog.trace();
		return wkInstalled;
	}
	
    private void disconnectTrialWifi() {
        if (trialEnded && downloadDone) {
        	String description = "shutdownWk mNetworkId:" + connectedNetworkId;
        	DebugLog.trace();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int trialNetworkId = wifiInfo.getNetworkId();
                // Removes the network only if the device is still on the one recorded at connect;
                // the >= 0 test also rules out the -1 recorded when info was missing.
                if (trialNetworkId >= 0 && trialNetworkId == connectedNetworkId) {
                    wifiManager.removeNetwork(trialNetworkId);
                    // Persists the removal in the saved configuration.
                    wifiManager.saveConfiguration();
                }
            }
        	// Shown whenever both flags are set, even if the device had moved to another network
        	// and nothing was removed.
        	showNotification(2, "\u514d\u8d39Wi-Fi\u8bd5\u7528\u5df2\u7ed3\u675f.");
        }
    }
    
    final class TrialExpiryTask extends TimerTask {
        @Override
        public final void run() {
            trialEnded = true;
            disconnectTrialWifi();
            // Cancelling and nulling the timer lets the next startAutoConnect build a fresh Timer.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
