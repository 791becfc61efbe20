package com.quararex.aamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quararex.aamobile.activity.AAAppManagerActivity;
import com.quararex.aamobile.activity.AAWebViewActivity;
import com.quararex.aamobile.bean.AdInfo;
import com.quararex.aamobile.bean.PublicCustom;
import com.quararex.aamobile.core.ContextProvider;
import com.quararex.aamobile.view.AABannerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import com.quararex.stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AAMobileTest {
	private SdkServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		server.put("/aamobile/ads?key=key1", "{\"ads\":[{\"adId\":\"ad1\",\"appId\":\"app1\",\"adType\":\"banner\","
				+ "\"appName\":\"Game\",\"title\":\"Play\",\"clickUrl\":\"" + server.url("/aamobile/page.html?x=1")
				+ "\",\"packageName\":\"com.example.game\"}]}");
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

	/** The banner loads the key's ads, shows one, and a tap opens its page. */
	@Test
	public void bannerShowsAdAndOpensItsPage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AABannerView banner = new AABannerView(activity, "key1", new PublicCustom(), 1);
		activity.setContentView(banner);
		waitFor(() -> banner.getChildCount() > 0);
		assertEquals(1, banner.getChildCount());
		assertEquals("key1", server.requests("/aamobile/ads").get(0).params.get("key"));

		long now = SystemClock.uptimeMillis();
		banner.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AAWebViewActivity.class.getName(), started.getComponent().getClassName());

		AAWebViewActivity page = Robolectric.buildActivity(AAWebViewActivity.class, started).setup().get();
		WebView web = (WebView) ((LinearLayout) ((android.view.ViewGroup) page.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(1);
		String loaded = ((ShadowWebView) shadowOf(web)).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith(server.url("/aamobile/page.html?x=1&did=")));
	}

	/** On a high density screen the page's buttons are 47dp, not 47 pixels. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void webViewButtonsFollowTheDensity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AABannerView banner = new AABannerView(activity, "key1", new PublicCustom(), 1);
		activity.setContentView(banner);
		waitFor(() -> banner.getChildCount() > 0);
		long now = SystemClock.uptimeMillis();
		banner.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AAWebViewActivity page = Robolectric.buildActivity(AAWebViewActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		View back = page.findViewById(100004);
		assertEquals(94, back.getLayoutParams().width);
		assertEquals(94, page.findViewById(100000).getLayoutParams().height);
	}

	/** The web view without a URL closes at once. */
	@Test
	public void webViewWithoutUrlCloses() {
		Intent intent = new Intent(app, AAWebViewActivity.class).putExtra("com.quararex.aamobile.intent.extra.EXTRA_TITLE", "t");
		AAWebViewActivity page = Robolectric.buildActivity(AAWebViewActivity.class, intent).setup().get();
		assertTrue(page.isFinishing());
	}

	/** The install of an advertised app is reported once and the app is opened. */
	@Test
	public void installOfAdvertisedAppIsReported() throws Exception {
		ContextProvider.getInstance().setContext(app);
		AdInfo ad = AdInfo.fromJson(new JSONObject("{\"adId\":\"ad9\",\"appId\":\"a9\",\"packageName\":\"com.example.nine\"}"));
		AdRegistry.getInstance().add(ad);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.nine"));
		new com.quararex.aamobile.receiver.SnyuReceiver().onReceive(app, added);
		waitFor(() -> !server.requests("/aamobile/event").isEmpty());
		assertTrue(new String(server.requests("/aamobile/event").get(0).body).contains("event=ad_install"));
		assertNull(AdRegistry.getInstance().getAppKey("com.example.nine"));
	}

	/** The download screen: an unknown ad closes, a new download is started. */
	@Test
	public void appManagerStartsTheDownload() throws Exception {
		ContextProvider.getInstance().setContext(app);
		AAAppManagerActivity none = Robolectric.buildActivity(AAAppManagerActivity.class,
				new Intent(app, AAAppManagerActivity.class).putExtra("appKey", "nothing")).setup().get();
		assertTrue(none.isFinishing());

		AdInfo ad = AdInfo.fromJson(new JSONObject("{\"adId\":\"ad7\",\"appId\":\"a7\",\"appName\":\"Seven\","
				+ "\"downloadUrl\":\"" + server.url("/aamobile/a7.apk") + "\"}"));
		AdRegistry.getInstance().add(ad);
		AAAppManagerActivity screen = Robolectric.buildActivity(AAAppManagerActivity.class,
				new Intent(app, AAAppManagerActivity.class).putExtra("appKey", "ad7")).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals(0, ad.status);
		DownloadManager dm = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		assertNotNull(shadowOf(dm).getRequest(ad.downloadId));
		assertEquals(server.url("/aamobile/a7.apk"), shadowOf(shadowOf(dm).getRequest(ad.downloadId)).getUri().toString());
	}
}
