/*
 * Shows the contacts that match the phone numbers in a JSON array passed as the
 * "mutual_friend_list" extra. Each entry's "phone" value is normalized and matched against the sid
 * column of the contacts table through a single asynchronous query. Results go to a
 * ContactListAdapter unless the activity has already been destroyed, in which case the late cursor
 * is closed. Avatar loading pauses during flings and onPause and resumes when idle and in
 * onResume. Tapping a row builds a ConversationInfo from the cursor and opens ChatActivity.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactsActivity.ContactColumns;
import com.quararex.youni.modules.ContactListAdapter;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.YouniContracts.ContactsTable;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MutualFriendsActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	private ContactListAdapter adapter;
	private ListView contactList;
	private CursorQueryHandler queryHandler;
	private AvatarLoader portraitLoader;
	/**
	 * Set in onDestroy and checked by the query callback, so a cursor that arrives after teardown
	 * is closed instead of attached.
	 */
	private boolean destroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mutual_friends);
		
		findViewById(R.id.back).setOnClickListener(this);
		contactList = (ListView) findViewById(R.id.list_contacts);
		portraitLoader = new AvatarLoader(this, R.drawable.default_portrait);
		contactList.setItemsCanFocus(false);
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactList.setOnItemClickListener(this);
        contactList.setOnScrollListener(this);
        adapter = new ContactListAdapter(this, null, portraitLoader);
        contactList.setAdapter(adapter);
        queryHandler = new CursorQueryHandler(getContentResolver());
        
        Intent intent = getIntent();
        if (intent != null) {
        	String data = intent.getStringExtra("mutual_friend_list");
        	// With no extra or an empty string, no query starts and the list stays empty.
        	if (!TextUtils.isEmpty(data)) {
	        	try {
					JSONArray jsonArray = new JSONArray(data);
					int length = jsonArray.length();
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < length; i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						String phone = obj.optString("phone");
						// Entries without a phone value are skipped, so they add no placeholder.
						if (!TextUtils.isEmpty(phone)) {
							list.add(ViewUtils.normalizeNumber(phone));
						}
					}
					String[] array = new String[list.size()];
					list.toArray(array);
					// Adds one placeholder per number. For 3 numbers: i=0 gives "sid IN (?,", i=1
					// gives "sid IN (?,?," and i=2 closes it as "sid IN (?,?,?)".
					String selection = "sid IN (";
					for (int i = 0; i < array.length; i++) {
						selection = (i < (array.length-1)) ? selection + "?," : selection + "?)";
					}
					// The normalized numbers are bound to the placeholders in order; token 0 is
					// used and no sort order is requested.
					queryHandler.startQuery(0, null, ContactsTable.contactsUri, ContactColumns.PROJECTION, selection, array, null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
        
        findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		portraitLoader.resume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		portraitLoader.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		
		unregisterForContextMenu(contactList);
		// Detaching the cursor from the adapter releases the result before the avatar loader is
		// shut down.
		adapter.changeCursor(null);
        portraitLoader.release();
         
		ActivityStack.unregisterActivity(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    // Flinging pauses avatar loads and idle resumes them; a touch scroll leaves the loader in
	    // its current state.
	    if (scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	    	portraitLoader.pause();
	    } else if (scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	    	portraitLoader.resume();
	    }
	}

	 @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if ((parent != null) && (parent.getAdapter() != null)) {
			Cursor c = null;
			// The adapter item is the cursor itself, already moved to the tapped row.
			Object object = ((Adapter)parent.getAdapter()).getItem(position);
			if (object instanceof Cursor) {
				c = (Cursor) object;
			}
			if (c != null) {
				ConversationInfo conversationInfo;
				if (c == null) {
					conversationInfo = null;
				} else {
					conversationInfo = new ConversationInfo();
					// Column indices follow ContactColumns.PROJECTION: 1 is the contact id, 2 the
					// phone, 3 the display name, 4 the registered flag (any non-zero value means
					// true) and 5 the sid.
					conversationInfo.phoneNumber = c.getString(2);
					conversationInfo.displayName = c.getString(3);
					conversationInfo.contactId = c.getLong(1);
					conversationInfo.sid = c.getString(5);
					conversationInfo.registered = c.getInt(4) != 0;
				}
				Intent intent = new Intent(this, ChatActivity.class);
			    intent.putExtra("item", conversationInfo);
			    startActivity(intent);
			}
		}
		
	}
	

	private final class CursorQueryHandler extends AsyncQueryHandler {
		public CursorQueryHandler(ContentResolver resolver) {
			super(resolver);
		}

		@Override
		protected final void onQueryComplete(int token, Object data, Cursor cursor) {
			if (destroyed) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			// A null cursor is ignored, so the adapter keeps whatever it had.
			if (cursor != null) {
				adapter.changeCursor(cursor);
			}
		}
	}
	
}
