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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.utils.ViewTexts;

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
		// no chosen contacts yet: how to add one, on the row that reads on its background
		TextView add = (TextView) range.findViewById(R.id.sms_safe_add_new_spec_contacts);
		assertTrue(ViewTexts.contrast(add, add) >= 3);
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

	@Test
	public void passwordMustBeFourToTenDigitsTypedTwiceAndGuardsTheBox() {
		SettingsSmsSafeActivity box = Robolectric.buildActivity(SettingsSmsSafeActivity.class).setup().get();
		box.findViewById(R.id.settings_sms_safe).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(box).getNextStartedActivityForResult();
		SettingsSmsSafePasswordActivity password = Robolectric.buildActivity(SettingsSmsSafePasswordActivity.class,
				asked.intent).setup().get();
		TextView warning = (TextView) password.findViewById(R.id.confirm_password_failed);
		type(password, "123");
		password.findViewById(R.id.password_confirm).requestFocus();
		type(password, "123");
		password.findViewById(R.id.confirmBtn).performClick();
		assertEquals(password.getString(R.string.settings_sms_safe_spw_invailed_format), warning.getText().toString());
		type(password, "4");
		password.findViewById(R.id.confirmBtn).performClick();
		assertEquals(password.getString(R.string.settings_sms_safe_spw_confirm_failed), warning.getText().toString());
		password.findViewById(R.id.password_input).requestFocus();
		type(password, "4");
		password.findViewById(R.id.confirmBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
		// the range screen follows when the box is being switched on
		Intent range = shadowOf(password).getNextStartedActivity();
		assertEquals(SettingsSmsSafeRangeActivity.class.getName(), range.getComponent().getClassName());

		shadowOf(box).receiveResult(asked.intent, Activity.RESULT_OK, null);
		box.findViewById(R.id.settings_sms_safe).performClick();
		ShadowActivity.IntentForResult verify = shadowOf(box).getNextStartedActivityForResult();
		VerifyActivity check = Robolectric.buildActivity(VerifyActivity.class, verify.intent).setup().get();
		((EditText) check.findViewById(R.id.password_input)).setText("4321");
		check.findViewById(R.id.confirmBtn).performClick();
		assertFalse(check.isFinishing());
		((EditText) check.findViewById(R.id.password_input)).setText("1234");
		check.findViewById(R.id.confirmBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
	}

	/** Presses the digits on the screen's own keypad. */
	private static void type(Activity activity, String digits) {
		int[] keys = { R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
				R.id.key_7, R.id.key_8, R.id.key_9 };
		for (char c : digits.toCharArray()) {
			activity.findViewById(R.id.t9_keyboard).findViewById(keys[c - '0']).performClick();
		}
	}
}
