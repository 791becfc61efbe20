package com.quararex.youni.services;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.activities.DesktopYouniDialogActivity;
import com.quararex.youni.activities.InterceptTipActivity;
import com.quararex.youni.activities.VerifyActivity;
import com.quararex.youni.activities.WebYouniAuthActivity;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.DebugLog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsGuard {

	private static final String tag = SmsGuard.class.getSimpleName();
	private static SmsGuard instance;
	private static final String[] LANGUAGES = new String[] {
		"en",// 英文
		"zh",// 中文
	};
	private boolean verifiedAlready;
	private MonitorThread monitor;
	private Context context;
	private int smsSafeFlag;
	private int defaultSmsFlag;
	private InterceptMonitorThread interceptMonitor;
	
	private int interceptEnabled;
	private int frequencyDays;
	private long lastInterceptTime;
	private String[] confirmTexts;
	private String[] notifyTexts;
	private String targetPackages = "com.android.mms";
	
	private int interceptCounter;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent == null ? null : intent.getAction();
			if (action != null) {
				DebugLog.d();
				if (ACTION_VERIFY_CORRECT.equals(action)) {
					if (monitor != null) {
						monitor.setWasTargetPkg(true);
					}
					verifiedAlready = true;
					DebugLog.d();
				} else if (ACTION_STOP_MONITOR.equals(action)) {
					if (monitor != null) {
						monitor.requestStop();
					}
				} else if (ACTION_START_MONITOR.equals(action)) {
					// restart
					if (monitor != null) {
						monitor.requestStop();
					}
					monitor = new MonitorThread();
					monitor.start();
					verifiedAlready = true;
					DebugLog.d();
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					verifiedAlready = false;
					DebugLog.d();
				} else if (ACTION_START_INTERCEPT_MONITOR.equals(action)) {
					// restart
					if (interceptMonitor != null) {
						interceptMonitor.requestStop();
					}
					interceptMonitor = new InterceptMonitorThread();
					interceptMonitor.start();
				} else if (ACTION_STOP_INTERCEPT_MONITOR.equals(action)) {
					if (interceptMonitor != null) {
						interceptMonitor.requestStop();
					}
				} else if (ACTION_START_SYSTEM_SMS.equals(action)) {
					// start system sms app
					if (interceptMonitor != null) {
						interceptMonitor.setWasTargetPkg(true);
					}
					Intent startIntent = new Intent();
					startIntent.setComponent(new ComponentName(
						"com.android.mms", "com.android.mms.ui.ConversationList"));
					startIntent.setAction(Intent.ACTION_VIEW);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						SmsGuard.this.context.startActivity(startIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (ACTION_UPDATE_INTERCEPT_SETTING.equals(action)) {
					final String interceptConfig = intent.getStringExtra("intercept_system_sms");
					ActivityStack.getServicesPreferences(SmsGuard.this.context).edit().putString(
						"intercept_system_sms", interceptConfig).commit();
					applyConfig(interceptConfig);
				} else if (ACTION_UPDATE_DEFAULT_OPEN_WITH_YOUNI.equals(action)) {
					defaultSmsFlag = 1;
					applyConfig(ActivityStack.getServicesPreferences(SmsGuard.this.context).getString("intercept_system_sms", ""));
				} else if (ACTION_SELECTED_SMS_SAFE.equals(action)) {
					int flag = intent.getIntExtra("value", 1);
					smsSafeFlag = flag;
					DebugLog.d();
					applyConfig(ActivityStack.getServicesPreferences(SmsGuard.this.context).getString("intercept_system_sms", ""));
				} else if (ACTION_DEFAULT_SMS_FLAG_CHANGED.equals(action)) {
					defaultSmsFlag = Integer.parseInt(AppContext.getPreference(
						"set_youni_as_default_sms", String
							.valueOf(SMS_SHOULD_NOT_BE_DEFAULT)));
					AppContext.putPreference("user_config_as_default_sms", String.valueOf(SMS_USER_CONFIGURED));
					applyConfig(ActivityStack.getServicesPreferences(SmsGuard.this.context).getString("intercept_system_sms", ""));
				} else if (ACTION_SMS_SAFE_CASCADE_AS_DEFAULT_SMS.equals(action)) {
					AppContext.putPreference("set_youni_as_default_sms", String.valueOf(SMS_SHOULD_BE_DEFAULT));
					defaultSmsFlag = SMS_SHOULD_BE_DEFAULT;
					AppContext.putPreference("user_config_as_default_sms", String.valueOf(SMS_USER_CONFIGURED));
					applyConfig(ActivityStack.getServicesPreferences(SmsGuard.this.context).getString("intercept_system_sms", ""));
				} else if (ACTION_DISABLE_INTERCEPT_DEVICE_UPDATED.equals(action)) {
					String currentDeviceName = Build.MODEL;
					String disableDevicesString = intent.getStringExtra("disable_devices");
					if (!TextUtils.isEmpty(disableDevicesString)) {
						AppContext.putPreference("disable_intercept_device", disableDevicesString);
						// 根据新的设备信息，判断是否需要取消优你的默认启动
						String userConfigDevice = AppContext.getPreference("user_config_as_default_sms", "");
						if (TextUtils.isEmpty(userConfigDevice)) {
							boolean needStart = containsDevice(disableDevicesString, currentDeviceName);
							if (needStart) {
								AppContext.putPreference("set_youni_as_default_sms", String.valueOf(SMS_SHOULD_NOT_BE_DEFAULT));
								applyConfig(ActivityStack.getServicesPreferences(SmsGuard.this.context).getString("intercept_system_sms", ""));
							} 
						}
					}
				}
			}
		}
	};
	
	public static final String ACTION_VERIFY_CORRECT = "action_verify_correct";
	public static final String ACTION_STOP_MONITOR = "action_stop_monitor";
	public static final String ACTION_START_MONITOR = "action_start_monitor";
	public static final String ACTION_START_INTERCEPT_MONITOR = "action_start_intercept_monitor";
	public static final String ACTION_STOP_INTERCEPT_MONITOR = "action_stop_intercept_monitor";
	public static final String ACTION_START_SYSTEM_SMS = "action_start_system_sms";
	public static final String ACTION_UPDATE_INTERCEPT_SETTING = "action_update_intercept_setting";
	public static final String ACTION_UPDATE_DEFAULT_OPEN_WITH_YOUNI = "action_update_default_open_with_youni";
	public static final String ACTION_SELECTED_SMS_SAFE = "action_selected_sms_safe";
	public static final String ACTION_DEFAULT_SMS_FLAG_CHANGED = "action_default_sms_flag_changed";
	public static final String ACTION_DISABLE_INTERCEPT_DEVICE_UPDATED = "action_disable_intercept_device_updated";
	public static final String ACTION_SMS_SAFE_CASCADE_AS_DEFAULT_SMS = "action_sms_safe_cascade_as_default_sms";
	
	private static final int SMS_SHOULD_NOT_BE_DEFAULT = 0;
	private static final int SMS_SHOULD_BE_DEFAULT = 1;
	private static final int SMS_USER_CONFIGURED = 1;
	
	private SmsGuard(Context context) {
		this.context = context.getApplicationContext();
	}

	public static SmsGuard getInstance() {
		synchronized (SmsGuard.class) {
			if (instance == null) {
				instance = new SmsGuard(AppContext.getInstance());
			}
		}
		return instance;
	}

	public final void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_VERIFY_CORRECT);
		filter.addAction(ACTION_START_MONITOR);
		filter.addAction(ACTION_STOP_MONITOR);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ACTION_START_INTERCEPT_MONITOR);
		filter.addAction(ACTION_STOP_INTERCEPT_MONITOR);
		filter.addAction(ACTION_START_SYSTEM_SMS);
		filter.addAction(ACTION_UPDATE_INTERCEPT_SETTING);
		filter.addAction(ACTION_UPDATE_DEFAULT_OPEN_WITH_YOUNI);
		filter.addAction(ACTION_SELECTED_SMS_SAFE);
		filter.addAction(ACTION_DEFAULT_SMS_FLAG_CHANGED);
		filter.addAction(ACTION_DISABLE_INTERCEPT_DEVICE_UPDATED);
		filter.addAction(ACTION_SMS_SAFE_CASCADE_AS_DEFAULT_SMS);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		int smsSafe = Integer.parseInt(AppContext.getPreference(
			"sms_safe", "1"));
		smsSafeFlag = smsSafe;
		int smsRange = Integer.parseInt(AppContext.getPreference("sms_safe_range", "0"));
		if (smsSafe == 0 && smsRange == 0) {
			monitor = new MonitorThread();
			monitor.start();
		}
		applyConfig(ActivityStack.getServicesPreferences(SmsGuard.this.context).getString("intercept_system_sms", ""));
	}

	public final void unregister() {
		context.unregisterReceiver(receiver);
		if (monitor != null) {
			monitor.requestStop();
		}
		if (interceptMonitor != null) {
			interceptMonitor.requestStop();
		}
	}
	
	public final boolean isVerified() {
		return verifiedAlready;
	}

	private final class MonitorThread extends Thread {

		private boolean stopRequested;
		private boolean wasTargetPkg;

		public MonitorThread() {
			super("monitor-thread");
			stopRequested = false;
			wasTargetPkg = false;
		}

		public final void requestStop() {
			if (!stopRequested) {
				stopRequested = true;
				DebugLog.d();
			} else {
				DebugLog.d();
			}
		}
		
		public final void setWasTargetPkg(boolean wasTarget) {
			wasTargetPkg = wasTarget;
			DebugLog.d();
		}

		@Override
		public final void run() {
			final String myPackageName = context.getPackageName();
			Intent launchIntent = new Intent(context, VerifyActivity.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			while (!stopRequested) {
				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String[] top = getTopTask();
				if (top != null) {
					if (VerifyActivity.class.getName().equals(top[1])) {
						continue;
					}
					if (wasTargetPkg && !myPackageName.equals(top[0])) {
						DebugLog.d();
						setWasTargetPkg(false);
						continue;
					}
					if (!isVerified()
							&& myPackageName.equals(top[0])
							&& !DesktopYouniDialogActivity.class.getName().equals(top[1])
							&& !WebYouniAuthActivity.class.getName().equals(top[1])) {
						DebugLog.d();
						context.startActivity(launchIntent);
						DebugLog.d();
					}
				}
			}
		}

		@Override
		public final synchronized void start() {
			super.start();
			DebugLog.d();
		}

	}
	
	// 返回 {包名, 类名}，取不到时返回 null
	private String[] getTopTask() {
		ActivityManager am = (ActivityManager) context
			.getSystemService(Context.ACTIVITY_SERVICE);
		String[] taskInfo = null;
		try {
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && tasks.size() > 0) {
				ActivityManager.RunningTaskInfo top = tasks.get(0);
				final String pkg = top.topActivity.getClassName();
				taskInfo = new String[] { top.topActivity.getPackageName(), pkg };
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return taskInfo;
	}
	
	private final class InterceptMonitorThread extends Thread {

		private boolean stopRequested;
		private boolean wasTargetPkg;
		
		public InterceptMonitorThread() {
			super("intercept-monitor-thread");
			stopRequested = false;
			wasTargetPkg = false;
		}
		
		public final void requestStop() {
			if (!stopRequested) {
				stopRequested = true;
				DebugLog.d();
			} else {
				DebugLog.d();
			}
		}
		
		public final void setWasTargetPkg(boolean wasTarget) {
			wasTargetPkg = wasTarget;
			DebugLog.d();
		}

		@Override
		public final synchronized void start() {
			super.start();
			DebugLog.d();
		}

		@Override
		public final void run() {
			String pkgList = targetPackages;
			defaultSmsFlag = Integer.parseInt(AppContext.getPreference(
				"set_youni_as_default_sms", String
					.valueOf(SMS_SHOULD_NOT_BE_DEFAULT)));
			while (!stopRequested) {
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String[] top = getTopTask();
				if (top != null) {
					if (wasTargetPkg) {
						if (!containsPkg(pkgList, top[0])) {
							if (InterceptTipActivity.class.getName().equals(top[1])) {
							} else {
								DebugLog.d();
								setWasTargetPkg(false);
								continue;
							}
						}
					} else if (containsPkg(pkgList, top[0])) {
						interceptCounter = 0;
						wasTargetPkg = true;
						if (defaultSmsFlag != SMS_SHOULD_NOT_BE_DEFAULT) {
							//优你默认启动： 直接启动优你；
							openYouniHome();
							continue;
						} else {
						if (smsSafeFlag == 0) {
						openYouniHome();
						continue;
						}
							if (interceptEnabled != 0) {
								long current = System.currentTimeMillis();
								boolean shouldShow = current - lastInterceptTime > frequencyDays * 24 * 3600 * 1000L;
								if (shouldShow) {
									try {
										Intent homeIntent = new Intent(Intent.ACTION_MAIN);
										homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										homeIntent.addCategory(Intent.CATEGORY_HOME);
										context.startActivity(homeIntent);
										
				                        Intent startIntent = new Intent(context, InterceptTipActivity.class);
				                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                        String local = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
				                        int index = Arrays.asList(LANGUAGES).indexOf(local);
				                        if (index >= 0 && index < LANGUAGES.length) {
				                        	startIntent.putExtra("msg", confirmTexts[index]);
				                        	startIntent.putExtra("krobot_msg", notifyTexts[index]);
				                        }
				                        context.startActivity(startIntent);
									} catch (Exception e) {
										e.printStackTrace();
									}
									lastInterceptTime = current;
									ActivityStack.getServicesPreferences(context).edit().putLong("last_intercept_system_sms_time", lastInterceptTime).commit();
								}
							}
						}
					}
				}
			}
		}

	}
	
	private static boolean containsPkg(String pkgList, String pkg) {
		boolean containsPkg = false;
		if (TextUtils.isEmpty(pkgList) || TextUtils.isEmpty(pkg)) {
			return containsPkg;
		}
		String[] pkgs = pkgList.split(",");
		for (int i = 0; i < pkgs.length; i++) {
			if (pkg.equals(pkgs[i])) {
				containsPkg = true;
				break;
			}
		}
		return containsPkg;
	}

	private void openYouniHome() {
		try {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			context.startActivity(homeIntent);

			Intent startIntent = new Intent(context, YouniActivity.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(startIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		EventLogger.logEvent(context, "start_youni_from_intercept", null);
	}
	
	private void applyConfig(String configString) {
		JSONObject config;
		try {
			if (TextUtils.isEmpty(configString)) {
				configString = "{}";
			}
			config = new JSONObject(configString);
			int switchValue = config.optInt("switch");
			int frequencyValue = config.optInt("frequency");
			confirmTexts = parseTexts(config.optJSONObject("confirm_text"));
			notifyTexts = parseTexts(config.optJSONObject("notify_text"));
			targetPackages = config.optString("pkgList", "com.android.mms");
			if (interceptMonitor != null) {
				interceptMonitor.requestStop();
			}
			interceptEnabled = switchValue;
			frequencyDays = frequencyValue;
			lastInterceptTime = ActivityStack.getServicesPreferences(context).getLong("last_intercept_system_sms_time", 0);
			smsSafeFlag = Integer.parseInt(AppContext.getPreference(
				"sms_safe", String.valueOf(1)));
			defaultSmsFlag = Integer.parseInt(AppContext.getPreference(
				"set_youni_as_default_sms", String.valueOf(SMS_SHOULD_NOT_BE_DEFAULT)));
			// 设为默认应用也需要启动拦截器
			if (interceptEnabled != 0 || smsSafeFlag == 0 || defaultSmsFlag != 0) {
				interceptMonitor = new InterceptMonitorThread();
				interceptMonitor.start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//文案格式：{"en": "xxxx", "zh": "xxxx"}。不区分国家；
	private static String[] parseTexts(JSONObject object) {
		if (object == null) {
			return null;
		}
		String[] texts = new String[LANGUAGES.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = object.optString(LANGUAGES[i], "");
		}
		return texts;
	}
	
	//判断是否包含特定的设备名称；
	private static boolean containsDevice(String disableDevices, String currentDevice) {
		if (TextUtils.isEmpty(disableDevices) || TextUtils.isEmpty(currentDevice)) {
			return false;
		}
		String[] devices = disableDevices.split(",");
		boolean contains = false;
		for (int i = 0; i < devices.length; i++) {
			if (!TextUtils.isEmpty(devices[i])) {
				if (currentDevice.trim().equals(devices[i].trim())) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}
}
