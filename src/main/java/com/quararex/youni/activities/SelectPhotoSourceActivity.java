package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.chat.ChatHelper;

/**
 * Where the photo to send comes from: the camera or the gallery. The photo goes back to the chat
 * as this screen's result (the camera writes youni_camera.jpg, the gallery returns its uri).
 */
public class SelectPhotoSourceActivity extends Activity implements AdapterView.OnItemClickListener {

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
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.model_input_more_panel_camera),
				getString(R.string.model_input_more_panel_gallery) }));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			ChatHelper.openCameraCapture(this);
		} else {
			PictureIntents.startPick(this, 15);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
