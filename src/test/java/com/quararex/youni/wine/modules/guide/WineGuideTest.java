package com.quararex.youni.wine.modules.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.quararex.stubserver.ApiServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The first visit to wine: the guide waits for the account's key, then opens the wine screen. */
@RunWith(RobolectricTestRunner.class)
public class WineGuideTest {
	// one tunnel for the class: the app keeps the tunnel's public key it was given once
	private static ApiServer api;
	private Context app;

	@BeforeClass
	public static void startServer() throws Exception {
		api = new ApiServer(new ChatServer("im.test"));
	}

	@AfterClass
	public static void stopServer() {
		api.stop();
		System.clearProperty("youni.server");
	}

	@After
	public void forgetAccount() {
		AccountUtils.clearCache();
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("youni.server", api.getUrl());
		app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		AppContext.putPreference("woa_version", "woa1.0");
		// the app's singleton keeps the context of the test that made it
		ReflectionHelpers.setStaticField(SecurityManager.class, "instance", null);
	}

	/** As ContactClickListener opens it for a user whose wine isn't set up yet. */
	private Activity openGuide() throws InterruptedException {
		Activity guide = Robolectric.buildActivity(WineGuideActivity.class, new Intent(app, WineGuideActivity.class))
				.setup().get();
		for (int i = 0; i < 200 && !guide.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return guide;
	}

	@Test
	public void contactsTabsWineRowOpensTheGuideUntilWineIsSetUp() throws Exception {
		AccountUtils.saveAccount(app, "13900000001", "pt1@youni", "100001", "p1");
		// the key its sign-in left: the main screen starts no key fetch whose late answer would
		// reach the next test's guide
		SecurityStorage.putPref(app, "server_des", "k5Ey51aW");
		app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		ActivityController<YouniActivity> c = Robolectric.buildActivity(YouniActivity.class,
				new Intent(app, YouniActivity.class).putExtra("param_youni_index", 1)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) c.get().findViewById(R.id.contact_listview);
		shadowOf(list).populateItems();
		int row = 0;
		while (!Integer.valueOf(2).equals(list.getChildAt(row).getTag())) {
			row++;
		}
		list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, 0);
		assertEquals(WineGuideActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		app.getSharedPreferences("wine_settings", 0).edit().putBoolean("is_setup", true).commit();
		list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, 0);
		assertEquals(WineMainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
	}

	@Test
	public void registeredUserIsSetUpAndTakenToTheWineScreen() throws Exception {
		HttpURLConnection lookup = (HttpURLConnection) new URL(api.getUrl() + "/ur.do?phone=13900000001").openConnection();
		assertEquals(200, lookup.getResponseCode());
		AccountUtils.saveAccount(app, "13900000001", "pt1@youni", "100001", "p1");
		Activity guide = openGuide();
		assertTrue(guide.isFinishing());
		assertEquals(WineMainActivity.class.getName(), shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.getSharedPreferences("wine_settings", 0).getBoolean("is_setup", false));
	}

	@Test
	public void withoutTheKeyTheGuideGivesUp() throws Exception {
		// the tunnel refuses a number it has no account for
		AccountUtils.saveAccount(app, "13900000009", "pt9@youni", "100009", "p1");
		Activity guide = openGuide();
		assertTrue(guide.isFinishing());
		assertEquals(app.getString(R.string.update_network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf((Application) app).getNextStartedActivity());
		assertFalse(app.getSharedPreferences("wine_settings", 0).getBoolean("is_setup", false));
	}
}
