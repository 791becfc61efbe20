package com.quararex.youni.modules.minipage;

import com.quararex.youni.utils.ViewTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.providers.Threads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The personal page: its tags picked on the tag screen, its groups, a custom text's checks, and the birthday alarm. */
@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void tagsPickedOnTheTagScreenShowOnTheEditPage() {
		// as the contacts tab's sheet opens it
		MinipageEditPage edit = Robolectric.buildActivity(MinipageEditPage.class,
				new Intent(context, MinipageEditPage.class).putExtra("name", "Qian Ba").putExtra("mobile", "13800002222"))
				.setup().get();
		edit.findViewById(R.id.label_add_more).performClick();
		ShadowActivity.IntentForResult open = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MinipageTagSettingsActivity.class.getName(), open.intent.getComponent().getClassName());

		MinipageTagSettingsActivity tags = Robolectric.buildActivity(MinipageTagSettingsActivity.class, open.intent)
				.setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) tags.findViewById(R.id.default_tag_page);
		GridView firstPage = (GridView) pager.getChildAt(0);
		String first = (String) firstPage.getAdapter().getItem(0);
		firstPage.performItemClick(null, 0, 0);
		assertEquals(tags.getString(R.string.minipage_tag_settings_tag_number, 1),
				((TextView) tags.findViewById(R.id.tag_number)).getText().toString());
		// the chosen tag's words read on its colour
		GridView chosen = (GridView) tags.findViewById(R.id.tag_grid);
		shadowOf(chosen).populateItems();
		TextView chosenName = (TextView) chosen.getChildAt(0).findViewById(R.id.tag_name);
		assertEquals(first, chosenName.getText().toString());
		assertTrue(ViewTexts.contrast(chosenName, chosen.getChildAt(0)) >= 4.5);
		tags.findViewById(R.id.ok).performClick();
		Intent result = shadowOf(tags).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
		assertArrayEquals(new String[] { first }, result.getStringArrayExtra("extra_tag_list"));

		shadowOf(edit).receiveResult(open.intent, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("the tag is shown", ViewTexts.find(edit.findViewById(R.id.label_container_outer), first));
	}

	@Test
	public void aGroupTickedOnTheGroupScreenHoldsTheContact() throws Exception {
		context.getSharedPreferences("ui", 0).edit()
				.putString("minipage_default_groups", "[{\"id\":\"family\",\"n\":\"Family\"}]").commit();
		MinipageEditPage edit = Robolectric.buildActivity(MinipageEditPage.class,
				new Intent(context, MinipageEditPage.class).putExtra("name", "Sun Jiu").putExtra("mobile", "13800002424"))
				.setup().get();
		edit.findViewById(R.id.group_item).performClick();
		Intent open = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MinipageContactGroupSettingActivity.class.getName(), open.getComponent().getClassName());
		MinipageContactGroupSettingActivity groups = Robolectric.buildActivity(MinipageContactGroupSettingActivity.class, open)
				.setup().get();
		android.widget.ListView list = (android.widget.ListView) groups.findViewById(R.id.minipage_current_group_list);
		for (int i = 0; i < 1000 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(list).populateItems();
		View family = ViewTexts.find(list, "Family");
		assertNotNull("the default group is offered", family);
		((android.widget.CheckBox) ((View) family.getParent()).findViewById(R.id.check_box)).setChecked(true);
		groups.findViewById(R.id.set_contact_group_ok).performClick();
		for (int i = 0; i < 1000 && !groups.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
		java.util.ArrayList<TagGroup> of = MiniPageContactHelper.getGroupsOfContact(new TagEntry("13800002424", null));
		assertEquals(1, of.size());
		assertEquals("Family", of.get(0).label);
	}

	/** The edit page's group line, then "manage": the built-in groups and an added one by name; a picked group's panel. */
	@Test
	public void groupSettingsListTheGroupsByNameAndOpenThePanelOfThePickedOne() throws Exception {
		// the built-in groups as the start keeps them (MiniPageManager.initDefaultData)
		context.getSharedPreferences("ui", 0).edit().putString("minipage_default_groups",
				"[{\"id\":\"sys_g_001\",\"n\":\"\u5bb6\u4eba\"},{\"id\":\"sys_g_002\",\"n\":\"\u670b\u53cb\"}]").commit();
		MinipageEditPage edit = Robolectric.buildActivity(MinipageEditPage.class,
				new Intent(context, MinipageEditPage.class).putExtra("name", "Zhou Qi").putExtra("mobile", "13800002626")).setup().get();
		edit.findViewById(R.id.group_item).performClick();
		Activity groups = Robolectric.buildActivity(MinipageContactGroupSettingActivity.class,
				shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
		groups.findViewById(R.id.set_contact_group).performClick();
		MinipageGroupSettingsActivity manage = Robolectric.buildActivity(MinipageGroupSettingsActivity.class,
				shadowOf(groups).getNextStartedActivityForResult().intent).setup().get();
		android.widget.ListView list = (android.widget.ListView) manage.findViewById(R.id.minipage_group_list);
		for (int i = 0; i < 500 && list.getAdapter().getCount() < 3; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the loading dialog closes", org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
		View panel = manage.findViewById(R.id.minipage_group_settings_btn_panel);
		assertEquals(View.GONE, panel.getVisibility());
		View add = list.getAdapter().getView(2, null, list).findViewById(R.id.minipage_add_group);
		assertEquals(manage.getString(R.string.minipage_group_settings_add_group),
				((TextView) add.findViewById(R.id.minipage_foot_text)).getText().toString());
		add.performClick();
		Intent name = shadowOf(manage).getNextStartedActivityForResult().intent;
		MinipageCustomStringActivity page = Robolectric.buildActivity(MinipageCustomStringActivity.class, name).setup().get();
		((EditText) page.findViewById(R.id.group_name)).setText("Hikers");
		page.findViewById(R.id.ok).performClick();
		shadowOf(manage).receiveResult(name, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		shadowOf(list).populateItems();
		for (String shown : new String[] { "\u5bb6\u4eba (0)", "\u670b\u53cb (0)", "Hikers (0)" }) {
			assertNotNull(shown, ViewTexts.find(list, shown));
		}
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("\u670b\u53cb", ((TextView) panel.findViewById(R.id.btn_panel_title)).getText().toString());
	}

	/** "Add to the profile" lists each field on its own row, built-in ones without delete; a finger's tap on the third adds it to the page. */
	@Test
	public void theThirdFieldTappedOnAddToTheProfileIsAddedToThePage() throws Exception {
		MinipageEditPage edit = Robolectric.buildActivity(MinipageEditPage.class,
				new Intent(context, MinipageEditPage.class).putExtra("name", "Zhou Qi").putExtra("mobile", "13800002727")).setup().get();
		ViewGroup fields = (ViewGroup) edit.findViewById(R.id.profile_container);
		for (int i = 0; i < 500 && fields.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		edit.findViewById(R.id.profile_add_more).performClick();
		Intent open = shadowOf(edit).getNextStartedActivityForResult().intent;
		MinipageAddMoreActivity more = Robolectric.buildActivity(MinipageAddMoreActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup rows = (ViewGroup) more.findViewById(R.id.add_list);
		assertTrue(rows.getChildCount() > 3);
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.icon_delete).getVisibility());
			assertTrue(i == 0 || rows.getChildAt(i).getTop() >= rows.getChildAt(i - 1).getBottom());
		}
		String third = ((TextView) rows.getChildAt(2).findViewById(R.id.text)).getText().toString();
		android.graphics.Rect shown = new android.graphics.Rect();
		assertTrue(rows.getChildAt(2).getGlobalVisibleRect(shown));
		long t = android.os.SystemClock.uptimeMillis();
		more.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
		more.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(third, shadowOf(more).getResultIntent().getStringExtra("result_text"));
		shadowOf(edit).receiveResult(open, Activity.RESULT_OK, shadowOf(more).getResultIntent());
		Intent value = shadowOf(edit).getNextStartedActivityForResult().intent;
		MinipageCustomStringActivity page = Robolectric.buildActivity(MinipageCustomStringActivity.class, value).setup().get();
		((EditText) page.findViewById(R.id.group_name)).setText("Lakeside High");
		page.findViewById(R.id.ok).performClick();
		shadowOf(edit).receiveResult(value, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		View row = ViewTexts.find(fields, "Lakeside High");
		assertNotNull("the field's row is on the page", row);
		assertNotNull(ViewTexts.find((View) row.getParent(), third));
	}

	@Test
	public void customTextIsCheckedBeforeItIsReturned() {
		// the e-mail row of the profile, as MinipageProfileViewContainer opens it
		Intent intent = new Intent(context, MinipageCustomStringActivity.class)
				.putExtra("activity_title", "Email").putExtra("word_limit", 30).putExtra("is_email", true);
		MinipageCustomStringActivity page = Robolectric.buildActivity(MinipageCustomStringActivity.class, intent)
				.setup().get();
		EditText text = (EditText) page.findViewById(R.id.group_name);
		page.findViewById(R.id.ok).performClick();
		assertEquals(page.getString(R.string.minipage_custom_string_empty_tip), ShadowToast.getTextOfLatestToast());

		text.setText("not an address");
		page.findViewById(R.id.ok).performClick();
		assertEquals(page.getString(R.string.minipage_profile_item_email_format_error), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());

		text.setText("qian.ba@mail.example");
		page.findViewById(R.id.ok).performClick();
		assertTrue(page.isFinishing());
		assertEquals("qian.ba@mail.example", shadowOf(page).getResultIntent().getStringExtra("new_group_name"));
	}

	@Test
	public void birthdayAlarmRemindsOnTheDayOnly() throws Exception {
		// as the contact's wall stores a birthday with its reminder on
		BirthdayReminderManager reminders = new BirthdayReminderManager(context);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		reminders.saveBirthday(true, "Zhou Jiu", "13800003333", today);
		reminders.addReminder("Zhou Jiu", "13800003333", today);
		reminders.saveBirthday(true, "Wu Shi", "13800004444", "1990-01-01".equals(today.substring(4)) ? "1990-01-02" : "1990-01-01");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BirthdayAlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("13800003333", fired.getStringExtra("phone"));

		String message = String.format(context.getString(R.string.minipage_birthday_alarmmessage), "Zhou Jiu");
		context.sendBroadcast(fired);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("reminded", waitFor(message));

		// another contact's birthday is not today: no reminder
		String other = String.format(context.getString(R.string.minipage_birthday_alarmmessage), "Wu Shi");
		new BirthdayAlarmReceiver().onReceive(context, new Intent().putExtra("name", "Wu Shi").putExtra("phone", "13800004444"));
		Thread.sleep(300);
		assertNull(body(other));
	}

	@Test
	public void birthdayAlarmTurnedOffDoesNotRemind() throws Exception {
		// as the contact's wall stores a birthday with its reminder on, then with it turned off
		BirthdayReminderManager reminders = new BirthdayReminderManager(context);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		reminders.saveBirthday(true, "Zheng Shiyi", "13800005555", today);
		reminders.addReminder("Zheng Shiyi", "13800005555", today);
		reminders.saveBirthday(false, "Zheng Shiyi", "13800005555", today);
		reminders.addReminder("Zheng Shiyi", "13800005555", today);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		context.sendBroadcast(fired);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertNull(body(String.format(context.getString(R.string.minipage_birthday_alarmmessage), "Zheng Shiyi")));
	}

	private boolean waitFor(String body) throws InterruptedException {
		for (int i = 0; i < 1000 && body(body) == null; i++) {
			Thread.sleep(20);
		}
		return body(body) != null;
	}

	private String body(String body) {
		Cursor c = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "body" },
				"body=?", new String[] { body }, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** A kept contact's name changed on the edit page, then back: the page asks before the change is lost. */
	@Test
	public void backAfterChangingTheNameAsksFirst() throws Exception {
		com.quararex.youni.modules.contacts.AddressBook.install().add("Zhou Qi", "13800002828");
		android.content.ContentValues contact = new android.content.ContentValues();
		contact.put("contact_id", 1);
		contact.put("display_name", "Zhou Qi");
		contact.put("phone_number", "13800002828");
		context.getContentResolver().insert(com.quararex.youni.providers.YouniContracts.ContactsTable.contactsUri, contact);
		MinipageEditPage edit = Robolectric.buildActivity(MinipageEditPage.class,
				new Intent(context, MinipageEditPage.class).putExtra("name", "Zhou Qi").putExtra("mobile", "13800002828")).setup().get();
		ViewGroup fields = (ViewGroup) edit.findViewById(R.id.profile_container);
		for (int i = 0; i < 500 && fields.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		EditText name = (EditText) edit.findViewById(R.id.name);
		assertEquals("Zhou Qi", name.getText().toString());
		name.setText("Zhou Qiqi");
		edit.findViewById(R.id.back).performClick();
		assertFalse(edit.isFinishing());
		android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(asked.isShowing());
		assertNotNull(ViewTexts.find(asked.getWindow().getDecorView(), edit.getString(R.string.minipage_notify_changed_content)));
	}

	/** With 20 tags, the most the tag screen takes, a chosen default tag tapped again is taken off. */
	@Test
	public void aChosenTagIsTakenOffAtTheLimit() {
		String[] chosen = new String[20];
		chosen[0] = "\u8fd0\u52a8";
		for (int i = 1; i < chosen.length; i++) {
			chosen[i] = "tag" + i;
		}
		MinipageTagSettingsActivity tags = Robolectric.buildActivity(MinipageTagSettingsActivity.class,
				new Intent(context, MinipageTagSettingsActivity.class).putExtra("extra_tag_list", chosen)).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) tags.findViewById(R.id.default_tag_page);
		GridView firstPage = (GridView) pager.getChildAt(0);
		assertEquals(chosen[0], firstPage.getAdapter().getItem(0));
		firstPage.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tags.getString(R.string.minipage_tag_settings_tag_number, 19),
				((TextView) tags.findViewById(R.id.tag_number)).getText().toString());
	}
}
