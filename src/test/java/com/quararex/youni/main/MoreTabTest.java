package com.quararex.youni.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewTexts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The More tab: each entry opens its screen, and the screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private ServiceController<ContactsService> contactsService;

	@Before
	public void bindContactsService() {
		// Robolectric binds no service by itself: the backup screens' contacts service is handed in
		contactsService = Robolectric.buildService(ContactsService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ContactsService.class), contactsService.get().onBind(null));
	}

	@After
	public void endContactsService() {
		// its sync timer would otherwise sync a later test's account
		contactsService.destroy();
		AccountUtils.clearAccount(context, false);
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

	private static Activity start(Intent intent) {
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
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
	public void itsScreensShowATitleOnEveryRowAndAWordOnEveryButton() throws Exception {
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		// signed in: the backup's contact buttons wait for an account
		AccountUtils.saveAccount(context, "13900005678", "pt", "1001", "1");
		ActivityController<YouniActivity> controller = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		int[] entries = { R.id.settings_ui, R.id.settings_remind, R.id.backup, R.id.setting_wine, R.id.webyouni,
				R.id.settings_advanced };
		List<String> blank = new ArrayList<String>();
		// the web client's settings, the contact backup's dialogs and the archive screen hold only the views their code uses
		List<String> unused = new ArrayList<String>();
		for (int entry : entries) {
			controller.get().findViewById(entry).performClick();
			Activity screen = open(blank);
			if (screen instanceof WebYouniLoginActivity) {
				screen.findViewById(R.id.setBtn).performClick();
				collectUnused(open(blank).findViewById(android.R.id.content), unused, "back", "webyouni_sync_chat_tv",
						"webyouni_sync_groupchat_tv", "webyouni_sync_only_wifi_tv");
			} else if (screen instanceof BackupActivity) {
				screen.findViewById(R.id.backup_body).performClick();
				Dialog dialog = ShadowDialog.getLatestDialog();
				collectBlank(dialog.getWindow().getDecorView(), "backup dialog", blank);
				collectUnused(dialog.findViewById(android.R.id.content), unused, "fetching", "backup_info",
						"backup_info_msg", "ok", "midSpacer", "cancel");
				// the restore waits until the backup server (none here) has answered the backup dialog
				for (int i = 0; i < 1000 && dialog.findViewById(R.id.fetching).getVisibility() != View.GONE; i++) {
					Thread.sleep(20);
					shadowOf(Looper.getMainLooper()).idle();
				}
				dialog.findViewById(R.id.cancel).performClick();
				screen.findViewById(R.id.restore_body).performClick();
				dialog = ShadowDialog.getLatestDialog();
				collectBlank(dialog.getWindow().getDecorView(), "restore dialog", blank);
				collectUnused(dialog.findViewById(android.R.id.content), unused, "fetching", "backup_info",
						"backup_info_msg", "ok", "cancel");
				dialog.findViewById(R.id.cancel).performClick();
			} else if (screen instanceof SettingsAdvancedActivity) {
				ListView list = (ListView) screen.findViewById(R.id.list);
				shadowOf(list).populateItems();
				list.performItemClick(list.getChildAt(4), 4, 4);
				open(blank).findViewById(R.id.check_archive).performClick();
				Activity archive = open(blank);
				// its background (the archive list's and the service messages' too) is light under the default dark words
				assertTrue(Color.luminance(((BitmapDrawable) archive.findViewById(R.id.root_view).getBackground()).getBitmap()
						.getPixel(0, 0)) > 0.5f);
				// the range row says what it opens: the dialog of the messages kept per conversation
				String range = ((TextView) ((ViewGroup) archive.findViewById(R.id.change_range)).getChildAt(0)).getText().toString();
				archive.findViewById(R.id.change_range).performClick();
				assertTrue(range, ViewTexts.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), range) != null);
				collectUnused(archive.findViewById(android.R.id.content), unused, "back", "btn_archive",
						"btn_archive_text", "progress", "arrow_progress", "sms_archive_count", "sms_other_count",
						"archive_count", "archive_count_container", "percent_final", "percent_final_container",
						"change_range", "ar_auto_check", "archive_container1", "archive_container2",
						"archive_container3", "btn_setting", "ar_result", "ar_desc_detail", "tab_title");
			}
		}
		assertEquals("[]", blank.toString());
		assertEquals("[]", unused.toString());
		controller.pause().stop().destroy();
	}

	/** Starts the screen the app asked for last, and adds its blank rows and buttons to blank. */
	private static Activity open(List<String> blank) {
		Activity screen = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		collectBlank(screen.getWindow().getDecorView(), screen.getClass().getSimpleName(), blank);
		return screen;
	}

	/** Adds each view of the layout shown in content whose id is not among ids, but for the words of a clickable view, to unused. */
	private static void collectUnused(View content, List<String> unused, String... ids) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) content).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			collectUnused(layout.getChildAt(i), false, Arrays.asList(ids), unused);
		}
	}

	private static void collectUnused(View view, boolean label, List<String> ids, List<String> unused) {
		String id = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
		if (!ids.contains(id) && !(label && view instanceof TextView)) {
			unused.add(id);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectUnused(((ViewGroup) view).getChildAt(i), view.hasOnClickListeners(), ids, unused);
			}
		}
	}

	/** Adds each shown row that has no title, and each shown button that has no word, to blank. */
	private static void collectBlank(View view, String screen, List<String> blank) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		boolean row = view instanceof SettingsItemView;
		if ((row || view.hasOnClickListeners()) && !(view instanceof ImageView)
				&& !showsWords(row ? view.findViewById(R.id.title) : view)) {
			blank.add(screen + ":"
					+ (view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId())));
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
