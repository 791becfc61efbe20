package com.elbebex.wifilocating.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbebex.wifilocating.a.UserSettings;
import com.elbebex.wifilocating.sdk.ui.DialogActivity;
import com.elbebex.wifilocating.sdk.wifi.WifiDetect;
import com.quararex.stubserver.SdkServer;
import com.quararex.youni.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiSdkTest {
	private static final String CAFE = "aa:bb:cc:dd:ee:01";
	private SdkServer server;
	private Application app;
	private WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", CAFE, "[WPA2-PSK-CCMP]", -50),
				scan("Open", "aa:bb:cc:dd:ee:02", "[ESS]", -40), scan("Home", "aa:bb:cc:dd:ee:03", "[WPA2-PSK-CCMP]", -60)));
		server.hotspot(CAFE, "secret1");
		WifiService.sdkConfig = null;
		WifiService.stateListeners.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static ScanResult scan(String ssid, String bssid, String caps, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = caps;
		r.level = level;
		return r;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private WifiConfiguration config(String ssid) {
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			if (("\"" + ssid + "\"").equals(c.SSID)) {
				return c;
			}
		}
		return null;
	}

	private void networkState(NetworkInfo.DetailedState state, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(networkId);
		shadowOf(wifi).setConnectionInfo(info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
						state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
								: NetworkInfo.State.DISCONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The detector lists the secured hotspots in range that the server has keys for; a row's button
	 * connects with the key and the list closes once connected.
	 */
	@Test
	public void detectorListsHotspotsWithKeysAndConnects() throws Exception {
		Robolectric.buildService(WifiService.class).create();
		WifiDetect detect = new WifiDetect(app);
		assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		detect.start();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		Dialog list = ShadowDialog.getLatestDialog();
		ListView listView = list.findViewById(R.id.ap_listview);
		assertEquals(2, listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(0, null, listView);
		row.findViewById(R.id.btn_connect).performClick();
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		assertEquals("\"secret1\"", config("Cafe").preSharedKey);
		assertEquals("Cafe", UserSettings.getInstance(app).getPendingSsid());

		networkState(NetworkInfo.DetailedState.CONNECTED, config("Cafe").networkId);
		waitFor(() -> !list.isShowing());

		// The last row offers the WiFi key app.
		listView.getAdapter().getView(1, null, listView).findViewById(R.id.btn_connect).performClick();
		android.app.AlertDialog tip = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.manage_hotspot_tip_content), shadowOf(tip).getMessage().toString());
		tip.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("wifi.sdk.download.ap", sent.get(sent.size() - 1).getAction());
		detect.exit();
	}

	/**
	 * The service, woken by the screen over a mobile network, offers a hotspot it has the key of in
	 * a notification; tapping it connects. When the connection drops, the hotspot's configuration
	 * is taken away again.
	 */
	@Test
	public void serviceOffersHotspotAndConnects() throws Exception {
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"Cafe\"";
		saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		saved.preSharedKey = "\"old\"";
		wifi.addNetwork(saved);
		Robolectric.buildService(WifiService.class).create();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor(() -> WifiService.sdkConfig != null);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification offer = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(shadowOf(offer).getContentText().toString().contains("Cafe"));

		offer.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		assertEquals("\"secret1\"", config("Cafe").preSharedKey);

		networkState(NetworkInfo.DetailedState.DISCONNECTED, -1);
		assertNull(config("Cafe"));
		assertFalse(UserSettings.getInstance(app).isEnabled());
	}

	/**
	 * Managing hotspots opens the tip screen; taking it downloads the WiFi key app, kept only when
	 * its checksum is the configuration's.
	 */
	@Test
	public void manageHotspotTipDownloadsKeyApp() throws Exception {
		byte[] apk = "PK-wifi-key-app".getBytes("UTF-8");
		server.put("/wifi/app.apk", apk, "application/vnd.android.package-archive");
		Robolectric.buildService(WifiService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor(() -> WifiService.sdkConfig != null);

		app.sendBroadcast(new Intent("wifi.sdk.MANAGE_HOTSPOT"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("extra_dialog_id", -1));

		Robolectric.buildActivity(DialogActivity.class, started).setup();
		android.app.AlertDialog tip = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		tip.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> WifiService.isApkDownloaded());
		assertEquals(1, server.requests("/wifi/app.apk").size());
	}
}
