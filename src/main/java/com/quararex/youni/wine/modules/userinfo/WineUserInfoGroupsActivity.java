/*
 * Lists the RoomInfo items passed in the Intent under roomCardsKey, and opens a room card screen
 * for a room's JID when it is tapped. A missing or empty array leaves rooms null and shows the
 * empty view.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.modules.muc.MucRoomCardActivity;

public class WineUserInfoGroupsActivity extends Activity implements AdapterView.OnItemClickListener {

	private Button backButton;
	private ListView roomList;
	private GroupInfoAdapter adapter;
	private RoomInfo[] rooms;
	/**
	 * Extra key under which callers pass the Parcelable array of RoomInfo.
	 */
	public static String roomCardsKey = "ROOM_CARDS_KEY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wine_user_info_group_activity);
		
		roomList = (ListView)findViewById(R.id.roomLv);
		
		View emptyView = findViewById(R.id.empty);
		
		Intent intent = getIntent();
		Parcelable[] cards = intent.getParcelableArrayExtra(roomCardsKey);
		if (cards != null && cards.length > 0) {
			rooms = new RoomInfo[cards.length];
			// The extra comes back as a Parcelable[], so its elements are copied into a
			// RoomInfo[]; arraycopy checks each element's type as it stores it.
			System.arraycopy(cards, 0, rooms, 0, cards.length);
		}
		adapter = new GroupInfoAdapter(this, rooms);
		roomList.setAdapter(adapter);
		
		roomList.setEmptyView(emptyView);
		roomList.setOnItemClickListener(this);
		
		backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(WineUserInfoGroupsActivity.this, MucRoomCardActivity.class);
		// position indexes rooms directly, the same array the adapter was given.
		intent.putExtra("room_jid", rooms[position].getRoomJid());
		startActivity(intent);
	}
	
}
