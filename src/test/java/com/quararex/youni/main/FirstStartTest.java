/*
 * Runs StartupHelper while local_storage_restored still reads "false", pops the service intent it
 * recorded and hands it to InitializeIntentService by hand, since Robolectric only records
 * startService calls and runs no service. The flag must then read "true". After it is reset, an
 * intent with another action must leave it "false".
 */
package com.quararex.youni.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quararex.youni.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start's one-time work: StartupHelper hands the restore to InitializeIntentService. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void startupRestoresLocalStorageOnce() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("false", AppContext.getPreference("local_storage_restored", "false"));

		new StartupHelper().run();
		// getNextStartedService pops the oldest recorded startService intent, or null when none
		// was started.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(InitializeIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals("ACTION_YOUNI_OPEN_INITIALIZE", started.getAction());

		Robolectric.buildIntentService(InitializeIntentService.class, started).handleIntent();
		assertEquals("true", AppContext.getPreference("local_storage_restored", "false"));

		// Another intent leaves the restore alone.
		AppContext.putPreference("local_storage_restored", "false");
		Robolectric.buildIntentService(InitializeIntentService.class, new Intent("other")).handleIntent();
		assertEquals("false", AppContext.getPreference("local_storage_restored", "false"));
	}
}
