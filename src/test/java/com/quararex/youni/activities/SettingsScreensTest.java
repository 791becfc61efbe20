package com.quararex.youni.activities;

import com.quararex.youni.utils.ViewTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quararex.stubserver.HelpServer;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.services.ContactsService;
import com.quararex.youni.services.MessageNotifier;
import com.quararex.youni.utils.SpanFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The settings screens of the settings tab: what each choice stores and tells the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/** The app keeps these in a store that outlives a test: later tests start without them. */
	@After
	public void forgetSettings() {
		for (String key : new String[] { "pref_record_way", "notify_name", "popup_name", "unread_alarm_num",
				"auto_tosms_name", "mutable_name", "vibrator_num", "sound_youni_name", "sound_type_name",
				"sms_over_remind", "sms_over_num", "pref_archive_cycle", "pref_archive_auto",
				"wine_notification_settings", "wineEnableShowOnInboxView", "contacts_auto_sync",
				"contacts_auto_sync_net_type" }) {
			AppContext.removePreference(key);
		}
	}

	@Test
	public void recordWayIsStoredAndAnnouncedWhenChanged() {
		ActivityController<SettingsRecordActivity> controller = Robolectric.buildActivity(SettingsRecordActivity.class).setup();
		SettingsRecordActivity activity = controller.get();
		SettingsItemView click = (SettingsItemView) activity.findViewById(R.id.record_by_click);
		SettingsItemView longPress = (SettingsItemView) activity.findViewById(R.id.record_by_long_press);
		// holding to record is the default
		assertTrue(longPress.isChecked());

		click.performClick();
		assertEquals("1", AppContext.getPreference("pref_record_way", "0"));
		assertTrue(click.isChecked());
		assertFalse(longPress.isChecked());

		controller.pause().stop().destroy();
		assertTrue(sent("audio_record_method_changed"));
	}

	@Test
	public void recordWayUnchangedIsNotAnnounced() {
		ActivityController<SettingsRecordActivity> controller = Robolectric.buildActivity(SettingsRecordActivity.class).setup();
		controller.get().findViewById(R.id.record_by_long_press).performClick();
		controller.pause().stop().destroy();
		assertEquals("0", AppContext.getPreference("pref_record_way", "0"));
		assertFalse(sent("audio_record_method_changed"));
	}

	@Test
	public void withThePopupOffTheNotificationStaysOn() {
		SettingsPopupActivity activity = Robolectric.buildActivity(SettingsPopupActivity.class).setup().get();
		SettingsItemView notify = (SettingsItemView) activity.findViewById(R.id.notify_view);
		SettingsItemView popup = (SettingsItemView) activity.findViewById(R.id.popup);
		// the popup is off at first, so the notification can't be turned off
		assertFalse(popup.isChecked());
		assertTrue(notify.isChecked());
		assertFalse(notify.isClickable());

		popup.performClick();
		assertTrue(popup.isChecked());
		assertTrue(notify.isClickable());
		notify.performClick();
		assertFalse(notify.isChecked());
		// and with the notification off the popup can't be changed
		popup.performClick();
		assertTrue(popup.isChecked());

		notify.performClick();
		popup.performClick();
		assertFalse(popup.isChecked());
		assertTrue(notify.isChecked());
		assertFalse(notify.isClickable());
		assertEquals("0", AppContext.getPreference("notify_name", "1"));
	}

	@Test
	public void unreadReminderCountComesFromTheSlider() {
		SettingsPopupActivity activity = Robolectric.buildActivity(SettingsPopupActivity.class).setup().get();
		activity.findViewById(R.id.unread_alarm_number).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.settings_unread_alarm_seekBar)).setProgress(4);
		assertEquals("5", ((TextView) dialog.findViewById(R.id.settings_unread_alarm_number)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("5", AppContext.getPreference("unread_alarm_num", "3"));
	}

	@Test
	public void aboutUsOpensTheUserAgreement() {
		SettingsAboutUsActivity about = Robolectric.buildActivity(SettingsAboutUsActivity.class).setup().get();
		about.findViewById(R.id.user_agreement).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(SettingsUserAgreementActivity.class.getName(), next.getComponent().getClassName());

		SettingsUserAgreementActivity agreement = Robolectric.buildActivity(SettingsUserAgreementActivity.class, next).setup().get();
		assertEquals(agreement.getString(R.string.user_agreement_text),
				((TextView) agreement.findViewById(R.id.agreement_text)).getText().toString());
		agreement.findViewById(R.id.back).performClick();
		assertTrue(agreement.isFinishing());
	}

	@Test
	public void messageSendModeIsStoredOnce() {
		SettingsMessageActivity activity = Robolectric.buildActivity(SettingsMessageActivity.class).setup().get();
		activity.findViewById(R.id.noauto_tosms_mode).performClick();
		assertEquals("1", AppContext.getPreference("auto_tosms_name", "2"));
		activity.findViewById(R.id.auto_tosms_hint_mode).performClick();
		assertEquals("0", AppContext.getPreference("auto_tosms_name", "2"));
	}

	@Test
	public void remindMuteLocksTheSoundAndTheCountIsStored() {
		SettingsRemindActivity activity = Robolectric.buildActivity(SettingsRemindActivity.class).setup().get();
		View sound = activity.findViewById(R.id.sound);
		boolean soundOn = sound.isClickable();
		activity.findViewById(R.id.mutable).performClick();
		assertEquals(!soundOn, sound.isClickable());

		activity.findViewById(R.id.vibrator_number).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.settings_vibrator_seekBar)).setProgress(3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("4", AppContext.getPreference("vibrator_num", "2"));
	}

	@Test
	public void soundChosenFromTheRemindScreenShowsThere() {
		ActivityController<SettingsRemindActivity> remind = Robolectric.buildActivity(SettingsRemindActivity.class).setup();
		remind.get().findViewById(R.id.sound).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(remind.get()).getNextStartedActivityForResult();
		SettingsSoundActivity sound = Robolectric.buildActivity(SettingsSoundActivity.class, forResult.intent).setup().get();
		sound.findViewById(R.id.youni).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		ListView tones = list(dialog.getWindow().getDecorView());
		tones.performItemClick(null, 2, 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// list position 2 is stored shifted by six
		assertEquals("8", AppContext.getPreference("sound_youni_name", null));
		assertEquals("0", AppContext.getPreference("sound_type_name", null));

		shadowOf(remind.get()).receiveResult(forResult.intent, shadowOf(sound).getResultCode(), null);
		String tone = sound.getResources().getStringArray(R.array.sound_details)[2];
		assertTrue(((TextView) remind.get().findViewById(R.id.sound).findViewById(R.id.text)).getText().toString().endsWith(tone));
	}

	@Test
	public void overRemindFromTheStatsNoticeStoresTheLimitCapped() {
		StatsMessageActivity stats = Robolectric.buildActivity(StatsMessageActivity.class,
				new Intent().putExtra("flag", "0")).setup().get();
		stats.findViewById(R.id.setBtn).performClick();
		Intent next = shadowOf(stats).getNextStartedActivity();
		assertEquals(SettingsOverRemindActivity.class.getName(), next.getComponent().getClassName());
		SettingsOverRemindActivity over = Robolectric.buildActivity(SettingsOverRemindActivity.class, next).setup().get();
		over.findViewById(R.id.overCheckLayout).performClick();
		assertEquals("true", AppContext.getSetting("sms_over_remind", "false"));

		over.findViewById(R.id.overNumLayout).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		edit(dialog.getWindow().getDecorView()).setText("20000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("10000", AppContext.getSetting("sms_over_num", "50"));
		// nothing that is not a positive number is taken
		over.findViewById(R.id.overNumLayout).performClick();
		dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		edit(dialog.getWindow().getDecorView()).setText("-3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("10000", AppContext.getSetting("sms_over_num", "50"));
	}

	@Test
	public void uiColourChoiceIsStoredOnOkOnly() {
		SettingsUiActivity activity = Robolectric.buildActivity(SettingsUiActivity.class).setup().get();
		activity.findViewById(R.id.color).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		list(dialog.getWindow().getDecorView()).performItemClick(null, 1, 1);
		dialog.dismiss();
		SharedPreferences ui = ActivityStack.getUiPreferences(activity);
		assertEquals(0, ui.getInt("color_name", 0));

		activity.findViewById(R.id.color).performClick();
		dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		list(dialog.getWindow().getDecorView()).performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, ui.getInt("color_name", 0));
		String label = activity.getResources().getStringArray(R.array.color_details)[1];
		assertEquals(label, ((TextView) activity.findViewById(R.id.color).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void remoteHelpFromAMessageLinkOpensForTheServersMinutes() throws Exception {
		HelpServer server = new HelpServer(30);
		System.setProperty("youni.server", server.getUrl());
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
			// a message's "remote help" link opens the help screen
			Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
			TextView text = new TextView(chat);
			Spanned link = (Spanned) SpanFormatter.applyJsonAction(chat, "#{\"txt\":\"Help\",\"a\":\"rhcz\"}#", text, true);
			link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(text);
			Intent next = shadowOf(chat).getNextStartedActivity();
			SettingsHelpActivity help = Robolectric.buildActivity(SettingsHelpActivity.class, next).setup().get();
			CheckBox box = (CheckBox) help.findViewById(R.id.checkBox);
			assertFalse(box.isChecked());

			help.findViewById(R.id.remoteHelpView).performClick();
			for (int i = 0; i < 1000 && !box.isChecked(); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			assertTrue(box.isChecked());
			assertEquals(1, server.getOpenedCount());
			long end = PreferenceManager.getDefaultSharedPreferences(help).getLong("rt_end_time", 0L);
			assertTrue(end > System.currentTimeMillis() + 29 * 60000L);

			// a second tap while the window is open closes it here
			help.findViewById(R.id.remoteHelpView).performClick();
			assertFalse(box.isChecked());
			assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(help).getLong("rt_end_time", 0L));
		} finally {
			System.clearProperty("youni.server");
			server.stop();
		}
	}

	@Test
	public void contactAutoSyncNeedsConfirmingAndHelpOpens() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ContactsService.class),
				Robolectric.buildService(ContactsService.class).create().get().onBind(null));
		SettingsContactSyncActivity activity = Robolectric.buildActivity(SettingsContactSyncActivity.class).setup().get();
		CheckBox auto = (CheckBox) activity.findViewById(R.id.autosync_checkbox);
		auto.setChecked(false);
		auto.performClick();
		assertTrue(auto.isChecked());
		// declined: off again and stored off
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewTexts.find(dialog.getWindow().getDecorView(), activity.getString(R.string.message_no)).performClick();
		assertFalse(auto.isChecked());
		assertEquals(0, ContactBackupRestore.getAutoSync());

		auto.performClick();
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, ContactBackupRestore.getAutoSync());

		activity.findViewById(R.id.help).performClick();
		assertEquals(SettingsContactSyncHelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void contactAutoSyncDialogLeftWithBackStaysOff() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ContactsService.class),
				Robolectric.buildService(ContactsService.class).create().get().onBind(null));
		SettingsContactSyncActivity activity = Robolectric.buildActivity(SettingsContactSyncActivity.class).setup().get();
		CheckBox auto = (CheckBox) activity.findViewById(R.id.autosync_checkbox);
		auto.setChecked(false);
		auto.performClick();
		assertTrue(auto.isChecked());
		// the confirmation left with the back key: off, as stored
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(auto.isChecked());
		assertEquals(0, ContactBackupRestore.getAutoSync());
	}

	@Test
	public void archiveCycleAndAutoAreStored() {
		SettingsArchiveActivity activity = Robolectric.buildActivity(SettingsArchiveActivity.class).setup().get();
		activity.findViewById(R.id.archive_cycle).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		list(dialog.getWindow().getDecorView()).performItemClick(null, 0, 0);
		assertEquals("7", AppContext.getPreference("pref_archive_cycle", "15"));

		boolean auto = Boolean.parseBoolean(AppContext.getPreference("pref_archive_auto", "false"));
		activity.findViewById(R.id.archive_auto).performClick();
		assertEquals(String.valueOf(!auto), AppContext.getPreference("pref_archive_auto", null));
		assertTrue(sent("action_update_auto_ar"));
	}

	@Test
	public void wineSwitchesAreSavedWhenTheScreenCloses() throws Exception {
		ActivityController<SettingsWineActivity> controller = Robolectric.buildActivity(SettingsWineActivity.class).setup();
		SettingsWineActivity activity = controller.get();
		// likes are off at first, comments on
		activity.findViewById(R.id.wine_like).performClick();
		activity.findViewById(R.id.wine_comment).performClick();
		activity.findViewById(R.id.show_on_sms_view).performClick();
		controller.pause().stop().destroy();
		org.json.JSONObject saved = new org.json.JSONObject(AppContext.getPreference("wine_notification_settings", "{}"));
		assertTrue(saved.getBoolean("wineEnableLikeNotify"));
		assertFalse(saved.getBoolean("wineEnableCommentNotify"));
		// the inbox switch changed here, so the master flag follows it and the inbox is told
		assertFalse(saved.getBoolean("wineEnableNotification"));
		assertEquals("false", AppContext.getPreference("wineEnableShowOnInboxView", null));
		assertTrue(sent("wine_on_inbox_change_action"));
	}

	@Test
	public void backupResultNotificationOpensTheSmsPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ContactsService.class),
				Robolectric.buildService(ContactsService.class).create().get().onBind(null));
		new MessageNotifier().showBackupResult(true, 3, 0, 0);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(9654431);
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();

		BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) backup.findViewById(R.id.backup_pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(backup.findViewById(R.id.tab_sms_backup).isSelected());
		backup.findViewById(R.id.tab_contact_backup).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(backup.findViewById(R.id.tab_contact_backup).isSelected());
		assertFalse(backup.findViewById(R.id.tab_sms_backup).isSelected());
	}

	private static ListView list(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = list(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static EditText edit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = edit(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean sent(String action) {
		List<Intent> intents = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent intent : intents) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
