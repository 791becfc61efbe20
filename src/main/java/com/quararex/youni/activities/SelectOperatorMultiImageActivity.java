package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quararex.youni.R;

/**
 * What to do with one of the images picked to send ("position"): take it out. The choice goes
 * back as "menu_id" with the position.
 */
public class SelectOperatorMultiImageActivity extends Activity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.delete), getString(android.R.string.cancel) }));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			Intent data = new Intent();
			data.putExtra("menu_id", R.id.menu_delete);
			data.putExtra("position", getIntent().getIntExtra("position", -1));
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
