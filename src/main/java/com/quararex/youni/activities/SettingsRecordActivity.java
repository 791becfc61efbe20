package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.modules.settings.LongPressRecordSettingItem;
import com.quararex.youni.modules.settings.RecordWaySettingItem;
import com.quararex.youni.modules.settings.SettingsItemView;

public class SettingsRecordActivity extends Activity implements View.OnClickListener {

	private RecordWaySettingItem recordByClickSetting;

	private LongPressRecordSettingItem recordByLongPressSetting;
	
	int recordMode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_record);

		findViewById(R.id.back).setOnClickListener(this);

		recordByClickSetting = new RecordWaySettingItem(
				bindSettingItem(R.id.record_by_click));

		recordByLongPressSetting = new LongPressRecordSettingItem(
				bindSettingItem(R.id.record_by_long_press));
		if (recordByClickSetting.isChecked()) {
			recordMode = 0;
			recordByClickSetting.setItemColor(R.drawable.wine_check_settings_checked);
			recordByLongPressSetting.setItemColor(R.drawable.wine_check_settings_unchecked);
		} else if (recordByLongPressSetting.isChecked()){
			recordMode = 1;
			recordByClickSetting.setItemColor(R.drawable.wine_check_settings_unchecked);	
			recordByLongPressSetting.setItemColor(R.drawable.wine_check_settings_checked);	
		}
	}

	private SettingsItemView bindSettingItem(int id) {
		SettingsItemView item = (SettingsItemView) findViewById(id);
		item.setOnClickListener(this);
		return item;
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

		int tmp = -1;
		if (recordByClickSetting.isChecked()){ 
			tmp = 0;
		} else if (recordByLongPressSetting.isChecked()){
			tmp = 1;
		}
		if (tmp != recordMode)
			sendBroadcast(new Intent("audio_record_method_changed"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.record_by_click) {
			recordByClickSetting.setChecked(true);
			recordByLongPressSetting.setChecked(false);
			updateCheckmarks();
		} else if (v.getId() == R.id.record_by_long_press) {
			recordByLongPressSetting.setChecked(true);
			recordByClickSetting.setChecked(false);
			updateCheckmarks();
		} else if (v.getId() == R.id.back) {
			finish();
		}
	}
	
	private void updateCheckmarks() {
		if (recordByClickSetting.isChecked()){ 
			recordByClickSetting.setItemColor(R.drawable.wine_check_settings_checked);
			recordByLongPressSetting.setItemColor(R.drawable.wine_check_settings_unchecked);		
		} else if (recordByLongPressSetting.isChecked()){
			recordByClickSetting.setItemColor(R.drawable.wine_check_settings_unchecked);
			recordByLongPressSetting.setItemColor(R.drawable.wine_check_settings_checked);		
		}
	}
}
