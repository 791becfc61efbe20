package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.avatar.AvatarAdapter;
import com.quararex.youni.modules.avatar.AvatarItem;
import com.quararex.youni.modules.avatar.BuiltinAvatar;
import com.quararex.youni.providers.AvatarContract;

import java.util.ArrayList;

/**
 * The avatars to choose from ("avatar_type", 2 for rooms): the built-in ones, then those the
 * server sent (AvatarSyncer). The chosen one goes back as "avatar_url"; the current one
 * ("avatar_url") is marked.
 */
public class AvatarActivity extends Activity implements AdapterView.OnItemClickListener {
	private AvatarAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_activity);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.muc_set_avatar_dialog_title);
		int type = getIntent().getIntExtra("avatar_type", 2);
		adapter = new AvatarAdapter(this, type, getIntent().getStringExtra("avatar_url"));
		ArrayList<AvatarItem> remote = new ArrayList<AvatarItem>();
		Cursor cursor = getContentResolver().query(AvatarContract.Avatar.CONTENT_URI, AvatarItem.COLUMNS,
				"type=?", new String[] { String.valueOf(type) }, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					AvatarItem item = new AvatarItem();
					item.readFromCursor(cursor);
					remote.add(item);
				}
			} finally {
				cursor.close();
			}
		}
		adapter.setRemoteItems(remote);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = adapter.getItem(position);
		String url = item instanceof BuiltinAvatar ? ((BuiltinAvatar) item).getUrl() : ((AvatarItem) item).smallImgUrl;
		Intent data = new Intent();
		data.putExtra("avatar_url", url);
		setResult(RESULT_OK, data);
		finish();
	}
}
