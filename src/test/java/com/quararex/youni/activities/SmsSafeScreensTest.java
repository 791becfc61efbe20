package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The private SMS box: switching it on and off behind its password, and the range it guards. */
@RunWith(RobolectricTestRunner.class)
public class SmsSafeScreensTest {

	/** The app keeps these in a store that outlives a test: later tests start without them. */
	@After
	public void forgetSettings() {
		for (String key : new String[] { "sms_safe", "sms_safe_range", "sms_safe_clear_sms" }) {
			AppContext.removePreference(key);
		}
	}

	@Test
	public void theBoxTurnsOnAfterThePasswordAndOffAfterVerifying() {
		SettingsAdvancedActivity advanced = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup().get();
		advanced.onItemClick(null, null, 3, 3);
		Intent next = shadowOf(advanced).getNextStartedActivity();
		SettingsSmsSafeActivity box = Robolectric.buildActivity(SettingsSmsSafeActivity.class, next).setup().get();
		CheckBox on = (CheckBox) box.findViewById(R.id.settings_sms_safe_check);
		assertFalse(on.isChecked());
		assertFalse(box.findViewById(R.id.settings_sms_safe_range).isEnabled());

		box.findViewById(R.id.settings_sms_safe).performClick();
		ShadowActivity.IntentForResult password = shadowOf(box).getNextStartedActivityForResult();
		assertEquals(SettingsSmsSafePasswordActivity.class.getName(), password.intent.getComponent().getClassName());
		assertTrue(password.intent.getBooleanExtra("auto_sms_safe_settings", false));
		shadowOf(box).receiveResult(password.intent, Activity.RESULT_OK, null);
		assertTrue(on.isChecked());
		assertEquals("0", AppContext.getPreference("sms_safe", "1"));
		assertTrue(box.findViewById(R.id.settings_sms_safe_range).isEnabled());
		assertTrue(sent("action_start_monitor"));

		// switching off asks for the password first
		box.findViewById(R.id.settings_sms_safe).performClick();
		ShadowActivity.IntentForResult verify = shadowOf(box).getNextStartedActivityForResult();
		assertEquals(VerifyActivity.class.getName(), verify.intent.getComponent().getClassName());
		VerifyActivity check = Robolectric.buildActivity(VerifyActivity.class, verify.intent).setup().get();
		check.findViewById(R.id.confirmBtn).performClick();
		shadowOf(box).receiveResult(verify.intent, shadowOf(check).getResultCode(), null);
		assertFalse(on.isChecked());
		assertEquals("1", AppContext.getPreference("sms_safe", "0"));
		assertTrue(sent("action_stop_monitor"));
	}

	@Test
	public void guardingChosenContactsAsksForOneAndClearingNeedsConfirming() {
		SettingsSmsSafeRangeActivity range = Robolectric.buildActivity(SettingsSmsSafeRangeActivity.class,
				new Intent().putExtra("auto_sms_safe_settings", true)).setup().get();
		assertTrue(((CheckBox) range.findViewById(R.id.check_sms_safe_range_all)).isChecked());

		range.findViewById(R.id.settings_sms_safe_range_spec).performClick();
		assertEquals("1", AppContext.getPreference("sms_safe_range", "0"));
		assertTrue(((CheckBox) range.findViewById(R.id.check_sms_safe_range_spec)).isChecked());
		// no chosen contacts yet: how to add one
		YNAlertDialog ask = (YNAlertDialog) ShadowDialog.getLatestDialog();
		ListView ways = (ListView) ask.findViewById(R.id.dialog_set_back_picture_view_list);
		ways.performItemClick(null, 1, 1);
		assertEquals(SettingsSmsSafeAddPhoneActivity.class.getName(),
				shadowOf(range).getNextStartedActivity().getComponent().getClassName());

		CheckBox clear = (CheckBox) range.findViewById(R.id.settings_sms_clear_check);
		range.findViewById(R.id.settings_sms_safe_clear).performClick();
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(clear.isChecked());
		assertEquals("0", AppContext.getPreference("sms_safe_clear_sms", "1"));
		// switching it off needs no confirming
		range.findViewById(R.id.settings_sms_safe_clear).performClick();
		assertFalse(clear.isChecked());
		assertEquals("1", AppContext.getPreference("sms_safe_clear_sms", "0"));

		range.findViewById(R.id.settings_sms_safe_range_all).performClick();
		assertEquals("0", AppContext.getPreference("sms_safe_range", "1"));
		assertFalse(range.findViewById(R.id.settings_sms_safe_clear).isEnabled());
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
