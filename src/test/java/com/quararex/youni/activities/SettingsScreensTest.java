package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.SettingsItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The settings screens of the settings tab: what each choice stores and tells the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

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
		about.findViewById(R.id.p3_user_agreement).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(SettingsUserAgreementActivity.class.getName(), next.getComponent().getClassName());

		SettingsUserAgreementActivity agreement = Robolectric.buildActivity(SettingsUserAgreementActivity.class, next).setup().get();
		assertEquals(agreement.getString(R.string.p3_user_agreement_text),
				((TextView) agreement.findViewById(R.id.p3_agreement_text)).getText().toString());
		agreement.findViewById(R.id.back).performClick();
		assertTrue(agreement.isFinishing());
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
