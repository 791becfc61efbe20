package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;

/**
 * The settings behind the "advanced" entry of the settings tab: messages, contact backup, the
 * black list, the privacy box, archiving and the statistics, each opening its own screen.
 */
public class SettingsAdvancedActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final Class<?>[] SCREENS = { SettingsMessageActivity.class,
			SettingsContactSyncActivity.class, SettingsBlackListActivity.class,
			SettingsSmsSafeActivity.class, SettingsArchiveActivity.class, StatsActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		((TextView) findViewById(R.id.title)).setText(R.string.settings_advanced);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.settings_advanced_items)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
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
