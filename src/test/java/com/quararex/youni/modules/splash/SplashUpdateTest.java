package com.quararex.youni.modules.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.stubserver.SplashServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The splash picture: fetched by UpdateSplashService once a day, shown by the next splash screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashUpdateTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private SplashServer server;

	@Before
	public void startServer() throws Exception {
		server = new SplashServer();
		System.setProperty("youni.server", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("youni.server");
	}

	private SharedPreferences splash() {
		return context.getSharedPreferences("splash_setting", Context.MODE_PRIVATE);
	}

	/** The splash screen starts the update; the service runs it. */
	private Intent startSplash() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent update = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (UpdateSplashService.class.getName().equals(i.getComponent().getClassName())) {
				update = i;
			}
		}
		assertNotNull(update);
		return update;
	}

	private static void run(Intent update) {
		Robolectric.buildIntentService(UpdateSplashService.class, update).create().get().onHandleIntent(update);
	}

	@Test
	public void newPictureIsFetchedOnceADayAndShownNextTime() throws Exception {
		long now = System.currentTimeMillis();
		server.setAd(7, "spring.png", 0x3366cc, 1000, now, now + 86400000L, 3, 2000);
		run(startSplash());

		String path = splash().getString("splash_image_path", null);
		assertTrue(path.endsWith("/splash/spring.png"));
		assertTrue(new File(path).length() > 0);
		assertEquals(1000, splash().getLong("last_query_time", 0));
		assertEquals(3, splash().getInt("leave_count", 0));
		assertEquals(2000, splash().getLong("show_duration", 0));
		assertEquals("2", server.banners.get(0).get("position"));
		assertEquals("0", server.banners.get(0).get("timestamp"));

		// the same day: no request
		run(startSplash());
		assertEquals(1, server.banners.size());

		// the next splash screen shows it, and counts the showing
		SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView picture = (ImageView) ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 2000 && picture.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		// three showings: the splash of the second check and this one
		assertEquals(1, splash().getInt("leave_count", 0));
	}

	@Test
	public void aDayLaterNothingNewKeepsThePicture() throws Exception {
		splash().edit().putString("splash_image_path", "/kept.png").putLong("last_query_time", 1000)
				.putLong("last_active_time", System.currentTimeMillis() - 2 * 86400000L).commit();
		server.setAd(7, "spring.png", 0x3366cc, 1000, 0, 0, 3, 2000);
		Intent update = startSplash();
		run(update);
		assertEquals(1, server.banners.size());
		assertEquals("1000", server.banners.get(0).get("timestamp"));
		assertEquals("/kept.png", splash().getString("splash_image_path", null));
		// the check counts as done for today
		assertTrue(System.currentTimeMillis() - splash().getLong("last_active_time", 0) < 60000);
	}
}
