package com.quararex.youni.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quararex.stubserver.UpdateServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.utils.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The update check: the More tab's row asks the update server, a newer version opens its description. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private UpdateServer server;
	private ActivityController<YouniActivity> main;

	@Before
	public void startServer() throws Exception {
		server = new UpdateServer();
		System.setProperty("youni.server", server.getUrl());
		// the manager is the app's singleton: each test's app gets its own
		ReflectionHelpers.setStaticField(UpdateManager2.class, "instance", null);
	}

	@After
	public void stopServer() {
		if (main != null) {
			// its list loaders are stopped, so no late result reaches a later test
			main.pause().stop().destroy();
		}
		AccountUtils.clearAccount(context, false);
		System.clearProperty("youni.server");
		server.stop();
	}

	/** The update description screen the app opens, or null when none opens within 10 s. */
	private Intent descriptionOpened() throws InterruptedException {
		return descriptionOpened(500);
	}

	private Intent descriptionOpened(int polls) throws InterruptedException {
		for (int i = 0; i < polls; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (UpdateDescriptionActivity.class.getName().equals(next.getComponent().getClassName())) {
					return next;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** Checks once more and waits for the answer: null when no description opened 1 s after it. */
	private Intent check() throws InterruptedException {
		int before = server.getAnswered();
		UpdateManager2.getInstance().checkUpdate();
		for (int i = 0; i < 500 && server.getAnswered() == before; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return descriptionOpened(50);
	}

	private int installed() {
		return DeviceInfo.getVersionCode(context);
	}

	@Test
	public void moreTabsRowShowsWhatTheNewVersionBrings() throws Exception {
		// a forced update: shown even if another test's start, still routing, paused the prompts
		server.setLatest(installed() + 1, "2.0", "Faster chats", true);
		// a registered user's start: the main screen routes nowhere else
		AppContext.putPreference("first_open", "false");
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).putInt("wizard_version", 7).commit();
		main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		main.get().findViewById(R.id.update_in_about_view).performClick();

		Intent shown = descriptionOpened();
		UpdateDescriptionActivity description = Robolectric.buildActivity(UpdateDescriptionActivity.class, shown)
				.setup().get();
		assertEquals("Faster chats", ((TextView) description.findViewById(R.id.textTv)).getText().toString());
		description.findViewById(R.id.cancel).performClick();
		assertTrue(description.isFinishing());
	}

	@Test
	public void aNewVersionFoundAtTheStartShowsOnTheMoreTabsRow() throws Exception {
		server.setLatest(installed() + 1, "2.0", "Faster chats", false);
		// a signed-in user's start checks for an update by itself
		AccountUtils.saveAccount(context, "13900005678", "pt", "1001", "1");
		AppContext.putPreference("first_open", "false");
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).putInt("wizard_version", 7).commit();
		// the start's route reads this app's wizard version, not an earlier test's app's
		RegisterManager earlier = RegisterManager.getInstance();
		ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));
		try {
			main = Robolectric.buildActivity(YouniActivity.class,
					new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup();
			descriptionOpened();
		} finally {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
		}

		TextView row = (TextView) main.get().findViewById(R.id.update_in_about_view).findViewById(R.id.text);
		assertEquals("2.0", row.getText().toString());
	}

	@Test
	public void noNewerVersionShowsNothingAndAPausedCheckShowsOnlyAForcedUpdate() throws Exception {
		server.setLatest(installed(), "1.0", "Same", false);
		assertEquals(null, check());
		assertFalse(UpdateManager2.getInstance().hasUpdate());

		// the registration screens pause the manager: an update that can be put off waits
		UpdateManager2.getInstance().setPaused(true);
		server.setLatest(installed() + 1, "2.0", "Later", false);
		assertEquals(null, check());
		assertEquals(installed() + 1, PreferenceManager.getDefaultSharedPreferences(context).getInt("update_versioncode", 0));

		server.setLatest(installed() + 2, "3.0", "Must have", true);
		UpdateInfo forced = (UpdateInfo) check().getSerializableExtra("update_info");
		assertEquals("3.0", forced.versionName);
	}
}
