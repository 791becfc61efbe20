package com.quararex.youni.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;

/**
 * Static help on backing up and restoring the contacts, with a back button and no title bar.
 */
public class SettingsContactSyncHelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_text_page);
		((TextView) findViewById(R.id.title)).setText(R.string.contact_sync_help_title);
		((TextView) findViewById(R.id.text)).setText(R.string.contact_sync_help);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
	}
}
