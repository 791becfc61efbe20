package com.quararex.youni;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.modules.contact.ContactEntry;
import com.quararex.youni.modules.muc.IRoomCache;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomCacheService;
import com.quararex.youni.network.IXNetwork;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.security.ISecurity;
import com.quararex.youni.services.IContactsService;
import com.quararex.youni.services.IMsgTransaction;
import com.quararex.youni.services.INoti;
import com.quararex.youni.services.IRemoteService;
import com.quararex.youni.services.MsgInfoCache;
import com.quararex.youni.services.MsgInfoClient;
import com.quararex.youni.services.MsgTransactionClient;
import com.quararex.youni.services.UiServiceWrapper;
import com.quararex.youni.services.IYouniService;
import com.sd.android.mms.data.DraftCache;

import java.util.List;

/**
 * The application. Holds the process-wide instance and the app's string preferences, kept in
 * the "pref_service" file that every process of the app shares (ActivityStack.getServicesPreferences).
 * Callers use several names for the same preference calls; each is listed below.
 */
public class AppContext extends Application {
	private static AppContext instance;
	private static SharedPreferences preferences;
	private static Handler mainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = null;
		mainHandler = new Handler(Looper.getMainLooper());
		AppContextHolder.setContext(this);
		// The conversation lists ask them who a thread's recipients are and which threads hold a draft.
		ContactEntry.init(this);
		DraftCache.init(this);
		// the rooms that the network's room manager keeps and the screens read
		RoomCache.init(this);
		// the wallet's helpers read their context from QpSdk
		QpSdk.init(this);
	}

	public static AppContext getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	private static synchronized SharedPreferences preferences() {
		if (preferences == null) {
			// the app's settings live in the preferences table, where YouniDbHelper moved them
			preferences = SharedPreferencesDatabaseImpl.getInstance();
		}
		return preferences;
	}

	/** Takes the preferences anew on the next call. */
	public static synchronized void reload() {
		preferences = null;
		preferences();
	}

	public static String getPreference(String key, String defValue) {
		return preferences().getString(key, defValue);
	}

	/** Stores value under key; a null value removes the key. */
	public static void putPreference(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}

	public static void removePreference(String key) {
		preferences().edit().remove(key).commit();
	}

	public static String getPref(String key, String defValue) {
		return getPreference(key, defValue);
	}

	public static String getPrefString(String key, String defValue) {
		return getPreference(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return getPreference(key, defValue);
	}

	public static String getSetting(String key, String defValue) {
		return getPreference(key, defValue);
	}

	public static String getConfig(String key, String defValue) {
		return getPreference(key, defValue);
	}

	public static String getConfigValue(String key, String defValue) {
		return getPreference(key, defValue);
	}

	public static String loadPreference(String key, String defValue) {
		return getPreference(key, defValue);
	}

	public static void setPreference(String key, String value) {
		putPreference(key, value);
	}

	public static void setPref(String key, String value) {
		putPreference(key, value);
	}

	public static void putString(String key, String value) {
		putPreference(key, value);
	}

	public static void putSetting(String key, String value) {
		putPreference(key, value);
	}

	public static void setConfig(String key, String value) {
		putPreference(key, value);
	}

	public static void savePreference(String key, String value) {
		putPreference(key, value);
	}

	/** Shows a toast of the string resId, from any thread. */
	public static void showToast(final int resId, final int duration) {
		mainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(instance, resId, duration).show();
			}
		});
	}

	public static void addActivity(Activity activity) {
		ActivityStack.registerActivity(activity);
	}

	public static void removeActivity(Activity activity) {
		ActivityStack.unregisterActivity(activity);
	}

	/** True on Bambook reader devices. */
	public static boolean isBambookDevice() {
		return Build.MODEL != null && Build.MODEL.toLowerCase().contains("bambook");
	}

	/** The SIM's own number as the phone reports it, or null. */
	public static String getSimPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** True when this runs in one of the app's processes other than the main one. */
	public boolean isRemoteProcess() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null
				: am.getRunningAppProcesses();
		if (processes != null) {
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return !getPackageName().equals(info.processName);
				}
			}
		}
		return false;
	}

	private IYouniService youniService;
	private ServiceConnection youniServiceConnection;

	/**
	 * The binder of YouniService; the first call binds the service, so it is null until the
	 * service is connected.
	 */
	public IYouniService getYouniService() {
		if (youniServiceConnection == null) {
			youniServiceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					youniService = IYouniService.Stub.asInterface(binder);
				}

				public void onServiceDisconnected(ComponentName name) {
					youniService = null;
				}
			};
			bindService(new Intent().setClassName(this, "com.quararex.youni.services.YouniService"),
					youniServiceConnection, BIND_AUTO_CREATE);
		}
		return youniService;
	}

	private ServiceProxy networkApi;

	/** The network service's calls, through YouniService's binder; null until it is bound. */
	public ServiceProxy getNetworkApi() {
		IYouniService s = getYouniService();
		if (networkApi == null && s != null) {
			try {
				IXNetwork n = IXNetwork.Stub.asInterface(s.getServiceBinder());
				if (n != null) networkApi = new ServiceProxy(n);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return networkApi;
	}

	private IRoomCache mucService;

	/** The room cache's calls (room flags and times); one process, so the process-wide cache. */
	public synchronized IRoomCache getMucService() {
		if (mucService == null) {
			mucService = new RoomCacheService();
		}
		return mucService;
	}

	/**
	 * The app's other process, told of account changes. The app runs in one process, so there is
	 * none.
	 */
	public IRemoteService getService() {
		return null;
	}

	private MsgInfoClient smsApi;

	/** The protocol of each message by its date, as the web sync stores it for the lists. */
	public synchronized MsgInfoClient getSmsApi() {
		if (smsApi == null) {
			smsApi = new MsgInfoClient(new MsgInfoCache());
		}
		return smsApi;
	}

	private static INoti notifier;

	/** YouniService hands in its status bar notifier (MessageNotifier) when it makes it. */
	public static void setNotifier(INoti n) {
		notifier = n;
	}

	/**
	 * The status bar notifier's calls (message, plugin, backup, emotion and wine notices). Each
	 * call is a no-op while YouniService has not handed in its notifier.
	 */
	public UiServiceWrapper getSettingsApi() {
		return new UiServiceWrapper(notifier);
	}

	private static IMsgTransaction msgTransaction;

	/** YouniService hands in its group send tracker (MsgTransactionManager) when it makes it. */
	public static void setMsgTransaction(IMsgTransaction t) {
		msgTransaction = t;
	}

	/**
	 * The group send transactions (begin, addMessage, complete, cleanup). Each call does nothing,
	 * or gives -1, while YouniService has not handed in its tracker.
	 */
	public MsgTransactionClient getMsgTransactionClient() {
		return new MsgTransactionClient(msgTransaction);
	}

	private IContactsService contactsService;
	private ServiceConnection contactsServiceConnection;

	/**
	 * The binder of ContactsService; the first call binds the service, so it is null until the
	 * service is connected.
	 */
	public IContactsService getContactsService() {
		if (contactsServiceConnection == null) {
			contactsServiceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					contactsService = IContactsService.ContactsServiceStub.asInterface(binder);
				}

				public void onServiceDisconnected(ComponentName name) {
					contactsService = null;
				}
			};
			bindService(new Intent().setClassName(this, "com.quararex.youni.services.ContactsService"),
					contactsServiceConnection, BIND_AUTO_CREATE);
		}
		return contactsService;
	}

	/**
	 * The security service of the app's other process. The app runs in one process, so there is
	 * none: SecurityManager does the work itself.
	 */
	public ISecurity getAttachmentService() {
		return null;
	}
}
