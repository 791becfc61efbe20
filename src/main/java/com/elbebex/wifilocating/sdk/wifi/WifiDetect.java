package com.elbebex.wifilocating.sdk.wifi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.elbebex.wifilocating.a.UserSettings;
import com.elbebex.wifilocating.sdk.ap.ApListAdapter;
import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.ap.ApRecord;
import com.elbebex.wifilocating.sdk.api.ResponseChecker;
import com.elbebex.wifilocating.sdk.api.model.OnActionClickListener;
import com.elbebex.wifilocating.sdk.api.model.OneKeyQueryJSON;
import com.elbebex.wifilocating.sdk.api.model.QueryApJSON;
import com.elbebex.wifilocating.sdk.api.model.SnJSON;
import com.elbebex.wifilocating.sdk.c.ApCache;
import com.elbebex.wifilocating.sdk.db.ApDatabase;
import com.elbebex.wifilocating.sdk.e.LocationHelper;
import com.elbebex.wifilocating.sdk.service.ActiveHolder;
import com.elbebex.wifilocating.sdk.service.StateListener;
import com.elbebex.wifilocating.sdk.service.WifiService;
import com.elbebex.wifilocating.sdk.ui.dialog.AlertDialog;
import com.elbebex.wifilocating.sdk.ui.dialog.AlertDialogBuilder;
import com.elbebex.wifilocating.sdk.util.ResourceUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 检测附近有key的WiFi钥匙热点，并显示列表和提示对话框
 */
public class WifiDetect implements StateListener, ActiveHolder {

	protected WorkHandler workHandler;
	private final String TAG = "WifiDetect";

	private final int MSG_STATE_0 = 0;
	private final int MSG_STATE_1 = 1;
	private final int MSG_STATE_2 = 2;
	private final int MSG_STATE_3 = 3;
	private final int MSG_STATE_4 = 4;
	/** 查询失败时再查询一次 */
	private final int MSG_STATE_5 = 5;

	private final int MSG_STATE_6 = 6;

	private final int MSG_STATE_7 = 7;

	private final int MSG_STATE_8 = 8;

	private final int MSG_STATE_9 = 9;

	private final int MODE_1 = 1;

	private final int MODE_2 = 2;

	private final int MODE_3 = 3;

	Dialog wifiListDialog;

	MainHandler mainHandler;

	List accessPoints;

	ArrayList topAps;

	Context context;

	WifiNotifier notification;

	ApCache keyManager;

	boolean scanned;

	final AtomicBoolean scanning;

	ApNetwork apModel;

	private boolean running;

	private boolean queryPending;

	private NetworkInfo.DetailedState detailedState;

	private WifiInfo wifiInfo;

	WifiManager wifiManager;

	LocationHelper resourceStore;

	UserSettings configStore;

	WifiScanner stateMonitor;

	com.b.a.a.ac wifiStateListener;

	com.b.a.a.ac networkListener;
	ApListAdapter apAdapter;

	ApDatabase dbStore;

	List pendingAps;

	private boolean keyStatesPending;
	private boolean connected;
	private ConnectListener autoConnectListener;

	public WifiDetect(Context context) {
		mainHandler = new MainHandler(this);
		accessPoints = new ArrayList<ApNetwork>();
		topAps = new ArrayList<ApNetwork>();
		scanning = new AtomicBoolean(false);

		resultListener = new ApActionListener(this);

		autoConnectListener = new AutoConnectCallback(this);

		wifiStateListener = new WifiStateCallback(this);

		networkListener = new NetworkStateCallback(this);

		pendingAps = new ArrayList<String>();
		keyStatesPending = true;

		this.context = context;
		resourceStore = LocationHelper.getInstance(context);

		configStore = UserSettings.getInstance(context);

		stateMonitor = WifiScanner.getInstance(context);

		dbStore = new ApDatabase(context);

		HandlerThread thread = new HandlerThread("BizHandlerOfAutoConnect",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		workHandler = new WorkHandler(this, thread.getLooper());

		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		notification = WifiNotifier.getInstance(this.context);

		keyManager = ApCache.getInstance();

		apAdapter = new ApListAdapter(this.context);
		apAdapter.setOnActionClickListener(resultListener, ResourceUtil.getId(this.context, "btn_connect"));
		apAdapter.setData(topAps);
		
		
		Intent intent = new Intent(this.context,WifiService.class);
		this.context.startService(intent);
		

		autoConnector = new HotspotManager(this.context, wifiManager, stateMonitor,
				resourceStore, configStore);

		autoConnector.setConnectListener(autoConnectListener);
	}

	private void buildAvailableWifiDlg() {
		
		View view = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "wifi_list"), null, false);
		ImageView close = (ImageView) view.findViewById(ResourceUtil.getId(context,
				"ivClose"));
		close.setOnClickListener(new CloseClickListener(this));

		ListView listView = (ListView) view.findViewById(ResourceUtil.getId(
				context, "ap_listview"));
		listView.setAdapter(apAdapter);
		wifiListDialog = new TranslucentDialog(context, ResourceUtil.getStyleId(
				context, "Lt_Dlg_Translucent_NoTitle"));
		wifiListDialog.setContentView(view);
		wifiListDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		wifiListDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 合并已保存的网络和扫描结果，排序后返回
	 */
	private List constructAccessPoints() {
		ArrayList accessPoints = new ArrayList();
		/** Lookup table of access points by SSID */
		SsidMultimap apMap = new SsidMultimap(this, (byte) 0);
		final List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				final ApNetwork accessPoint = new ApNetwork(config);
				accessPoint.updateConnection(wifiInfo, detailedState);
				accessPoints.add(accessPoint);
				apMap.put(accessPoint.ssid, accessPoint);
			}
		}
		final List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// Ignore hidden and ad-hoc networks.
				if (result.SSID == null || result.SSID.length() == 0
						|| result.capabilities.contains("[IBSS]")) {
					continue;
				}
				boolean found = false;

				// One SSID can map to several saved configurations; every one matching the scan
				// result is updated, and a new entry is added only when none accepted it.
				for (ApNetwork accessPoint : apMap.getAll(result.SSID)) {
					if (accessPoint.updateScan(result)) {
						found = true;
					}
				}
				if (!found) {
					final ApNetwork accessPoint = new ApNetwork(
							result);
					accessPoints.add(accessPoint);
					apMap.put(accessPoint.ssid, accessPoint);
				}
			}
		}
		// Runs before sorting; it only has an effect on the first call after construction, when
		// database key flags are copied into keyManager.
		updateKeyStates(accessPoints);
		Collections.sort(accessPoints);
		return accessPoints;
	}

	/**
	 * 找到有key的ap,确保个数不能大于3
	 */
	private void getTop3HaskeyAp() {
		// With no access points or no cached keys, topAps and the open list dialog are left as
		// they were.
		if (accessPoints.size() > 0 && keyManager.size() > 0) {
			ArrayList<ApNetwork> top3AccessPoints = new ArrayList<ApNetwork>();
			top3AccessPoints.clear();
			int thetop = 0;
			for (ApNetwork accessPoint : (List<ApNetwork>) accessPoints) {
				// Keeps at most three entries with a key, in sorted order; the loop stops once
				// three are taken.
				if (keyManager.isRecommendable(accessPoint) && thetop < 3) {
					top3AccessPoints.add(accessPoint);
					thetop++;
				} else if (thetop >= 3) {
					break;
				}
			}

			// Marks the entry whose SSID matches the auto-connect target so the list can show it
			// as connecting.
			if (autoConnector.isRunning()) {
				ApNetwork connected = autoConnector.getTarget();
				if (connected != null) {
					for (ApNetwork accessPoint : top3AccessPoints) {
						if (connected.ssid.equals(accessPoint.ssid)) {
							accessPoint.setConnecting(true);
							break;
						}
					}
				}
			}

			// When at least one entry exists a placeholder ("-1", "-1") is appended, so topAps
			// holds between 2 and 4 items; with none, topAps ends up empty and the dialog is
			// closed.
			if (top3AccessPoints.size() > 0) {
				/** 列表末尾加入占位项 */
				top3AccessPoints.add(new ApNetwork("-1", "-1"));
			} else {
				// 取消对话框
				if (wifiListDialog != null && wifiListDialog.isShowing()) {
					wifiListDialog.dismiss();
				}
			}
			// topAps is the list given to apAdapter, so it is refilled in place rather than
			// replaced.
			topAps.clear();
			for (ApNetwork accessPoint : top3AccessPoints) {
				topAps.add(accessPoint);
			}

			if (wifiListDialog != null && wifiListDialog.isShowing()) {
				apAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * >0:返回的ap数量 -1:已安排再查询一次 0:其它情况
	 */
	final int processOnekeyQueryResultJSON(OneKeyQueryJSON jsonResult) {
		int rslt = 0;
		// 第一步提取sn-key
		if (jsonResult != null
				&& !TextUtils.isEmpty(jsonResult.getSn())) {
			// The sn field has its backslashes removed before being parsed into SnJSON.
			SnJSON snJSON = new Gson().fromJson((jsonResult.getSn()
					.replace("\\", "")), SnJSON.class);
			configStore.setAk(snJSON.getAk());
			configStore.setAi(snJSON.getAi());
			configStore.setMk(snJSON.getMk());
		} else if (null != jsonResult) {
			configStore.setAk("");
			configStore.setAi("");
			configStore.setMk("");
		}
		if (ResponseChecker.isSuccess(jsonResult)) {
			int count = 0;
			Map aps = jsonResult.getAps();
			// Every returned BSSID counts toward the result, including ones already in keyManager;
			// only new ones are inserted.
			if (aps.keySet().size() > 0) {
				for (String bssidStr : (Set<String>) aps.keySet()) {
					count++;
					if (!keyManager.contains(bssidStr)) {
						keyManager.put(bssidStr, new QueryApJSON.Ap());
					}
				}
			}
			rslt = count;
			updateApState();
		} else if (ResponseChecker.isFailure(jsonResult) && !queryPending) {
			// 失败时只再查询一次
			queryPending = true;
			workHandler.obtainMessage(MSG_STATE_5).sendToTarget();
			rslt = -1;
		}
		return rslt;
	}

	/**
	 * 重置查询标记
	 */
	private void resetState() {
		// 每次启动都清空该标记
		queryPending = false;
	}

	/**
	 * 开始自动连接指定的ap
	 */
	final void startWifiMasterKeyAutoConnect(ApNetwork ap) {
		// A running auto-connect is stopped before the new target is set, so only one attempt runs
		// at a time.
		if(autoConnector != null && autoConnector.isRunning()) {
			autoConnector.stop();
		}

		// 注册自动连接广播接收器
		registerReceiver(autoConnector);
		autoConnector.setTarget(ap);
		autoConnector.start();
	}

	final void updateAccessPoints() {
		switch (wifiManager.getWifiState()) {
		case WifiManager.WIFI_STATE_ENABLED:
			final Collection<ApNetwork> eAps = constructAccessPoints();
			accessPoints.clear();
			for (ApNetwork eAp : eAps) {
				// Only entries with a signal level other than -1 and a security value other than 0
				// are kept, so saved networks that were not seen in the scan and open networks are
				// both left out.
				if (eAp.getLevel() != -1 && eAp.security != 0) {
					accessPoints.add(eAp);
				}
			}

			getTop3HaskeyAp();
			break;
		default:
			break;
		}
	}

	/**
	 * 把最近扫描到的AP更新到db
	 */
	private void updateApState() {
		if (accessPoints != null && dbStore != null) {
			if (accessPoints.size() > 0) {
				for (int i = 0; i < accessPoints.size(); i++) {
					ApNetwork apModel = (ApNetwork) accessPoints.get(i);
					if (!TextUtils.isEmpty(apModel.bssid)) {
						ApRecord ap = new ApRecord(apModel.ssid,
								apModel.bssid.toUpperCase(Locale.getDefault()),
								keyManager.contains(apModel.bssid),
								System.currentTimeMillis());
						dbStore.save(ap);
					}
				}
			}
		}
	}

	/**
	 * 当前连接ui信息打标
	 */
	final void updateConnectionState(NetworkInfo.DetailedState state) {
		// With Wi-Fi off, scanning is paused and the connection info is left unchanged.
		if (!wifiManager.isWifiEnabled()) {
			stateMonitor.pause();
			return;
		}

		// Scanning pauses while an IP address is being obtained and resumes in every other state.
		if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			stateMonitor.pause();
		} else {
			stateMonitor.resume();
		}

		wifiInfo = wifiManager.getConnectionInfo();
		// A null state keeps the last known detailed state while still refreshing the connection
		// info.
		if (state != null) {
			detailedState = state;
		}

		for (int i = accessPoints.size() - 1; i >= 0; --i) {
			((ApNetwork) accessPoints.get(i))
					.updateConnection(wifiInfo, detailedState);
		}
	}

	/**
	 * 当前wifi开或者关的状态
	 */
	final void updateWifiState(int state) {
		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			stateMonitor.resume();
			break;
		default:
			// Any state other than enabled clears the cached connection so stale data is not
			// applied to entries later.
			wifiInfo = null;
			detailedState = null;
			stateMonitor.pause();
			break;
		}
	}

	HotspotManager autoConnector;
	

	/**
	 * 退出 释放宿主资源 cleanup bindings and notification
	 */
	public void exit() {
		WifiService.removeStateListener(this);
		WifiService.removeActiveHolder(this);
		
		unRegisterReceiver(autoConnector);
		
		if (wifiListDialog != null && wifiListDialog.isShowing()) {
			wifiListDialog.dismiss();
		}
		release();
		running = false;
	}

	/**
	 * 交给mainHandler处理服务事件
	 */
	@Override
	public void handleEvent(Intent intent) {
		mainHandler.post(new EventTask(this, intent));
	}

	public boolean isMobileNetworkAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		Log.d(TAG, "isMobileNetworkAvailable:" + (info != null && info.isConnected()));
		return info != null && info.isConnected();
	}

	/**
	 * 是否在运行
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * 离开免费wifi区域
	 */
	@Override
	public void leaveFreeWifiArea() {
		mainHandler.sendAction(MSG_STATE_3);
	}

	public void registerReceiver(StateListener listener) {
		WifiService.addStateListener(listener);
	}

	public void release() {
		if (notification != null && WifiService.sdkConfig != null
				&& WifiService.sdkConfig.isNb_switch()) {
			Log.d(TAG, "mWifiNotification.cancel()-----405");
			notification.cancel();
		}
		// Clearing both handlers drops pending retries and UI events after exit.
		workHandler.removeCallbacksAndMessages(null);
		mainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 根据id显示ap列表或者提示对话框
	 * 
	 * @param nId
	 */
	public void showDialogById(int nId) {
		switch (nId) {
		case MODE_1:
			if (wifiListDialog == null) {
				buildAvailableWifiDlg();
			}
			// The list dialog is built once and reused; later calls only show it again.
			wifiListDialog.show();
			break;
		case MODE_2:
			if (wifiListDialog != null && wifiListDialog.isShowing()) {
				wifiListDialog.dismiss();
			}
			AlertDialogBuilder lastWifiDialogBuilder = new AlertDialogBuilder(
					context);
			lastWifiDialogBuilder.setIcon(ResourceUtil.getDrawableId( //
					context, "title_icon"))//
					.setTitle(ResourceUtil.getStringId(context, "app_name"))//
					.setMessage(ResourceUtil.getStringId(context, "manage_hotspot_tip_content"))//
					.setPositiveButton(ResourceUtil.getStringId(context, "confirm"),
							new ManageHotspotConfirmListener(this))
					// 确定
					.setNegativeButton(ResourceUtil.getStringId(context, "no_need_wifi_master_key"),
							new ManageHotspotDeclineListener(this)); // 取消
			AlertDialog lastWifiDialog = lastWifiDialogBuilder.create();
			// A system alert window type lets the dialog appear from a plain Context without an
			// activity.
			lastWifiDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			lastWifiDialog.show();
			break;
		case MODE_3:
			
			if (wifiListDialog != null && wifiListDialog.isShowing()) {
				wifiListDialog.dismiss();

			}
			AlertDialogBuilder exitWifiDialogBuilder = new AlertDialogBuilder(
					context);
			AlertDialog exitWifiDialog;
			exitWifiDialogBuilder
					.setIcon(ResourceUtil.getDrawableId( //
							context, "title_icon"))//
					.setTitle(ResourceUtil.getStringId(context, "app_name"))//
					.setMessage(ResourceUtil.getStringId(context, "leave_wifi_tip_content"))//
					.setPositiveButton(ResourceUtil.getStringId(context, "confirm"),
							new LeaveWifiConfirmListener(this))
					// 确定
					.setNegativeButton(ResourceUtil.getStringId(context, "no_need_wifi_master_key"),
							new LeaveWifiDeclineListener(this)); // 取消
			exitWifiDialog = exitWifiDialogBuilder.create();
			exitWifiDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			exitWifiDialog.show();
			break;
		}
	}

	private OnActionClickListener resultListener;

	public void start() {
		
		// 应用启动，此时应该重置后台检测服务
		running = true;
		resetState();

		// 加载数据
		dbStore.load();
		
		WifiService.addStateListener(this);
		WifiService.addActiveHolder(this);
		
		/**
		 * 每次启动的时候重置一次aps
		 */
		keyManager.clear();

		// Queued work from an earlier run is discarded before the first state message is sent.
		workHandler.removeCallbacksAndMessages(null);
		workHandler.obtainMessage(MSG_STATE_0).sendToTarget();
	}

	/**
	 * 解除注册接收器
	 * 
	 * @param listener
	 */
	public void unRegisterReceiver(StateListener listener) {
		WifiService.removeStateListener(listener);
	}

	/**
	 * 仅首次调用时生效：把db中记录有key的ap加入keyManager，有新增时返回true
	 * 
	 * @param apModels
	 */
	public boolean updateKeyStates(List apModels) {
		boolean changed = false;
		// keyStatesPending is set only in the constructor, so this merge runs once per instance.
		if (keyStatesPending && apModels != null && dbStore != null) {
			for (int i = 0; i < apModels.size(); i++) {

				ApNetwork apModel = (ApNetwork) apModels.get(i);
				if (!TextUtils.isEmpty(apModel.bssid) && dbStore.contains(apModel)) {
					if (!keyManager.contains(apModel.bssid)
							&& dbStore
									.hasKey(apModel)) {
						changed = true;
						// The key is stored as an upper-case BSSID, while the contains check above
						// uses the BSSID as given; a BSSID that differs only in case can therefore
						// be added again.
						keyManager.put((apModel.bssid.toUpperCase(Locale
								.getDefault())), new QueryApJSON.Ap());
					}
				}
			}
			keyStatesPending = false;
		}
		return changed;
	}

}
