package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.AppContextPref;
import com.quararex.youni.modules.settings.ColorSettingPref;
import com.quararex.youni.modules.settings.NotifySettingItem;
import com.quararex.youni.modules.settings.PopupSettingItem;
import com.quararex.youni.modules.settings.PreviewSettingItem;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.modules.settings.UnreadAlarmIntervalSettingItem;
import com.quararex.youni.modules.settings.UnreadAlarmNumSettingItem;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.BackupRestoreHelper;

public class SettingsPopupActivity extends Activity implements View.OnClickListener {

	UnreadAlarmIntervalSettingItem unreadAlarmSetting;

	AppContextPref contactsOnlyAlarmSetting;

	UnreadAlarmNumSettingItem unreadAlarmNumberSetting;

	private NotifySettingItem notifyViewSetting;

	private PopupSettingItem popupSetting;

	private PreviewSettingItem notifyPreviewSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_popup);
		findViewById(R.id.back).setOnClickListener(this);
		notifyViewSetting = new NotifySettingItem(
				bindSettingItem(R.id.notify_view));
		notifyPreviewSetting = new PreviewSettingItem(
				bindSettingItem(R.id.notify_preview));
		popupSetting = new PopupSettingItem(
				bindSettingItem(R.id.popup));
		unreadAlarmSetting = new UnreadAlarmIntervalSettingItem(
				bindSettingItem(R.id.unread_alarm));
		contactsOnlyAlarmSetting = new AppContextPref(
				bindSettingItem(R.id.unread_alarm_for_contacts_only),
				"unread_alarm_for_contacts_only", 0);
		unreadAlarmNumberSetting = new UnreadAlarmNumSettingItem(
				bindSettingItem(R.id.unread_alarm_number));

		notifyViewSetting.setColorScheme(popupSetting.isChecked());
		notifyViewSetting.setItemState(popupSetting.isChecked(), notifyViewSetting.isChecked());
		popupSetting.setItemState(notifyViewSetting.isChecked(), popupSetting.isChecked());
		contactsOnlyAlarmSetting.setActiveColor(unreadAlarmSetting.getColor() != 0);
		contactsOnlyAlarmSetting.setCheckStyle(unreadAlarmSetting.getColor() != 0, contactsOnlyAlarmSetting.isChecked());
		unreadAlarmNumberSetting.setColorScheme(unreadAlarmSetting.getColor() != 0);
	}

	private SettingsItemView bindSettingItem(int id) {
		SettingsItemView item = (SettingsItemView) findViewById(id);
		item.setOnClickListener(this);
		return item;
	}

	@Override
	protected void onResume() {
		super.onResume();
		popupSetting.setItemClickable(notifyViewSetting.isChecked());
		notifyViewSetting.setItemState(popupSetting.isChecked(), notifyViewSetting.isChecked());
		popupSetting.setItemState(notifyViewSetting.isChecked(), popupSetting.isChecked());
		if (popupSetting.isChecked()) {
			notifyViewSetting.setItemClickable(true);
		} else {
			notifyViewSetting.setChecked(true);
			notifyViewSetting.setItemClickable(false);
		}
		if (unreadAlarmSetting.getColor() == 0) {
			contactsOnlyAlarmSetting.setItemClickable(false);
			unreadAlarmNumberSetting.setItemClickable(false);
		} else {
			contactsOnlyAlarmSetting.setItemClickable(true);
			unreadAlarmNumberSetting.setItemClickable(true);
		}
		notifyViewSetting.setColorScheme(popupSetting.isChecked());
		contactsOnlyAlarmSetting.setActiveColor(unreadAlarmSetting.getColor() != 0);
		contactsOnlyAlarmSetting.setCheckStyle(unreadAlarmSetting.getColor() != 0, contactsOnlyAlarmSetting.isChecked());
		unreadAlarmNumberSetting.setColorScheme(unreadAlarmSetting.getColor() != 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
		BackupRestoreHelper.savePopupSetting();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.notify_view) {
			if (notifyViewSetting.isItemClickable()) {
				notifyViewSetting.toggle();
				popupSetting.setItemState(notifyViewSetting.isChecked(), popupSetting.isChecked());
				if (notifyViewSetting.isChecked()) {
					popupSetting.setItemClickable(true);
				} else {
					popupSetting.setItemClickable(false);
				}
				popupSetting.setColorScheme(notifyViewSetting.isChecked());
	
				EventLogger.logEvent(this, "notif_status",
						null, notifyViewSetting.isChecked() + "");
	
			}
		} else if (v.getId() == R.id.notify_preview) {
			notifyPreviewSetting.toggle();
		} else if (v.getId() == R.id.popup) {
			if (popupSetting.isItemClickable()) {
				popupSetting.toggle();
				EventLogger
						.logSetting(getApplicationContext(),
								"popup_youni_setup",
								popupSetting.isChecked() ? "1" : "0");
				notifyViewSetting.setItemState(popupSetting.isChecked(), notifyViewSetting.isChecked());
				if (popupSetting.isChecked()) {
					notifyViewSetting.setItemClickable(true);
				} else {
					notifyViewSetting.setChecked(true);
					notifyViewSetting.setItemClickable(false);
				}
				notifyViewSetting.setColorScheme(popupSetting.isChecked());
			}
		} else if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.unread_alarm) {
			final ColorSettingPref f = unreadAlarmSetting;
			new YNAlertDialog.Builder(this)
					.setMessage(f.getTitleRes())
					.setSingleChoiceItems(f.getColorsRes(), f.getColor(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									f.setPendingValue(which);
								}
							})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									f.applyPending();
									if (f.equals(unreadAlarmSetting)) {
										if (f.getColor() == 0) {
											contactsOnlyAlarmSetting.setItemClickable(false);
											unreadAlarmNumberSetting.setItemClickable(false);
										} else {
											contactsOnlyAlarmSetting.setItemClickable(true);
											unreadAlarmNumberSetting.setItemClickable(true);
										}
										contactsOnlyAlarmSetting.setActiveColor(unreadAlarmSetting.getColor() != 0);
										contactsOnlyAlarmSetting.setCheckStyle(unreadAlarmSetting.getColor() != 0, contactsOnlyAlarmSetting.isChecked());
										unreadAlarmNumberSetting.setColorScheme(unreadAlarmSetting.getColor() != 0);
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel, null)
					.show();
		} else if (v.getId() == R.id.unread_alarm_for_contacts_only) {
			contactsOnlyAlarmSetting.toggle();
		} else if (v.getId() == R.id.unread_alarm_number) {
			showDialog(0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			String count = AppContext.getPreference(
					"unread_alarm_num", String.valueOf(3));
			View view = getLayoutInflater().inflate(
					R.layout.popup_settings_unread_alarm_num, null);
			final SeekBar bar = (SeekBar) view
					.findViewById(R.id.settings_unread_alarm_seekBar);
			bar.setProgress(Integer.valueOf(count) - 1);
			final TextView countText = (TextView) view
					.findViewById(R.id.settings_unread_alarm_number);
			countText.setText(count);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					countText.setText((progress + 1) + "");
				}
			});

			YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this)
					.setMessage(getString(R.string.settings_unread_alarm_num_popup))
					.setView(view)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									unreadAlarmNumberSetting.setCount(bar.getProgress() + 1);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel, null);
			return builder.create();
		}
		return super.onCreateDialog(id);
	}
}
