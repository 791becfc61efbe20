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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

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
		ActivityController<YouniActivity> controller = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup();
		YouniActivity main = controller.get();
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
		controller.pause().stop().destroy();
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

	@Test
	public void itsScreensShowATitleOnEveryRowAndAWordOnEveryButton() {
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		ActivityController<YouniActivity> controller = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Object[][] entries = { { R.id.settings_ui, SettingsUiActivity.class },
				{ R.id.settings_remind, SettingsRemindActivity.class }, { R.id.backup, BackupActivity.class },
				{ R.id.setting_wine, SettingsWineActivity.class }, { R.id.webyouni, WebYouniLoginActivity.class } };
		List<String> blank = new ArrayList<String>();
		for (Object[] entry : entries) {
			controller.get().findViewById((Integer) entry[0]).performClick();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(((Class<?>) entry[1]).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			collectBlank(screen.getWindow().getDecorView(), screen, blank);
		}
		assertEquals("[]", blank.toString());
		controller.pause().stop().destroy();
	}

	/** Adds each shown row that has no title, and each shown button that has no word, to blank. */
	private static void collectBlank(View view, Activity screen, List<String> blank) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		boolean row = view instanceof SettingsItemView;
		if ((row || view.hasOnClickListeners()) && !(view instanceof ImageView)
				&& !showsWords(row ? view.findViewById(R.id.title) : view)) {
			blank.add(screen.getClass().getSimpleName() + ":"
					+ (view.getId() == View.NO_ID ? view.toString() : screen.getResources().getResourceEntryName(view.getId())));
		}
		if (view instanceof ViewGroup && !row) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectBlank(((ViewGroup) view).getChildAt(i), screen, blank);
			}
		}
	}

	private static boolean showsWords(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().trim().length() > 0;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && showsWords(child)) {
					return true;
				}
			}
		}
		return false;
	}
}
