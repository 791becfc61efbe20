package com.quararex.youni.modules.wifi;

import com.quararex.youni.utils.ViewTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.elbebex.wifilocating.a.UserSettings;
import com.elbebex.wifilocating.sdk.service.WifiService;
import com.quararex.stubserver.SdkServer;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.main.YouniActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The free Wi-Fi offer from the main screen's start, with two hotspots in range of which the key
 * server knows one: a notification once a day, whose dialog connects to that hotspot or, cancelled,
 * keeps the offer quiet for the day. The connection starts a trial, during which the WiFi key app is
 * downloaded; at its end the hotspot is taken away and the app is offered for install.
 */
@RunWith(RobolectricTestRunner.class)
public class WkAccessDialogTest {
	private static final String CAFE = "aa:bb:cc:dd:ee:01";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private SdkServer server;
	private ActivityController<YouniActivity> main;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// the manager is the app's singleton: each test's app gets its own, and reads the SDK's configuration anew
		WifiAccessManager.release();
		WifiService.sdkConfig = null;
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", CAFE, -60), scan("Home", "aa:bb:cc:dd:ee:03", -40)));
		// the app is in front
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, YouniActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		System.clearProperty("youni.server");
		server.stop();
	}

	private static ScanResult scan(String ssid, String bssid, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = "[WPA2-PSK-CCMP]";
		r.level = level;
		return r;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Waits until the key server has answered a scan anew (each answer hands out a new access key) and the app took it. */
	private void answered(String accessKeyBefore) throws Exception {
		waitFor(() -> !UserSettings.getInstance(app).getAk().equals(accessKeyBefore));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the main screen and waits for its first scan's answer. */
	private void openMainScreen() throws Exception {
		String accessKey = UserSettings.getInstance(app).getAk();
		main = Robolectric.buildActivity(YouniActivity.class).setup();
		answered(accessKey);
	}

	/** Taps the offer and its dialog's button. */
	private WkAccessDialog answerOffer(Notification offer, String button) throws Exception {
		offer.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		while (!WkAccessDialog.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedActivity();
		}
		WkAccessDialog activity = Robolectric.buildActivity(WkAccessDialog.class, started).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewTexts.find(dialog.getWindow().getDecorView(), button).performClick();
		assertTrue(activity.isFinishing());
		return activity;
	}

	/** Takes the offer, Android starts the WiFi SDK's service the SDK asked for, and the keyed hotspot connects. */
	private WifiConfiguration connectTrial(Notification offer) throws Exception {
		answerOffer(offer, "\u514d\u8d39\u8fde\u63a5");
		Intent service = shadowOf(app).getNextStartedService();
		while (!WifiService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildService(WifiService.class, service).create();
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		WifiConfiguration joined = null;
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			joined = c.networkId == shadowOf(wifi).getLastEnabledNetwork().first ? c : joined;
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(joined.networkId);
		shadowOf(wifi).setConnectionInfo(info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		return joined;
	}

	/** The trial's five minutes are over: the task its timer would run runs. */
	private void trialTimeOver() {
		notifications.cancelAll();
		WifiAccessManager.getInstance(app).new TrialExpiryTask().run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void offerShowsOnceADayAndConnectsToTheKeyedHotspot() throws Exception {
		server.hotspot(CAFE, "secret1");
		openMainScreen();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification offer = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("\u68c0\u6d4b\u5230\u4e00\u4e2a\u53ef\u63a5\u5165\u7684\u514d\u8d39Wi-Fi", offer.tickerText.toString());

		// the next scan the same day offers nothing more
		notifications.cancelAll();
		String accessKey = UserSettings.getInstance(app).getAk();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		answered(accessKey);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// "connect for free" joins the keyed hotspot with its key, not the stronger one
		answerOffer(offer, "\u514d\u8d39\u8fde\u63a5");
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		WifiConfiguration joined = null;
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			joined = c.networkId == shadowOf(wifi).getLastEnabledNetwork().first ? c : joined;
		}
		assertEquals("\"Cafe\"", joined.SSID);
		assertEquals("\"secret1\"", joined.preSharedKey);
	}

	@Test
	public void cancelKeepsTheOfferQuietForTheDay() throws Exception {
		server.hotspot(CAFE, "secret1");
		openMainScreen();
		Notification offer = shadowOf(notifications).getAllNotifications().get(0);
		notifications.cancelAll();
		// the offer came yesterday and is cancelled today
		PreferencesHelper.getPreferencesNamed(app, "wk_setting").edit()
				.putString("last_date_key", new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L))).commit();
		answerOffer(offer, "\u53d6\u6d88");

		String accessKey = UserSettings.getInstance(app).getAk();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		answered(accessKey);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void trialEndsWithTheKeyAppDownloadedForInstall() throws Exception {
		byte[] apk = "PK-wifi-key-app-of-the-trial".getBytes("UTF-8");
		server.put("/wifi/app.apk", apk, "application/vnd.android.package-archive");
		server.hotspot(CAFE, "secret1");
		openMainScreen();
		WifiConfiguration trial = connectTrial(shadowOf(notifications).getAllNotifications().get(0));
		waitFor(() -> server.requests("/wifi/app.apk").size() == 1 && !WifiService.isDownloading());

		trialTimeOver();
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification end = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("\u514d\u8d39Wi-Fi\u8bd5\u7528\u5df2\u7ed3\u675f.", end.tickerText.toString());
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			assertFalse(c.networkId == trial.networkId);
		}

		// "install without data charges" opens the installer with the downloaded app
		answerOffer(end, "\u514d\u6d41\u91cf\u5b89\u88c5");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file", install.getData().getScheme());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** The key app changed on the server after the SDK read its checksum: nothing is reported, so the trial doesn't end. */
	@Test
	public void keyAppWithOtherChecksumEndsNoTrial() throws Exception {
		server.put("/wifi/app.apk", "PK-wifi-key-app-v1".getBytes("UTF-8"), "application/vnd.android.package-archive");
		server.hotspot(CAFE, "secret1");
		openMainScreen();
		waitFor(() -> WifiService.sdkConfig != null);
		server.put("/wifi/app.apk", "PK-wifi-key-app-v2".getBytes("UTF-8"), "application/vnd.android.package-archive");
		WifiConfiguration trial = connectTrial(shadowOf(notifications).getAllNotifications().get(0));
		waitFor(() -> server.requests("/wifi/app.apk").size() == 1 && !WifiService.isDownloading());

		trialTimeOver();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		boolean kept = false;
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			kept |= c.networkId == trial.networkId;
		}
		assertTrue(kept);
	}

	@Test
	public void noKeyedHotspotOffersNothing() throws Exception {
		openMainScreen();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void unknownStyleClosesAtOnce() {
		WkAccessDialog activity = Robolectric.buildActivity(WkAccessDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), WkAccessDialog.class).putExtra("style", 7)).setup().get();
		assertTrue(activity.isFinishing());
	}
}
