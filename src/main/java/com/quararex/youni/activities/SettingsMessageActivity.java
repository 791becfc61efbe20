package com.quararex.youni.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.AutoDownloadSettingItem;
import com.quararex.youni.modules.settings.ColorSettingPref;
import com.quararex.youni.modules.settings.ImageSizeSettingItem;
import com.quararex.youni.modules.settings.ScreenWakeupSettingItem;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.modules.settings.ShortLinkSettingItem;
import com.quararex.youni.utils.PhoneUtils;

/**
 * Message settings screen.
 */
public class SettingsMessageActivity extends Activity implements View.OnClickListener {

	private AutoDownloadSettingItem autoDownloadSetting;

	private ScreenWakeupSettingItem screenWakeSetting;

	private ImageSizeSettingItem imageSizeSetting;
	
	private ShortLinkSettingItem shortLinkSetting;
	
	private SettingsItemView noAutoToSmsMode;
	
	private SettingsItemView autoToSmsHintMode;

	private SettingsItemView autoToSmsNoHintMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_message);

		findViewById(R.id.back).setOnClickListener(this);

		autoDownloadSetting = new AutoDownloadSettingItem(
				bindSettingItem(R.id.auto_download_attachment),
				"auto_download_attachment", 0);

		screenWakeSetting = new ScreenWakeupSettingItem(
				bindSettingItem(R.id.received_screen_wakup),
				"received_screen_wakeup", 1);
		
		imageSizeSetting = new ImageSizeSettingItem(
				bindSettingItem(R.id.imagesize));

		shortLinkSetting = new ShortLinkSettingItem(
				bindSettingItem(R.id.shortlink));
		
		autoToSmsHintMode = bindSettingItem(R.id.auto_tosms_hint_mode);
		
		noAutoToSmsMode = bindSettingItem(R.id.noauto_tosms_mode);
		
		autoToSmsNoHintMode = bindSettingItem(R.id.auto_tosms_no_hint_mode);
		
		int currentMode = Integer.parseInt(AppContext.getPreference(
				"auto_tosms_name", String.valueOf(2)));
		
		refreshToSmsMode(currentMode);
		
		if (PhoneUtils.isInternational(this)) {
			findViewById(R.id.shortlink).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.shortlink).setVisibility(View.GONE);
		}
		
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("international", false)) {
			findViewById(R.id.send_mode).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.send_mode).setVisibility(View.GONE);
		}
	}

	private SettingsItemView bindSettingItem(int id) {
		SettingsItemView item = (SettingsItemView) findViewById(id);
		item.setOnClickListener(this);
		return item;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.auto_download_attachment:
			autoDownloadSetting.toggle();
			break;
		case R.id.received_screen_wakup:
			screenWakeSetting.toggle();
			break;
		case R.id.imagesize:
			// image size setting
			final ColorSettingPref f = imageSizeSetting;
			new YNAlertDialog.Builder(this)
			.setMessage(f.getTitleRes())
			.setSingleChoiceItems(f.getColorsRes(), f.getColor(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							f.setPendingValue(which);
						}
					})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									f.applyPending();
								}
							})
							.setNegativeButton(R.string.alert_dialog_cancel, null)
							.show();							
			break;
		case R.id.shortlink:
			shortLinkSetting.toggle();
			break;
		case R.id.auto_tosms_no_hint_mode:
			saveToSmsMode(2);
			break;
		case R.id.auto_tosms_hint_mode:
			saveToSmsMode(0);
			break;
		case R.id.noauto_tosms_mode:
			saveToSmsMode(1);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}
	
	private void saveToSmsMode(int key) {
		int currentMode = Integer.parseInt(AppContext.getPreference(
				"auto_tosms_name", String.valueOf(2)));
		if (currentMode != key) {
			AppContext.putPreference("auto_tosms_name", String.valueOf(key));
			refreshToSmsMode(key);
		}
	}
	
	private void refreshToSmsMode(int key) {
		if (key == 0) {
			autoToSmsHintMode.setImageBackground(android.R.drawable.radiobutton_on_background);
			noAutoToSmsMode.setImageBackground(android.R.drawable.radiobutton_off_background);
			autoToSmsNoHintMode.setImageBackground(android.R.drawable.radiobutton_off_background);
		} else if (key == 1) {
			autoToSmsHintMode.setImageBackground(android.R.drawable.radiobutton_off_background);
			noAutoToSmsMode.setImageBackground(android.R.drawable.radiobutton_on_background);
			autoToSmsNoHintMode.setImageBackground(android.R.drawable.radiobutton_off_background);
		} else if (key == 2) {
			autoToSmsHintMode.setImageBackground(android.R.drawable.radiobutton_off_background);
			noAutoToSmsMode.setImageBackground(android.R.drawable.radiobutton_off_background);
			autoToSmsNoHintMode.setImageBackground(android.R.drawable.radiobutton_on_background);
		}
	}
}
