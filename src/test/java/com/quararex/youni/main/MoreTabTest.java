package com.quararex.youni.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import com.quararex.youni.login.LoginActivity;
import com.quararex.youni.modules.plugin.BaiBaoActivity;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.services.ContactsService;
import com.quararex.youni.update.UpdateManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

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

	@Test
	public void toolsAccountAndBetaEntries() {
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		ActivityController<YouniActivity> main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.clearNextStartedActivities();

		main.get().findViewById(R.id.more_plugin_tools).performClick();
		assertEquals(BaiBaoActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		// a guest's account row leads to the sign-in
		main.get().findViewById(R.id.snda_pass).performClick();
		Intent login = app.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("international", false));
		ReflectionHelpers.setStaticField(UpdateManager2.class, "instance", null);

		// beta updates: stored inverted, 0 is on
		SettingsItemView beta = (SettingsItemView) main.get().findViewById(R.id.update_beta_version);
		beta.performClick();
		assertTrue(beta.isChecked());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("update_beta_version", 1));
		beta.performClick();
		assertFalse(beta.isChecked());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("update_beta_version", 0));
		main.pause().stop().destroy();
	}
}
