package com.jalbedor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.jalbedor.adsdk.banner.AdView;
import com.jalbedor.adsdk.banner.InAppWebView;
import com.jalbedor.adsdk.notification.FileDownloadUtils;
import com.jalbedor.adsdk.notification.PullNotificationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.quararex.stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
	private SdkServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The contacts list's banner: the ad server's page for the space is shown. */
	@Test
	public void bannerShowsTheAdOfItsSpace() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AdView adView = new AdView("YOUR_AD_APP_ID", activity, "YOUR_AD_SPACE_ID", true, true);
		waitFor(() -> adView.getVisibility() == View.VISIBLE);

		WebView web = (WebView) adView.getChildAt(0);
		assertEquals(server.url("/ad/YOUR_AD_SPACE_ID.html"), ((ShadowWebView) shadowOf(web)).getLastLoadedUrl());
		JSONObject request = new JSONObject(SdkServer.decryptAdRequest(
				server.requests("/banner.aspx").get(0).params.get("requestJson"), Util.KEY));
		assertEquals("YOUR_AD_APP_ID", request.getString("appKey"));
	}

	/** A tap on an in-app banner opens the ad in the SDK's web view. */
	@Test
	public void tappedBannerOpensInAppWebView() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AdView adView = new AdView("YOUR_AD_APP_ID", activity, "space2", true, true);
		waitFor(() -> adView.getAdResponse() != null);
		WebView web = (WebView) adView.getChildAt(0);
		((ShadowWebView) shadowOf(web)).getWebViewClient().shouldOverrideUrlLoading(web, server.url("/ad/landing.html"));

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(InAppWebView.class.getName(), started.getComponent().getClassName());
		InAppWebView page = Robolectric.buildActivity(InAppWebView.class, started).setup().get();
		WebView pageView = (WebView) page.findViewById(page.getResourseIdByName(page.getPackageName(), "id", "web_view"));
		assertEquals(server.url("/ad/landing.html"), ((ShadowWebView) shadowOf(pageView)).getLastLoadedUrl());
	}

	/** Without an answer from the ad server no banner shows. */
	@Test
	public void bannerStaysHiddenWhenTheServerFails() throws Exception {
		server.stop();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AdView adView = new AdView("YOUR_AD_APP_ID", activity, "space3", true, true);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adView.getVisibility());
		server = SdkServer.start();
	}

	/** A network change pulls the notification of the publisher's ads. */
	@Test
	public void networkChangePullsNotification() throws Exception {
		server.put("/ad/icon.png", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
				"src/main/res/drawable/ad_snyu_icon_bg.png")), "image/png");
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf((android.app.Application) context).getNextStartedService();
		assertEquals(PullNotificationService.class.getName(), service.getComponent().getClassName());
		assertEquals(PullNotificationService.TASK_NOTIFY_KEY_ACTION, service.getAction());

		Robolectric.buildIntentService(PullNotificationService.class, service).create().handleIntent();
		assertEquals(1, server.requests("/pull.aspx").size());
		JSONObject request = new JSONObject(SdkServer.decryptAdRequest(
				server.requests("/pull.aspx").get(0).params.get("requestJson"), Util.KEY));
		assertEquals("YOUR_AD_APP_ID", request.getString("appKey"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	/** A finished download of the ad SDK is handed to the installer. */
	@Test
	public void finishedDownloadIsInstalled() {
		FileDownloadUtils.addFileRecord(42L, "/SNDA_ADS/ad.apk");
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf((android.app.Application) context).getNextStartedActivity();
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().toString().endsWith("/SNDA_ADS/ad.apk"));
	}

	/** The app's start registers with the ad SDK's log server. */
	@Test
	public void initSdkSendsInitLog() throws Exception {
		Util.initSDK(context);
		waitFor(() -> !server.requests("/log.aspx").isEmpty());
		JSONObject log = new JSONObject(SdkServer.decryptAdRequest(
				server.requests("/log.aspx").get(0).params.get("requestJson"), "KEY_HERE"));
		assertEquals("Init", log.getString("LogType"));
		assertEquals(context.getPackageName(), log.getString("packagename"));
	}
}
