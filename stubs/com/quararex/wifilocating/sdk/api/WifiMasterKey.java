/*
 * Stand-in for the WiFi key SDK's entry point (com.quararex.wifilocating.sdk.api.WifiMasterKey),
 * over the app's WiFi SDK (com.elbebex.wifilocating): each Wi-Fi scan's hotspots go to the hotspot
 * key server in the SDK's one-key query, and the hotspots of the scan whose key it knows are
 * reported to the listener on the main thread, best first. autoConnect connects to the best of
 * them with its key from the server (the SDK's HotspotManager) and reports the connection; then the
 * SDK's WifiService (started by autoConnect) downloads the WiFi key app that the SDK configuration,
 * read from the server at init, names, and the kept file's path is reported once its checksum matched.
 */
package com.quararex.wifilocating.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.b.a.a.ac;
import com.elbebex.wifilocating.a.UserSettings;
import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.api.ResponseChecker;
import com.elbebex.wifilocating.sdk.api.model.OneKeyQueryJSON;
import com.elbebex.wifilocating.sdk.api.model.SdkConfigJSON;
import com.elbebex.wifilocating.sdk.api.model.SnJSON;
import com.elbebex.wifilocating.sdk.e.LocationHelper;
import com.elbebex.wifilocating.sdk.service.ServiceHandler;
import com.elbebex.wifilocating.sdk.service.WifiService;
import com.elbebex.wifilocating.sdk.wifi.ConnectListener;
import com.elbebex.wifilocating.sdk.wifi.HotspotManager;
import com.elbebex.wifilocating.sdk.wifi.WifiScanner;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WifiMasterKey {
	private Context context;
	private a_2 listener;
	private WifiManager wifi;
	private HotspotManager connector;
	private List<ApNetwork> keyed = new ArrayList<ApNetwork>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void init(Context context, String appId, a_2 listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		connector = new HotspotManager(this.context, wifi, WifiScanner.getInstance(this.context),
				LocationHelper.getInstance(this.context), UserSettings.getInstance(this.context));
		connector.setConnectListener(new ConnectListener() {
			@Override
			public void onConnected(ApNetwork network) {
				WifiMasterKey.this.listener.a();
				context.sendBroadcast(new Intent("wifi.sdk.download.ap").setPackage(context.getPackageName()));
			}

			@Override
			public void onFailed(ApNetwork network) {
			}
		});
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction("wifi.sdk.download.done");
		this.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
					query();
				} else if ("wifi.sdk.download.done".equals(intent.getAction())) {
					WifiMasterKey.this.listener.a(intent.getStringExtra("path"));
				} else {
					connector.handleEvent(intent);
				}
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		new Thread() {
			@Override
			public void run() {
				ServiceHandler.loadConfig(context, new ac() {
					@Override
					public void onSuccess(String content) {
						SdkConfigJSON json = new Gson().fromJson(content, SdkConfigJSON.class);
						if (ResponseChecker.isSuccess(json) && json.getConfig() != null) {
							WifiService.sdkConfig = json.getConfig().getFree_wifi_sdk();
						}
					}
				});
			}
		}.start();
		wifi.startScan();
	}

	/** Asks the key server which of the scanned hotspots it has keys for. */
	private void query() {
		final List<ApNetwork> networks = new ArrayList<ApNetwork>();
		List<ScanResult> results = wifi.getScanResults();
		for (int i = 0; results != null && i < results.size(); i++) {
			networks.add(new ApNetwork(results.get(i)));
		}
		if (networks.isEmpty()) {
			return;
		}
		Collections.sort(networks);
		new Thread() {
			@Override
			public void run() {
				ServiceHandler.query(context, networks, new ac() {
					@Override
					public void onSuccess(final String content) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								report(networks, new Gson().fromJson(content, OneKeyQueryJSON.class));
							}
						});
					}
				});
			}
		}.start();
	}

	/** Keeps the answer's access key and reports the hotspots whose key the server has. */
	private void report(List<ApNetwork> networks, OneKeyQueryJSON json) {
		if (!ResponseChecker.isSuccess(json)) {
			return;
		}
		// The key of one hotspot is given later for the access key of this answer.
		UserSettings.getInstance(context).setAk(new Gson().fromJson(json.getSn().replace("\\", ""), SnJSON.class).getAk());
		List<ApNetwork> found = new ArrayList<ApNetwork>();
		for (ApNetwork network : networks) {
			if (network.bssid != null && json.getAps().containsKey(network.bssid.toUpperCase())) {
				found.add(network);
			}
		}
		keyed = found;
		listener.a(found);
	}

	/** Connects to the best hotspot of the last scan whose key the server has. */
	public void autoConnect() {
		List<ApNetwork> networks = keyed;
		if (connector == null || networks.isEmpty()) {
			return;
		}
		context.startService(new Intent(context, WifiService.class));
		connector.setTarget(networks.get(0));
		connector.start();
	}
}
