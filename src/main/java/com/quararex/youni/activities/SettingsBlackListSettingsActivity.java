package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.R;

/**
 * The black list's settings page, opened from the black list's settings button: from here the
 * list is filled from the conversations (SettingsBlackListImportActivity).
 */
public class SettingsBlackListSettingsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_list_settings);
		((TextView) findViewById(R.id.title)).setText(R.string.black_list_dialog_title);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.import_black_list).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.import_black_list:
			startActivity(new Intent(this, SettingsBlackListImportActivity.class));
			break;
		}
	}
}
