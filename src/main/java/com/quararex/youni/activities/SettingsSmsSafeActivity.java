/*
 * Runs the SMS safe screen: a switch row plus password-reset and range rows that are enabled only
 * while the feature is on. The "sms_safe" preference stores 0 for on and 1 for off, and it
 * defaults to off. A tap never flips the setting directly. It launches a password-setup or
 * verification activity, and only an OK result in onActivityResult updates the preference, check
 * box and sub-rows and sends the monitor broadcasts. onResume refreshes the range label, onPause
 * broadcasts the final state on exit, and onDestroy logs the chosen settings.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.SpecialContactsQuery;
import com.quararex.youni.stats.EventLogger;

public class SettingsSmsSafeActivity extends Activity implements View.OnClickListener {

	private CheckBox smsSafeCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesHelper.addActivity(this);
		setContentView(R.layout.activity_settings_sms_safe);
		smsSafeCheck = (CheckBox) findViewById(R.id.settings_sms_safe_check);
		findViewById(R.id.settings_sms_safe).setOnClickListener(this);
		findViewById(R.id.settings_reset_password).setOnClickListener(this);
		findViewById(R.id.settings_sms_safe_range).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		// Mirrors the stored state into the check box and sub-rows. A value of 1, or an unset
		// preference, means off, and any other number means on. A non-numeric value makes
		// Integer.valueOf throw.
		int sms_safe = Integer.valueOf(AppContext.getPreference(
				"sms_safe",
				String.valueOf(1)));
		if (sms_safe == 1) {
			smsSafeCheck.setChecked(false);
			findViewById(R.id.settings_reset_password).setEnabled(false);
			findViewById(R.id.settings_sms_safe_range).setEnabled(false);
		} else {
			smsSafeCheck.setChecked(true);
			findViewById(R.id.settings_reset_password).setEnabled(true);
			findViewById(R.id.settings_sms_safe_range).setEnabled(true);
		}
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	/* 广播 onoff */
	@Override
	protected void onPause() {
		super.onPause();
		// Runs only while finishing, not on every pause, so the broadcast goes out once per exit
		// with the saved on/off value in the "value" extra.
		if (this.isFinishing()) {
			int onoff = Integer.valueOf(AppContext.getPreference(
					"sms_safe",
					String.valueOf(1)));
			Intent smsSafeIntent = new Intent();
			smsSafeIntent
					.setAction("action_selected_sms_safe");
			smsSafeIntent.putExtra("value", onoff);
			sendBroadcast(smsSafeIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the label picks up changes made in
		// SettingsSmsSafeRangeActivity. A value of 0 shows all and 1 shows specified; any other
		// value leaves the current text.
		int range = Integer.valueOf(AppContext.getPreference(
				"sms_safe_range",
				String.valueOf(0)));
		switch (range) {
		case 0:
			((TextView) findViewById(R.id.settings_sms_safe_range_type))
					.setText(R.string.settings_sms_safe_range_all);
			break;
		case 1:
			((TextView) findViewById(R.id.settings_sms_safe_range_type))
					.setText(R.string.settings_sms_safe_range_specified);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferencesHelper.removeActivity(this);
		int range;
		int range2;
		// Any value other than 0 means off. That case logs a single event and returns.
		if (Integer.valueOf(AppContext.getPreference(
				"sms_safe",
				String.valueOf(1))) != 0) {
			/* rule 1. 关闭短信安全应用记录下用户选择 */
			EventLogger.logEvent(this, "sms_safe_settings", "[safe|off]");
			return;
		} else {
			// Here an unset range counts as 1, meaning specified.
			range = Integer.valueOf(AppContext.getPreference(
					"sms_safe_range",
					String.valueOf(1)));
			if (range == 1) {
				/* rule 2. 范围-指定 */
				Cursor cursor = null;
				String rules = "";
				try {
					// Collects type-1 special contacts into one bracketed name|phone pair per row.
					// For example, rows ("A","100") and ("B","200") give "[A|100][B|200]". If the
					// query throws, the exception is printed and logging continues with whatever
					// was appended.
					cursor = getContentResolver()
							.query(SpecialContactsQuery.SpecialContactsTable.uri,
									new String[] { "scontact_name",
											"scontact_phone" },
									"scontact_type=1",
									null, null);
					if (cursor != null && cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							rules += "[" + cursor.getString(0) + "|"
									+ cursor.getString(1) + "]";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				range2 = Integer.valueOf(AppContext
						.getPreference(
								"sms_safe_clear_sms",
								String.valueOf(1)));
				// The clear-SMS preference uses the same convention as sms_safe, where 0 means on,
				// and it defaults to off.
				if (range2 == 0) {
					/* rule 3. 同时清理短信-开 */
					EventLogger.logEventWithLabel(this, "sms_safe_settings",
							"[safe|on][range|spec][clear|on]", rules);
				} else {
					/* rule 3. 同时清理短信-关 */
					EventLogger.logEventWithLabel(this, "sms_safe_settings",
							"[safe|on][range|spec][clear|off]", rules);
				}
			} else {
				/* rule 2. 范围-所有 */
				EventLogger.logEvent(this, "sms_safe_settings", "[safe|on][range|all]");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 100 is the password screen that was launched to turn the feature on.
		case 100:
			/* 开启短信安全 */
			if (resultCode == RESULT_OK) {
				smsSafeCheck.setChecked(true);
				AppContext.putPreference("sms_safe",
						String.valueOf(0));
				findViewById(R.id.settings_reset_password).setEnabled(true);
				findViewById(R.id.settings_sms_safe_range).setEnabled(true);
				int range = Integer.valueOf(AppContext.getPreference(
						"sms_safe_range",
						String.valueOf(0)));
				// Monitoring starts here only for range 0, all senders. The cascade broadcast is
				// sent for either range.
				if (range == 0) {
					sendBroadcast(new Intent("action_start_monitor"));
				}
				sendBroadcast(new Intent("action_sms_safe_cascade_as_default_sms"));
			}
			break;
		// Request 101 is VerifyActivity, which was launched to turn the feature off.
		case 101:
			/* 关闭短信安全 */
			if (resultCode == RESULT_OK) {
				smsSafeCheck.setChecked(false);
				AppContext.putPreference("sms_safe",
						String.valueOf(1));
				findViewById(R.id.settings_reset_password).setEnabled(false);
				findViewById(R.id.settings_sms_safe_range).setEnabled(false);
				// Removes the saved password with commit, a synchronous write, before the stop
				// broadcast is sent.
				SharedPreferences.Editor editor = PreferencesHelper.getPreferences(this).edit();
				editor.remove("sms_safe_password").commit();
				sendBroadcast(new Intent("action_stop_monitor"));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.settings_sms_safe:
			int sms_safe = Integer.valueOf(AppContext.getPreference(
					"sms_safe",
					String.valueOf(1)));
			// The tap leaves the check box alone. It opens the matching flow and waits for its
			// result.
			if (sms_safe == 1) {
				Intent intent = new Intent(SettingsSmsSafeActivity.this,
						SettingsSmsSafePasswordActivity.class);
				intent.putExtra("auto_sms_safe_settings", true);
				startActivityForResult(intent, 100);
			} else {
				Intent intent = new Intent(SettingsSmsSafeActivity.this,
						VerifyActivity.class);
				intent.putExtra("key_from_setting", true);
				startActivityForResult(intent, 101);
			}
			break;
		case R.id.settings_reset_password:
			// The reset and range screens are started without a result; the range label is
			// refreshed by onResume instead.
			Intent resetIntent = new Intent(SettingsSmsSafeActivity.this, SettingsSmsSafePasswordActivity.class);
			startActivity(resetIntent);
			break;
		case R.id.settings_sms_safe_range:
			startActivity(new Intent(SettingsSmsSafeActivity.this, SettingsSmsSafeRangeActivity.class));
			break;
		default:
			break;
		}
	}
}
