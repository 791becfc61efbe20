package com.quararex.youni.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.activities.SettingsAboutUsActivity;
import com.quararex.youni.activities.SettingsAdvancedActivity;
import com.quararex.youni.activities.SettingsRemindActivity;
import com.quararex.youni.activities.SettingsUiActivity;
import com.quararex.youni.activities.SettingsWineActivity;
import com.quararex.youni.activities.TopBackgroundListActivity;
import com.quararex.youni.activities.WebYouniLoginActivity;
import com.quararex.youni.services.ContactsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The More tab: each entry opens its screen, and the screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void bindContactsService() {
		// Robolectric binds no service by itself: the backup screens' contacts service is handed in
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ContactsService.class),
				Robolectric.buildService(ContactsService.class).create().get().onBind(null));
	}

	@Test
	public void entriesOpenTheirScreens() {
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		YouniActivity main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Object[][] entries = { { R.id.settings_ui, SettingsUiActivity.class },
				{ R.id.settings_remind, SettingsRemindActivity.class },
				{ R.id.settings_advanced, SettingsAdvancedActivity.class }, { R.id.backup, BackupActivity.class },
				{ R.id.about, SettingsAboutUsActivity.class }, { R.id.setting_wine, SettingsWineActivity.class },
				{ R.id.webyouni, WebYouniLoginActivity.class } };
		for (Object[] entry : entries) {
			main.findViewById((Integer) entry[0]).performClick();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
			Robolectric.buildActivity(((Class<?>) entry[1]).asSubclass(Activity.class), next).setup();
		}
	}

	@Test
	public void advancedSettingsAndSkinOpenTheirScreens() {
		SettingsAdvancedActivity advanced = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup().get();
		ListView list = (ListView) advanced.findViewById(R.id.list);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			start(next);
		}
		SettingsUiActivity ui = Robolectric.buildActivity(SettingsUiActivity.class).setup().get();
		ui.findViewById(R.id.top_background_settings).performClick();
		Intent skin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TopBackgroundListActivity.class.getName(), skin.getComponent().getClassName());
		start(skin);
	}

	private static void start(Intent intent) {
		try {
			Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
