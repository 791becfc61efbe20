/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.HotspotManager (WifiDetect names it
 * AutoConnector), which the app does not carry: the one-key connection. It asks the server for the
 * target hotspot's key, puts it into the hotspot's configuration (a new one when it has none) and
 * connects; the hotspot is kept as the pending one, so that the service can take the
 * configuration away again when the connection drops. The listener hears on the main thread how
 * it ended.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.b.a.a.ac;
import com.elbebex.wifilocating.a.UserSettings;
import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.api.ResponseChecker;
import com.elbebex.wifilocating.sdk.api.model.QueryApJSON;
import com.elbebex.wifilocating.sdk.e.LocationHelper;
import com.elbebex.wifilocating.sdk.service.ServiceHandler;
import com.elbebex.wifilocating.sdk.service.StateListener;
import com.google.gson.Gson;

public class HotspotManager implements StateListener {
	private final Context context;
	private final WifiManager wifiManager;
	private final LocationHelper locationHelper;
	private final UserSettings settings;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ConnectListener listener;
	private ApNetwork target;
	private volatile boolean running;
	private int networkId = -1;

	public HotspotManager(Context context, WifiManager wifiManager, WifiScanner scanner,
			LocationHelper locationHelper, UserSettings settings) {
		this.context = context;
		this.wifiManager = wifiManager;
		this.locationHelper = locationHelper;
		this.settings = settings;
	}

	public void setConnectListener(ConnectListener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	public void setTarget(ApNetwork target) {
		this.target = target;
	}

	public ApNetwork getTarget() {
		return target;
	}

	public void stop() {
		running = false;
	}

	public void start() {
		running = true;
		networkId = -1;
		final ApNetwork network = target;
		new Thread() {
			@Override
			public void run() {
				ServiceHandler.queryAp(context, network, new ac() {
					@Override
					public void onSuccess(String content) {
						QueryApJSON json = new Gson().fromJson(content, QueryApJSON.class);
						if (running && ResponseChecker.isSuccess(json) && "1".equals(json.getS())
								&& json.getAp() != null) {
							connect(network, json.getAp().getPwd());
						} else {
							finish(network, false);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						finish(network, false);
					}
				});
			}
		}.start();
	}

	private static String quote(String s) {
		return "\"" + s + "\"";
	}

	/** Puts the key into the hotspot's configuration, a saved one or a new one, and connects. */
	void connect(ApNetwork network, String password) {
		settings.setPendingSsid(network.ssid);
		settings.setEnabled(true);
		WifiConfiguration config = locationHelper.getConfigForSsid(wifiManager, network.ssid);
		if (config == null) {
			config = new WifiConfiguration();
			config.SSID = quote(network.ssid);
		}
		if (network.security == ApNetwork.SECURITY_WEP) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepKeys[0] = quote(password);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = quote(password);
		}
		networkId = config.networkId == -1 ? wifiManager.addNetwork(config) : wifiManager.updateNetwork(config);
		wifiManager.enableNetwork(networkId, true);
	}

	void finish(final ApNetwork network, final boolean connected) {
		running = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (connected) {
					listener.onConnected(network);
				} else {
					listener.onFailed(network);
				}
			}
		});
	}

	/** Ends the attempt when the configured hotspot connects or fails. */
	@Override
	public void handleEvent(Intent intent) {
		if (!running || networkId == -1 || !WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			return;
		}
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED && wifiInfo != null
				&& wifiInfo.getNetworkId() == networkId) {
			finish(target, true);
		} else if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.FAILED) {
			finish(target, false);
		}
	}
}
