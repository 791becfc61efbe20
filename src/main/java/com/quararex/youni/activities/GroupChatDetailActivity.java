/*
 * Shows the members of a group chat. Addresses passed in the "group_addresses" string array extra
 * are resolved to contacts on a background thread, and the results are handed to the list adapter
 * on the UI thread. Addresses with no matching contact are dropped. A shared photo loader supplies
 * member portraits: it is paused while the list scrolls or the screen is paused, resumed when the
 * list is idle or the screen resumes, and released on destroy.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.ChatBgLinearLayout;
import com.quararex.youni.modules.chat.GroupChatMembersAdapter;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;

public class GroupChatDetailActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = GroupChatDetailActivity.class.getSimpleName();
	
	private ChatBgLinearLayout chatBackground;
	private ListView memberList;
	/**
	 * Filled only by the worker thread in onCreate, then passed to the adapter from the UI thread
	 * once the lookup loop has finished.
	 */
	ArrayList<ContactFinder.ContactInfo2> members;
	private ContactPhotoLoader portraitLoader;
	GroupChatMembersAdapter adapter;
	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat_detail);
		
		chatBackground = (ChatBgLinearLayout) findViewById(R.id.root);
		ViewUtils.applyBackground(this, chatBackground, R.drawable.bg_greyline);
		
		memberList = (ListView) findViewById(R.id.contactLv);
		memberList.setOnScrollListener(scrollListener);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		// Created before the adapter because the adapter takes it as the source of portraits, with
		// the default portrait drawable supplied here.
		portraitLoader = new ContactPhotoLoader(this, R.drawable.default_portrait_normal);
		adapter = new GroupChatMembersAdapter(this, portraitLoader);
		memberList.setAdapter(adapter);
		
		members = new ArrayList<ContactFinder.ContactInfo2>();
		// Declared final so the anonymous thread below can read it.
		final String[] stringArrayExtra = getIntent().getStringArrayExtra("group_addresses");
		
		new Thread(){
			@Override
			public void run() {
				// Lookups run off the UI thread. Each address yields at most one contact and a
				// null result is skipped, so three addresses with one unknown give a two-member
				// list.
				members.clear();
				for (String address : stringArrayExtra) {
					ContactFinder.ContactInfo2 contactInfo2 = ContactFinder.findContact(address);
					if (contactInfo2 != null) {
						members.add(contactInfo2);
					}
				}
				// The adapter must be changed on the UI thread, so the filled list is posted back
				// here rather than set from the worker.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						adapter.setItems(members);
					}
					
				});
			}
		}.start();
	}
	
	/**
	 * Stops portrait loading during touch scrolls and flings and restarts it when the list comes
	 * to rest; onScroll does nothing.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public final void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				portraitLoader.pause();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				portraitLoader.resume();
			}
		}

		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the loader created in onCreate once the screen is gone.
		portraitLoader.release();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		portraitLoader.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		portraitLoader.resume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

}
