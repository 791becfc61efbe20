package com.quararex.youni.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.quararex.stubserver.ApiServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.findfriend.ProfileItem;
import com.quararex.youni.modules.contacts.AddressBook;
import com.quararex.youni.modules.minipage.EditTextActivity;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.minipage.MinipageAddMoreActivity;
import com.quararex.youni.modules.minipage.MinipageContactGroupSettingActivity;
import com.quararex.youni.modules.minipage.MinipageCustomStringActivity;
import com.quararex.youni.modules.minipage.MinipageEditPage;
import com.quararex.youni.modules.minipage.MinipageTagSettingsActivity;
import com.quararex.youni.modules.minipage.TagEntry;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.services.ContactsService;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.sprite.setting.SpriteSettings;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.ViewTexts;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The account's mini page profile, fetched from the account server when the More tab has none. */
@RunWith(RobolectricTestRunner.class)
public class MiniPageProfileTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<YouniActivity> main;

	@After
	public void forgetAccount() {
		if (main != null) {
			// its loaders are stopped, so no late result reaches a later test
			main.pause().stop().destroy();
		}
		AccountUtils.clearCache();
		ReflectionHelpers.setStaticField(AppContext.class, "preferences", null);
	}

	@Test
	public void moreTabShowsTheSexOfTheServersProfile() throws Exception {
		ApiServer api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		AccountUtils.saveAccount(app, "13900000041", "pt41@youni", "100041", "p1");
		api.putProfileField(NumberFormatUtils.formatPhone("13900000041"), "sys_p_000", "Sex",
				app.getString(R.string.minipage_sex_female));
		app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(app, YouniActivity.class).putExtra("param_youni_index", 3)).setup();
		View sex = main.get().findViewById(R.id.sexIv);
		for (int i = 0; i < 400 && sex.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, sex.getVisibility());
		assertEquals(R.drawable.icon_female, shadowOf(((android.widget.ImageView) sex).getDrawable()).getCreatedFromResId());
		api.stop();
	}

	/** A contact's wall shows the fields that the contact published on its mini page. */
	@Test
	public void contactsWallShowsThePublishedProfile() throws Exception {
		ApiServer api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		AccountUtils.saveAccount(app, "13900000042", "pt42@youni", "100042", "p1");
		// a field of its own making, which only the mini page carries
		api.putProfileField("13900000043", "key__1700000000000", "Club", "Lakeside Chess");
		try {
			Activity wall = Robolectric.buildActivity(UserInfoWallActivity.class,
					new Intent(app, UserInfoWallActivity.class).putExtra("name", "Zhao").putExtra("mobile", "13900000043"))
					.setup().get();
			assertNotNull(waitForText(wall, "Lakeside Chess"));
		} finally {
			api.stop();
		}
	}

	/** My profile's company, edited on its screen, is kept by the server and shows on another account's wall of me. */
	@Test
	public void editedProfileShowsOnAnotherAccountsWall() throws Exception {
		final ApiServer api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		AccountUtils.saveAccount(app, "13900000044", "pt44@youni", "100044", "p1");
		try {
			// the More tab's header opens my profile
			MyProfileActivity mine = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
			ListView rows = (ListView) mine.findViewById(R.id.list);
			int company = 0;
			while (!"sys_p_003".equals(((ProfileEntry) rows.getAdapter().getItem(company)).key)) {
				company++;
			}
			rows.performItemClick(null, company, company);
			Intent open = shadowOf(mine).getNextStartedActivityForResult().intent;
			EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, open).setup().get();
			((EditText) edit.findViewById(R.id.edit)).setText("Harbour Works");
			edit.findViewById(R.id.finish).performClick();
			shadowOf(mine).receiveResult(open, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
			OnlineAccount.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Harbour Works".equals(api.getProfileValue("13900000044", "sys_p_003"));
				}
			});

			// another account on this phone opens my wall
			AccountUtils.saveAccount(app, "13900000045", "pt45@youni", "100045", "p1");
			Activity wall = Robolectric.buildActivity(UserInfoWallActivity.class,
					new Intent(app, UserInfoWallActivity.class).putExtra("name", "Qian").putExtra("mobile", "13900000044"))
					.setup().get();
			assertNotNull(waitForText(wall, "Harbour Works"));
		} finally {
			api.stop();
		}
	}

	/** The main screen's start fetches the profile catalogue and my groups: my profile's fields take its names, a contact's wall its group. */
	@Test
	public void catalogueAndGroupsFetchedAtStartNameTheFields() throws Exception {
		ApiServer api = new ApiServer(new ChatServer("im.test"), AppInfo.getAppLabel(app));
		System.setProperty("youni.server", api.getUrl());
		AccountUtils.saveAccount(app, "13900000046", "pt46@youni", "100046", "p1");
		api.putCatalogue("profiles", "sys_p_000", "Gender");
		api.putCatalogue("profiles", "sys_p_003", "Employer");
		api.putGroup("100046", "g_7", "Climbing", "13900000047");
		// not the first open, which routes to registration, the wizard and the desktop guide in place of the start's work
		app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).putInt("wizard_version", 7).commit();
		AppContext.putPreference("first_open", "false");
		SpriteSettings.advanceOpenTimes(SpriteSettings.getSettingsPrefs(app));
		// the start's route reads this app's wizard version, not an earlier test's app's
		RegisterManager earlier = RegisterManager.getInstance();
		ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));
		try {
			main = Robolectric.buildActivity(YouniActivity.class, new Intent(app, YouniActivity.class)).setup();
			OnlineAccount.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "1".equals(app.getSharedPreferences("ui", 0).getString("minipage_groups_initialized", null));
				}
			});
			MyProfileActivity mine = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
			ListView rows = (ListView) mine.findViewById(R.id.list);
			shadowOf(rows).populateItems();
			assertNotNull(ViewTexts.find(rows, "Employer"));
			assertNotNull(ViewTexts.find(rows, "Gender"));

			Activity wall = Robolectric.buildActivity(UserInfoWallActivity.class,
					new Intent(app, UserInfoWallActivity.class).putExtra("name", "Sun").putExtra("mobile", "13900000047"))
					.setup().get();
			assertNotNull(waitForText(wall, "Climbing"));
		} finally {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
			api.stop();
		}
	}

	/** Tags, a relationship, a group and two fields edited for a contact reach the server as the account's own, once the edit page closes. */
	@Test
	public void aContactsEditsReachTheServerForTheAccount() throws Exception {
		final ApiServer api = new ApiServer(new ChatServer("im.test"), AppInfo.getAppLabel(app));
		System.setProperty("youni.server", api.getUrl());
		AccountUtils.saveAccount(app, "13900000048", "pt48@youni", "100048", "p1");
		AddressBook.install().add("Zhou Ba", "13900000049");
		app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false)
				.putString("minipage_default_groups", "[{\"id\":\"sys_g_001\",\"n\":\"Family\"}]").commit();
		main = Robolectric.buildActivity(YouniActivity.class, new Intent(app, YouniActivity.class).putExtra("param_youni_index", 1)).setup();
		// the main screen binds the contacts service, which Android then creates
		final Intent[] bound = new Intent[1];
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				bound[0] = next != null && ContactsService.class.getName().equals(next.getComponent().getClassName()) ? next : bound[0];
				return bound[0] != null;
			}
		});
		ServiceController<ContactsService> service = Robolectric.buildService(ContactsService.class, bound[0]).create();
		try {
			// the contact's wall, then its menu's edit
			Activity wall = Robolectric.buildActivity(UserInfoWallActivity.class,
					new Intent(app, UserInfoWallActivity.class).putExtra("name", "Zhou Ba").putExtra("mobile", "13900000049")).setup().get();
			OnlineAccount.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return MiniPageContactHelper.getScontactTimestamp(new TagEntry("13900000049", null)) != 0;
				}
			});
			wall.findViewById(R.id.btn_more_menu).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_edit_contact).performClick();
			ActivityController<MinipageEditPage> editing = Robolectric.buildActivity(MinipageEditPage.class,
					shadowOf(wall).getNextStartedActivityForResult().intent).setup();
			MinipageEditPage edit = editing.get();
			waitForText(edit, "\u5355\u4f4d");
			// a tag
			edit.findViewById(R.id.label_add_more).performClick();
			Activity tags = answer(edit, MinipageTagSettingsActivity.class);
			GridView firstPage = (GridView) ((ViewGroup) tags.findViewById(R.id.default_tag_page)).getChildAt(0);
			String tag = (String) firstPage.getAdapter().getItem(0);
			firstPage.performItemClick(null, 0, 0);
			finish(edit, tags, tags.findViewById(R.id.ok));
			// a relationship: Father, with the person picked for it
			edit.findViewById(R.id.circle_add_more).performClick();
			Activity relations = answer(edit, MinipageAddMoreActivity.class);
			finish(edit, relations, (View) ViewTexts.find(relations.findViewById(R.id.add_list), "Father").getParent());
			shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
					.putExtra("recipients_numbers", new String[] { "13900000050" }).putExtra("recipients_names", new String[] { "Zhou Jr" }));
			// a group
			edit.findViewById(R.id.group_item).performClick();
			Activity groups = answer(edit, MinipageContactGroupSettingActivity.class);
			ListView list = (ListView) groups.findViewById(R.id.minipage_current_group_list);
			waitForText(groups, "Family");
			((CheckBox) ((View) ViewTexts.find(list, "Family").getParent()).findViewById(R.id.check_box)).setChecked(true);
			finish(edit, groups, groups.findViewById(R.id.set_contact_group_ok));
			// two fields of the profile
			String[][] fields = { { "\u5355\u4f4d", "Harbour Works" }, { "\u90ae\u7bb1", "zhou@mail.example" } };
			for (String[] field : fields) {
				View row = ViewTexts.find(edit.findViewById(R.id.profile_container), field[0]);
				while (!(row instanceof ProfileItem)) {
					row = (View) row.getParent();
				}
				row.performClick();
				Activity text = answer(edit, MinipageCustomStringActivity.class);
				((EditText) text.findViewById(R.id.group_name)).setText(field[1]);
				finish(edit, text, text.findViewById(R.id.ok));
			}
			edit.findViewById(R.id.ok).performClick();
			for (int i = 0; i < 1000 && !edit.isFinishing(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			editing.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			final String[] kept = new String[4];
			OnlineAccount.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					kept[0] = api.getNotes("100048", "13900000049", "tag");
					kept[1] = api.getNotes("100048", "13900000049", "circle");
					kept[2] = api.getNotes("100048", "13900000049", "profile_c");
					kept[3] = api.getGroups("100048");
					return kept[1] != null && kept[1].contains("Father") && kept[2].contains("zhou@mail.example") && kept[3].contains("13900000049");
				}
			}, 20);
			assertEquals(tag, kept[0]);
			assertTrue(kept[1], kept[1].contains("Father") && kept[1].contains("13900000050"));
			assertTrue(kept[2], kept[2].contains("Harbour Works"));
			assertTrue(kept[3], kept[3].contains("Family"));
			// the contact's own published profile is its phone's alone
			assertNull(api.getProfileValue("13900000049", "sys_p_003"));
		} finally {
			Thread sync = ReflectionHelpers.getField(service.get(), "syncThread");
			service.destroy();
			if (sync != null) {
				sync.join(5000);
			}
			api.stop();
		}
	}

	/** The screen that the page opened for a result, created. */
	private static Activity answer(Activity page, Class<? extends Activity> screen) {
		Intent open = shadowOf(page).peekNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(screen, open).setup().get();
	}

	/** Taps the screen's view, waits for the screen to finish and hands its result to the page. */
	private static void finish(Activity page, Activity screen, View tapped) throws InterruptedException {
		tapped.performClick();
		for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view that shows the text once it shows (ten seconds at most), or null. */
	static View waitForText(Activity screen, String text) throws InterruptedException {
		View root = screen.getWindow().getDecorView();
		for (int i = 0; i < 200 && ViewTexts.find(root, text) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ViewTexts.find(root, text);
	}
}
