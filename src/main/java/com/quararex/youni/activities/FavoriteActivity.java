package com.quararex.youni.activities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.favorite.FavoriteListAdapter;
import com.quararex.youni.favorite.FavoriteListItem;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.MessageTableUpgrader.MessageTable;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.ViewUtils;

import java.util.List;

public class FavoriteActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener{
	private AvatarLoader portraitLoader;
	private ListView listView;
	
	private FavoriteListAdapter adapter;
	private long selectedId = 0;
	private int selectedPosition = 0;
	private View selectedView = null;
	private View tabView = null;

	private View clickedView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_favorite);
		final View v = findViewById(R.id.windows);
		ViewUtils.setBackgroundRes(this, v, R.drawable.bg_greyline);
		listView = (ListView)findViewById(R.id.favorite_list);
		listView.setEmptyView(findViewById(R.id.list_hint_empty));
		importSmsIntent(getIntent());
		portraitLoader = new AvatarLoader(this, R.drawable.default_portrait);
		adapter = new FavoriteListAdapter(this, null, portraitLoader);
		adapter.setHandler(actionHandler);
		((ListView)findViewById(R.id.favorite_list)).setAdapter(adapter);
		((ListView)findViewById(R.id.favorite_list)).setOnItemClickListener(this);
		
		((Button)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		getSupportLoaderManager().initLoader(0, null, this);
	
        // The view is looked up but the result is not used.
        findViewById(R.id.tab_title);
		
		TopBackgroundManager.prepare();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		importSmsIntent(intent);
	}

	/**
	 * Copies the SMS named by the intent's data URI into the favorites table. Intents without data
	 * are ignored.
	 */
	@SuppressWarnings("unused")
	private void importSmsIntent(final Intent intent) {
		if (intent != null && intent.getData() != null) {
			final Uri uri = intent.getData();
			Cursor cursor = null;
			try {
				// The column order fixes the indexes read below: 0 id, 1 body, 2 date, 3 subject,
				// 4 address, 5 thread_id.
				cursor = this.getContentResolver().query(uri, new String[] {"_id", "body", "date", "subject", "address", "thread_id"}, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						final long msgId = cursor.getLong(0);
						String receiver = MucHelper.fromMucJid(cursor.getString(4));
						String body = cursor.getString(1);
						
						// remove the part enclosed by the first two NUL characters
						if(!TextUtils.isEmpty(body)){
							// For "a\0x\0b" the result is "ab". A body with only one NUL is left
							// as it is.
							final int pos = body.indexOf('\0');
							if(pos >= 0){
								final int len = body.indexOf('\0', pos + 1);
								if(len >= 0)  body = body.substring(0, pos) + body.substring(len + 1, body.length());
							}
						}
						String subject = cursor.getString(3);
						long date = cursor.getLong(2);
						// The box type is read from the argument, so onNewIntent imports use the
						// new intent's value.
						int boxType = intent.getIntExtra("box_type", 0);
						
						long thread_id = cursor.getLong(5);
						List<RecipientUtils.Recipient> entryList = MessageSender.getInstance().getContactsForThread(thread_id);
						// A thread with exactly one contact overrides the address taken from the
						// row. Group threads keep the address from the row.
						if(entryList != null && entryList.size() == 1){// single recipient: use its number
							receiver = entryList.get(0).number;
						}
						long contactid = 0;
						// Only non-MUC addresses are looked up as phone numbers; a MUC address
						// keeps contactid 0.
						if(!MucHelper.hasMucDomain(receiver)){
							Cursor cont = null;
							try{
								cont = getContentResolver().query(YouniContracts.ContactsTable.contactsUri, new String[]{"contact_id", "sid"}, "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[]{receiver}, null);
								if(cont != null && cont.moveToNext()) contactid = cont.getLong(0);
							}finally {
								if(cont != null) cont.close();
							}
						}
						ContentValues values = new ContentValues();
						values.put( "message_id",  msgId);
						values.put( "message_body", body );
						values.put( "message_receiver", receiver);
						values.put( "message_box", boxType );
						values.put( "message_date", date );
						values.put( "message_subject", subject);
						values.put( "contactid", contactid);
						// A value of 0 keeps the row visible, because the loader only lists rows
						// with message_black=0.
						values.put( "message_black", 0);
						getContentResolver().insert(MessageTable.uri, values);
						// Every new favorite is followed by a backup so the backup copy stays
						// current.
						BackupRestoreHelper.backupFavorites(this);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position,
			long id) {
		
		// A tap on the selected row collapses it. A tap on any other row selects that row instead.
		if (adapter.getSelectedPosition() == position) {
			adapter.setSelectedPosition(-1);
		} else {
			adapter.setSelectedPosition(position);
		}
		// The earlier row is collapsed only when a different id is tapped, so only one row shows
		// its buttons.
		if (selectedView != null && id != selectedId) {
			selectedView.findViewById(R.id.favorite_item_btns).setVisibility(View.GONE);
			((FavoriteListItem) selectedView).showShortBody();
			
		}
		selectedId = id;
		selectedPosition = position;
		selectedView = item;
		
		Message msg = new Message();
		msg.arg1 = position;
		msg.what = 3;
		// The delay gives the list time to lay out the expanded row before case 3 measures it.
		actionHandler.sendMessageDelayed(msg, 300);
		
		clickedView = item;
		listView.invalidateViews();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		portraitLoader.release();
		if (adapter != null)
			adapter.changeCursor(null);

		ActivityStack.unregisterActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		portraitLoader.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}



	@Override
	protected void onStart() {
		super.onStart();

		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		portraitLoader.resume();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
			case 0:
				cursorLoader = new CursorLoader(this,
						MessageTable.uri,null,
						"message_black=?",
						new String[] { "0"}, null);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case 0:
				// swapCursor leaves the old cursor to the loader, which owns and closes it.
				// changeCursor is used only when the cursor is dropped.
				adapter.swapCursor(data);
				String favorite_num = getString(R.string.favorite_total_number, (data != null) ? data.getCount() : 0);
				TextView num = (TextView)findViewById(R.id.favorite_total_number);
				num.setText(favorite_num);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		final int id = loader.getId();
		if (id == 0) {
			if (adapter != null) {
				adapter.changeCursor(null);
			}
		}
	}
	
	
	/**
	 * what 0 replies to a favorite's sender, 1 forwards its body, 2 deletes it, and 3 scrolls the
	 * clicked row into view. Cases 0 to 2 need an "id" string in the data bundle.
	 */
	private Handler actionHandler = new Handler() {
		public final void handleMessage(Message msg) {
			Cursor cursor = null;
			final String id;
			Bundle bundle;
			switch (msg.what) {
			
			case 0:
				bundle = msg.getData();
				id = bundle.getString("id");
				try {
					// Long.parseLong throws on a null or non-numeric id.
					cursor = getContentResolver().query(ContentUris.withAppendedId(MessageTable.uri, Long.parseLong(id)), null, null, null, null);
					if (cursor != null && cursor.moveToNext()) {
						String receiver = cursor.getString(cursor.getColumnIndex("message_receiver"));
						// The receiver is used in its normalized form.
						receiver = ViewUtils.normalizeAddress(receiver);
						if (MucHelper.hasMucDomain(receiver)) {
							
							Intent intent = new Intent(FavoriteActivity.this, NewMucChatActivity.class);
							ConversationInfo info = new ConversationInfo();
							// Appending "" turns a null display name into the text "null" instead
							// of a null value.
							info.displayName = ContactNameResolver.getInstance().getDisplayName(getApplicationContext(), receiver) + "";
							info.address = receiver;
							intent.putExtra("item", info);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						} else {
							Intent intent = new Intent(FavoriteActivity.this, ChatActivity.class);
							ConversationInfo info = new ConversationInfo();
							info.resolveDisplayName(FavoriteActivity.this, receiver);
							intent.putExtra("item", info);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}
					} else {
						Toast.makeText(FavoriteActivity.this, R.string.favorite_reply_failed, Toast.LENGTH_SHORT).show();
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				break;

			case 1:
				bundle = msg.getData();
				id = bundle.getString("id");
				try {
					cursor = getContentResolver().query(ContentUris.withAppendedId(MessageTable.uri, Long.parseLong(id)), null, null, null, null);
					if (cursor != null && cursor.moveToNext()) {
						String body = cursor.getString(cursor.getColumnIndex("message_body"));
						Intent intent = new Intent(FavoriteActivity.this, ContactSelectActivity.class);
						intent.putExtra("is_newchat", true);
				        intent.putExtra("show_muc_page", true);
				        intent.putExtra("sms_body", body);
				        String subject = cursor.getString(cursor.getColumnIndex("message_subject"));
				        intent.putExtra("message_subject",subject);
				        startActivity(intent);
					} else {
						Toast.makeText(FavoriteActivity.this, R.string.favorite_forward_failed, Toast.LENGTH_SHORT).show();
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				break;
				
			case 2:
				bundle = msg.getData();
				id = bundle.getString("id");
				// After deletion the selection is cleared so no row index points at a removed
				// entry. The loader observes the change and requeries.
				getContentResolver().delete(ContentUris.withAppendedId(MessageTable.uri, Long.parseLong(id)), null, null);
				BackupRestoreHelper.backupFavorites(getApplicationContext());
				adapter.setSelectedPosition(-1);
				break;
				
			case 3:
				int cH = clickedView.getHeight();
				final int T = clickedView.getTop();
				int lasterBottom = listView.getBottom() - listView.getTop();
				// When the clicked row's bottom passes the list's visible height, the row is moved
				// up so its bottom lines up with the list's bottom.
				if(T + cH > lasterBottom) {
					listView.setSelectionFromTop(msg.arg1, lasterBottom - cH);
				}
				break;
			}
		};
	};
}
