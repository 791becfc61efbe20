/*
 * Turns the merging of stranger messages on and off, and shows three per-feature toggles once
 * merging is on. Merge state lives in two places: the "stranger_merger" preference (0 merged, 1
 * not) and the static InboxListFragment.strangerMerged flag. Each change to it broadcasts
 * REFRESH_UI. Merging shows a progress dialog for two seconds, driven by a delayed handler
 * message, before switching to the settings panel. Cancelling goes through a confirmation dialog
 * with id 1.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.stats.EventLogger;

public class SettingsStrangerMergerActivity extends Activity implements View.OnClickListener{

	private ProgressDialog progressDialog;
	private View mergerView;
	private View mergerSettingsView;
	private CheckBox ringtoneCheck;
	private CheckBox popupCheck;
	private CheckBox notifyCheck;

	/**
	 * Receives the message posted two seconds after a merge: it swaps to the settings panel and
	 * closes the progress dialog.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mergerView.setVisibility( View.GONE);
			mergerSettingsView.setVisibility(View.VISIBLE);
			if(progressDialog != null){
				progressDialog.cancel();
				progressDialog = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.registerActivity(this);
		setContentView(R.layout.activity_settings_stranger_merger);

		mergerView = findViewById(R.id.stranger_merger_view);
		mergerSettingsView = findViewById(R.id.stranger_merger_settings_view);
		ringtoneCheck = (CheckBox) findViewById(R.id.settings_stranger_merger_ringtone_check);
		popupCheck = (CheckBox) findViewById(R.id.settings_stranger_merger_popup_check);
		notifyCheck = (CheckBox) findViewById(R.id.settings_stranger_merger_notify_check); 
		findViewById(R.id.btn_merge_stranger).setOnClickListener(this);
		findViewById(R.id.btn_cancel_merger).setOnClickListener(this);
		findViewById(R.id.settings_stranger_merger_ringtone).setOnClickListener(this);
		findViewById(R.id.settings_stranger_merger_popup).setOnClickListener(this);
		findViewById(R.id.settings_stranger_merger_notify).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		// The panel shown is chosen from the static flag, not from the stored preference.
		if(InboxListFragment.strangerMerged){
			mergerView.setVisibility(View.GONE);
			mergerSettingsView.setVisibility(View.VISIBLE);
		}else{
			mergerView.setVisibility(View.VISIBLE);
			mergerSettingsView.setVisibility(View.GONE);
		}
		// A stored 0 means checked. With nothing saved, ring and popup default to "1" (unchecked)
		// and notification defaults to "0" (checked).
		if (Integer.valueOf(AppContext.getPreference("stranger_merger_ring",
				"1")) == 0) {
			ringtoneCheck.setChecked(true);
		} else {
			ringtoneCheck.setChecked(false);
		}
		if (Integer.valueOf(AppContext.getPreference("stranger_merger_popup",
				"1")) == 0) {
			popupCheck.setChecked(true);
		} else {
			popupCheck.setChecked(false);
		}
		if (Integer.valueOf(AppContext.getPreference("stranger_merger_notification",
				"0")) == 0) {
			notifyCheck.setChecked(true);
		} else {
			notifyCheck.setChecked(false);
		}
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The OK action sits in the negative-button slot and cancel in the positive one.
		// Confirming stores 1, clears the flag, broadcasts the refresh and shows the merge panel
		// again.
		case 1:
			dialog = new YNAlertDialog.Builder(this)
					.setTitle(R.string.tip_sms_noti_title).setIcon(R.drawable.ic_dialog_info)
					.setMessage(R.string.stranger_merger_cancel_comfirm).setNegativeButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							EventLogger.logEvent(SettingsStrangerMergerActivity.this, "stranger_merger",
									"cancelStrangerMerger");
							AppContext.putPreference("stranger_merger", String
									.valueOf(1));
							InboxListFragment.strangerMerged = false;
							sendBroadcast(new Intent(
									"com.quararex.youni.REFRESH_UI"));
							mergerView.setVisibility(View.VISIBLE);
							mergerSettingsView.setVisibility(View.GONE);
						}
					}).setPositiveButton(R.string.alert_dialog_cancel, null).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending panel-swap message so it can't run after the activity is gone.
		handler.removeMessages(0);
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		ActivityStack.unregisterActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_merge_stranger:
			EventLogger.logEvent(this, "stranger_merger", "setStrangerMerger");
			AppContext.putPreference("stranger_merger",
					String.valueOf(0));
			InboxListFragment.strangerMerged = true;
			sendBroadcast(new Intent(
					"com.quararex.youni.REFRESH_UI"));
			// The panel switch and the dialog close come from the handler after 2000 ms.
			handler.sendEmptyMessageDelayed(0, 2000);
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.stranger_mergering));
			progressDialog.show();
			break;
		case R.id.settings_stranger_merger_ringtone:
			// A row tap stores the opposite of the box's current state and then flips the box. A
			// checked box stores 1 and becomes unchecked, and an unchecked box stores 0 and
			// becomes checked, which keeps the rule 0 = checked used in onCreate.
			if (ringtoneCheck.isChecked()) {
				AppContext.putPreference("stranger_merger_ring", String
						.valueOf(1));
			} else {
				AppContext.putPreference("stranger_merger_ring", String
						.valueOf(0));
			}
			ringtoneCheck.setChecked(ringtoneCheck.isChecked() ? false : true);
			break;
		case R.id.settings_stranger_merger_popup:
			if (popupCheck.isChecked()) {
				AppContext.putPreference("stranger_merger_popup", String
						.valueOf(1));
			} else {
				AppContext.putPreference("stranger_merger_popup", String
						.valueOf(0));
			}
			popupCheck.setChecked(popupCheck.isChecked() ? false : true);
			break;
		case R.id.settings_stranger_merger_notify:
			if (notifyCheck.isChecked()) {
				AppContext.putPreference("stranger_merger_notification", String
						.valueOf(1));
			} else {
				AppContext.putPreference("stranger_merger_notification", String
						.valueOf(0));
			}
			notifyCheck.setChecked(notifyCheck.isChecked() ? false : true);
			break;
		case R.id.btn_cancel_merger:{
			// Dialog 1 is built by onCreateDialog; the activity creates it once and reuses it on
			// later calls.
			showDialog(1);
			break;
		}
		default:
			break;
		}
	}
}
