/*
 * Shows the feed posts of one phone number, either the signed-in user's own or a contact's, in a
 * pull-to-refresh list. The posts come from three local tables: feeds, their comments and their
 * image attachments. Local loading is a chain inside MessageQueryHandler: the feed query seeds the
 * comment map, the attachment query fills imagesByFeed, and the comment query fills
 * commentsByFeed. Only after that chain ends is the feed cursor, carried along as the cookie,
 * handed to FeedListAdapter. Pull-down and load-more requests insert only server rows not already
 * stored, then re-run queryMessages on the UI thread. Type 1 lists only feeds with unread counts,
 * refreshes their comments instead, and clears unread counts on destroy.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.FeedListAdapter;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.feed.FeedHelper;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.ErrorCodeResponse;
import com.quararex.youni.net.FeedIdRequest;
import com.quararex.youni.net.FeedListRequest;
import com.quararex.youni.net.FeedCommentsResponse;
import com.quararex.youni.net.FeedListResponse;
import com.quararex.youni.net.FeedSyncRequest;
import com.quararex.youni.net.ResultCodeResponse3;
import com.quararex.youni.net.SmsRequest;
import com.quararex.youni.net.model.Attachment;
import com.quararex.youni.net.model.Comment;
import com.quararex.youni.net.model.Feed;
import com.quararex.youni.providers.AttachmentContract;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.widget.PullDownUpListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ZiyanziyuActivity extends Activity implements PullDownUpListView.RefreshListener, View.OnClickListener {

	/**
	 * The order of these columns is relied on by index elsewhere: 1 is server_id, 2 is date, 3 is
	 * body, and 4 and 5 are the counts. Those indexes are read in onQueryComplete, onRefresh and
	 * onContextItemSelected, so reordering entries here silently breaks those reads.
	 */
	private static final String[] MESSAGE_PROJECTION = new String[] { 
		"_id", // 0
		"server_id", // 1
		"date", // 2
		"body", // 3
		"praise_count", // 4
		"reply_count", // 5
	};
	
	/**
	 * Read by index in the TOKEN_REPLY_QUERY2 branch. Index 1 is the feed server id used as the
	 * commentsByFeed key, which matches column 1 of MESSAGE_PROJECTION.
	 */
	private static final String[] REPLY_PROJECTION = new String[] {
		"_id", // 0
		"ziyanziyu_server_id", // 1
		"date", // 2
		"body", // 3
		"type", // 4
		"phone_number", // 5
		"reply_to", // 6
	};
	
	/**
	 * Read by index in the TOKEN_IMAGE_QUERY branch. Index 1, message_id, holds a feed server id
	 * and groups the images per feed.
	 */
	private static final String[] ATTACHMENT_PROJECTION = new String[] {
		"_id", // 0
		"message_id", // 1
		"thumbnail_short_url", // 2
		"thumbnail_server_url", // 3
		"filename", // 4
	};
	
	PullDownUpListView pullDownListView;
	private View headerView;
	private ListView messageList;
	private TextView emptyText;
	private LinearLayout emptyLayout;
	private LinearLayout myselfEmptyLayout;
	private View emptyHeaderView;
	private ImageView refreshIcon;
	private FeedListAdapter adapter;
	private LayoutInflater inflater;
	
	private ContactPhotoLoader portraitLoader;
	
	private MessageQueryHandler queryHandler;
	
	/**
	 * Stays 0 when no contact matches the number and is set to -3 on the user's own page. Either
	 * value is passed to the portrait loader as it is.
	 */
	private long contactId;
	private String displayName;
	String phoneNumber;
	/**
	 * True when the shown number matches the signed-in user's number. It enables the composer, the
	 * photo picker and the delete context menu.
	 */
	boolean isSelf = false;
	/**
	 * Set when the context menu targets the first list row, which is the newest feed because
	 * queries sort by date descending. It is checked after a deletion to decide whether the
	 * newest-feed notice must be recomputed.
	 */
	private boolean isFirstItemSelected = false;
	/**
	 * Stays false until a network round finishes. The empty-page hints shown while a network is
	 * available appear only once this is true, so an empty local table shows no hint before the
	 * first fetch answers.
	 */
	boolean loaded = false;
	private boolean refreshAnimStarted = false;
	private View validateLayout;
	
	/**
	 * 0 shows all feeds of the number. 1 shows only feeds with unread_count>0 and switches
	 * onRefresh to the comment-list request.
	 */
	private int listType = 0;
	private boolean markedRead = false;
	
	/**
	 * Row limit used by queryMessages. It grows by 50 after each successful load-more, so the
	 * following requery also covers the older rows just stored.
	 */
	private int pageSize = 50;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver refreshReceiver = null;

	/**
	 * Request codes matched in onActivityResult.
	 */
	static final int REPLY_REQUEST = 0;
	static final int UPLOAD_REQUEST = 1;
	static final int CAMERA_PICKER_RESULT = 15;
	
	/**
	 * AsyncQueryHandler tokens. Each value must stay distinct because onQueryComplete and
	 * onDeleteComplete dispatch on it, and token 2 is used for the unread update in onDestroy.
	 */
	static final int TOKEN_REPLY_QUERY1 = 0;
	static final int TOKEN_REPLY_QUERY2 = 1;
	static final int TOKEN_REPLY_QUERY3 = 6;
	static final int TOKEN_IMAGE_QUERY = 7;
	static final int TOKEN_DELETE_FEED = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ziyanziyu);
		
		Intent intent = getIntent();
		// A missing type extra defaults to 0, and a missing phone extra is replaced below by the
		// signed-in user's own number.
		listType = intent.getIntExtra("type", 0);
		phoneNumber = intent.getStringExtra("phone");
		
		portraitLoader = new ContactPhotoLoader(this, R.drawable.default_portrait);
		adapter = new FeedListAdapter(this, null, portraitLoader);
		queryHandler = new MessageQueryHandler(getContentResolver());
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = AccountUtils.getSelfPhoneNumber();
		}
		String name = null;
		
		String selfPhoneNumber = AccountUtils.getSelfPhoneNumber();
		// PhoneNumberUtils.compare matches numbers loosely, so differences in formatting do not
		// stop the own page from being recognised. Opening the own page also calls
		// FeedHelper.deleteCommentSms.
		if (PhoneNumberUtils.compare(selfPhoneNumber, phoneNumber)) {
			name = getString(R.string.my);
			isSelf = true;
			contactId = -3;
			FeedHelper.deleteCommentSms(this);
		} else {
			// A contact lookup with no positive id falls back to showing the raw number as the
			// name, and contactId stays 0.
			ContactNameResolver.ContactInfo contactInfo = ContactNameResolver.getInstance().findContact(AppContext.getInstance(), phoneNumber, true);
			if (contactInfo != null && contactInfo.contactId > 0) {
				name = contactInfo.displayName;
				contactId = contactInfo.contactId;
			} else {
				name = phoneNumber;
			}
		}
		displayName = name;
		
		TextView top_title = (TextView)findViewById(R.id.top_title);
		top_title.setText(name + getString(R.string.ziyanziyu));
		
		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		pullDownListView = (PullDownUpListView) findViewById(R.id.list_panel);
		pullDownListView.setRefreshListener(this);
		pullDownListView.setScrollListener(portraitLoader);
		messageList = pullDownListView.listView;
		String headerLog = "headerview=" + messageList.getChildAt(0);
		DebugLog.debug();
		headerView = pullDownListView.headerView;
		ImageView photo = (ImageView) headerView.findViewById(R.id.photo);
		// The photo is bound with the contactId resolved above, so this call must stay after the
		// self/contact lookup.
		portraitLoader.setPhoto(photo, contactId, 0);
		
		final String fname = name;
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in;
				if (isSelf) {
					in = new Intent(ZiyanziyuActivity.this, MyProfileActivity.class);
				} else {
					in = new Intent(ZiyanziyuActivity.this, UserInfoWallActivity.class);
					in.putExtra("name", fname);
					in.putExtra("mobile", phoneNumber);
				}
				startActivity(in);
			}
		});
		((TextView)headerView.findViewById(R.id.name)).setText(name);
		
		View inputPanel = findViewById(R.id.input_panel);
		
		// Only the owner gets the composer. Tapping the text area opens the editor with
		// REPLY_REQUEST, and the z_icon tap goes to onClick, which opens the photo source picker.
		if (isSelf) {
			final View editTextLayout = inputPanel.findViewById(R.id.edit_text_layout);
			editTextLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ZiyanziyuActivity.this,
							ZyzyEditActivity.class);
					startActivityForResult(intent, REPLY_REQUEST);
				}
			});
			inputPanel.findViewById(R.id.z_icon).setOnClickListener(this);
		} else {
			inputPanel.setVisibility(View.GONE);
		}
		
		// Type 1 hides the input panel and footer and shows a view-more control instead. That
		// control reopens this screen as type 0 for the same number and finishes this instance.
		switch (listType) {
		case 1:
			View menuViewMore = findViewById(R.id.menu_view_more);
			menuViewMore.setVisibility(View.VISIBLE);
			View btnViewMore = messageList.findViewById(R.id.viewMore);
			btnViewMore.setVisibility(View.VISIBLE);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent("com.quararex.youni.action.VIEW_ZIYANZIYU");
					in.putExtra("type", 0);
					in.putExtra("phone", phoneNumber);
					startActivity(in);
					finish();
				}
			};
			menuViewMore.setOnClickListener(listener);
			btnViewMore.setOnClickListener(listener);
			inputPanel.setVisibility(View.GONE);
			pullDownListView.footerView.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// registerForContextMenu sends long presses to onCreateContextMenu, which skips header
		// rows and non-owners.
		messageList.setAdapter(adapter);
		registerForContextMenu(messageList);
		
		emptyText = (TextView) findViewById(R.id.empty);
		// The empty-state header is a separate inflated view with its own name, photo and refresh
		// icon. stopRefreshAnimation resets both this icon and the one in the list header.
		emptyHeaderView = inflater.inflate(R.layout.z_headerview_empty, null, false);
		((TextView)emptyHeaderView.findViewById(R.id.name)).setText(name);
		refreshIcon = (ImageView) emptyHeaderView.findViewById(R.id.refresh_icon);
		emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
		myselfEmptyLayout = (LinearLayout) findViewById(R.id.myself_empty);
		ImageView iv = (ImageView)emptyHeaderView.findViewById(R.id.photo);
		portraitLoader.setPhoto(iv, contactId, 0);
		emptyLayout.addView(emptyHeaderView, 0);
		
		FeedHelper.resetCommentPullKey(this);
		
		// Starts the pull-down indicator. The local query below shows stored rows without waiting
		// for the network.
		pullDownListView.startRefreshing();
		queryMessages();
		
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Refresh the list if the broadcast concerns the shown number or the current user.
            	String node = intent.getStringExtra("node");
            	// The receiver ignores broadcasts with no node extra, or whose node is neither the
            	// shown number nor the user's. A broadcast with image=true also triggers a network
            	// refresh before the local requery.
            	if (!TextUtils.isEmpty(node)
            			&& (node.equalsIgnoreCase(phoneNumber) || PhoneNumberUtils.compare(AccountUtils.getSelfPhoneNumber(), node))) {
            		boolean withImage = intent.getBooleanExtra("image", false);
            		if (withImage) onRefresh();
            		queryMessages();
            	}
            }
        };
        
		IntentFilter filter = new IntentFilter("refresh_ziyanziyu_list_action");
		registerReceiver(refreshReceiver, filter);
	}
	
 /**
  * Runs the chained local queries. Each step stores its rows into the adapter maps before starting
  * the next, and the feed cursor travels as the cookie until TOKEN_REPLY_QUERY2 gives it to the
  * adapter.
  */
 private final class MessageQueryHandler extends AsyncQueryHandler {

	public MessageQueryHandler(ContentResolver cr) {
		super(cr);
	}
	
	@Override
	protected final void onQueryComplete(int token, Object cookie,
			Cursor c) {
		super.onQueryComplete(token, cookie, c);
		
		switch (token) {
		case TOKEN_REPLY_QUERY1:
			// A null or empty feed result shows the empty layout. Which hint appears depends on
			// network availability, whether this is the owner's page, and whether loaded is set.
			if (c == null || c.getCount() == 0) {
				// show empty header view
				messageList.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// With no active network info, hasNetwork stays false and the network-error
				// picture is shown whatever loaded holds.
				boolean hasNetwork = false;
				if (connMgr.getActiveNetworkInfo() != null) {
					hasNetwork = connMgr.getActiveNetworkInfo().isAvailable();
				}
				if (hasNetwork) {
					if (isSelf) {
						// 空页面情况3. 登录者打开自己的“自言自语”界面中的空页面
						emptyText.setVisibility(View.GONE);
						if (loaded) {
							myselfEmptyLayout.setVisibility(View.VISIBLE);
						}
					} else {
						// 空页面情况1. 登录者打开朋友的“自言自语”界面中的空页面
						myselfEmptyLayout.setVisibility(View.GONE);
						Drawable drawable = getResources().getDrawable(R.drawable.bg_zyzy_friends_empty);
						emptyText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
						if (loaded) {
							emptyText.setVisibility(View.VISIBLE);
						}
					}
				} else {
					myselfEmptyLayout.setVisibility(View.GONE);
					Drawable drawable = getResources().getDrawable(R.drawable.bg_zyzy_network_error);
					emptyText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
					emptyText.setVisibility(View.VISIBLE);
				}
				
				stopRefreshAnimation();
				// Closed here because this cursor never reaches the adapter.
				if (c != null) c.close();
			} else {
				// The comment map is cleared and seeded with an empty list per feed server id, so
				// feeds without comments still have an entry. The cursor stays open because it is
				// passed on as the cookie.
				if (c != null) {
					// query attachment information
					c.moveToPosition(-1);
					ConcurrentHashMap<String, ArrayList<Comment>> map = adapter.commentsByFeed;
					map.clear();
					while (c.moveToNext()) {
						String key = c.getString(1);
						if (key != null) {
							ArrayList<Comment> list = new ArrayList<Comment>();
							map.put(key, list);
						}
					}
					// The subquery selects the attachments of every stored feed for this number,
					// not only the rows kept by the pageSize limit.
					startQuery(TOKEN_IMAGE_QUERY, c,
							AttachmentContract.Attachment.CONTENT_URI, ATTACHMENT_PROJECTION,
							"message_id IN (select server_id from ziyanziyu where PHONE_NUMBERS_EQUAL(phone_number,?))",
							new String[] { phoneNumber }, null);
				}
			}
			break;
			
		case TOKEN_REPLY_QUERY2:
			if (c != null) {
				try {
					c.moveToPosition(-1);
					// No clear here, because the previous step already cleared and seeded the map;
					// comments are appended to those lists. A comment whose feed key was not
					// seeded gets a new list.
					ConcurrentHashMap<String, ArrayList<Comment>> map = adapter.commentsByFeed;
					while (c.moveToNext()) {
						Comment comment = new Comment();
						comment.content = c.getString(3);
						comment.timestamp = c.getLong(2);
						String key = c.getString(1);
						comment.type = c.getInt(4);
						comment.node = c.getString(5);
						comment.toNode = c.getString(6);
						// A null sender is stored as an empty string.
						if (comment.node == null) {
							comment.node = "";
						}
						ArrayList<Comment> list = map.get(key);
						if (list == null) {
							list = new ArrayList<Comment>();
							map.put(key, list);
						}
						
						//将reply也添加进list
						list.add(comment);
					}
				} catch(Exception e) {
					DebugLog.error();
				} finally{
					c.close();
				}
				
			}
			
			// The cookie is the feed cursor from the TOKEN_REPLY_QUERY1 step. This runs even when
			// the comment cursor was null, so the list still appears without comments.
			adapter.changeCursor((Cursor) cookie);
			
			messageList.setVisibility(View.VISIBLE);
			stopRefreshAnimation();
			emptyLayout.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			myselfEmptyLayout.setVisibility(View.GONE);
			break;
			
		// Rebuilds imagesByFeed from scratch, grouping attachments by feed server id. It then
		// starts the comment query with the same cookie, whether or not the attachment cursor was
		// null.
		case TOKEN_IMAGE_QUERY:
			if (c != null) {
				try {
					c.moveToPosition(-1);
					ConcurrentHashMap<String, ArrayList<Attachment>> map = adapter.imagesByFeed;
					map.clear();
					while (c.moveToNext()) {
						Attachment image = new Attachment();
						image.url = c.getString(2);
						// The type field receives column 3, thumbnail_server_url. The import code
						// below writes image.type back into that same column, so the two stay
						// consistent.
						image.type = c.getString(3);
						image.fileName = c.getString(4);
						String key = c.getString(1);
						ArrayList<Attachment> list = map.get(key);
						if (list == null) {
							list = new ArrayList<Attachment>();
							map.put(key, list);
						}
						
						list.add(image);						
					}
				} catch(Exception e) {
					DebugLog.error();
				} finally {
					c.close();
				}
			}
			
			startQuery(TOKEN_REPLY_QUERY2, cookie, YouniContracts.CommentsTable.uri,
					REPLY_PROJECTION, "ziyanziyu_server_id IN (select server_id from ziyanziyu where PHONE_NUMBERS_EQUAL(phone_number,?))",
					new String[] { phoneNumber }, null);
			break;
			
		// Handles the newest-feed lookup made after the owner deletes the top row. If a feed
		// remains, FeedHelper.notifyFeed gets its id, body, attachment count and date; if none
		// remain, the feed conversation is deleted.
		case TOKEN_REPLY_QUERY3:
			if (c != null) {
				if(c.getCount() > 0){
					if(c.moveToNext()) {
						String messageId = c.getString(1);
						String content = c.getString(3);
						long time = c.getLong(2);
						int praiseCount = c.getInt(4);
						int commentCount = c.getInt(5);
						Cursor c2 = null;
						try {
							// A synchronous query on the calling thread that counts the
							// attachments of that one feed.
							c2 = getContentResolver().query(AttachmentContract.Attachment.CONTENT_URI, ATTACHMENT_PROJECTION, "message_id=?", new String[]{messageId}, null);
							if(c2 != null) {
								FeedHelper.notifyFeed(messageId, content, c2.getCount(), time);
							}
						} finally {
							if(c2 != null) {
								c2.close();
							}
						}
					}
				} else {
					FeedHelper.deleteFeedConversation(AppContext.getInstance());
				}
				
				c.close();
			}
			break;
		}
	}
	
	@Override
	protected final void onDeleteComplete(int token, Object cookie, int result) {
		super.onDeleteComplete(token, cookie, result);
		switch (token) {
		// Runs after the server confirmed a delete and the local row was removed, and requeries
		// the list. If the owner removed the first, newest row, the new newest row is looked up
		// with TOKEN_REPLY_QUERY3.
		case TOKEN_DELETE_FEED:
			queryMessages();

			if (isSelf && isFirstItemSelected) {
				queryHandler.startQuery(TOKEN_REPLY_QUERY3, null,
						YouniContracts.ZiyanziyuTable.uri,
                        MESSAGE_PROJECTION, "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[] { phoneNumber }, "date DESC limit 1");
			}
			break;
		}
	}
	
	@Override
	protected final void onUpdateComplete(int token, Object cookie, int result) {
		super.onUpdateComplete(token, cookie, result);
	}
}
 
 @Override
protected void onDestroy() {
	super.onDestroy();
	
	// The update's selection has no phone filter, so it covers every row with unread_count>0.
	// Token 2 has no branch in the handler, so its result is not acted on.
	if (listType == 1) {
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		queryHandler.startUpdate(2, null, YouniContracts.ZiyanziyuTable.uri,
                cv, "unread_count>0", null);
		markedRead = true;
	}
	
	portraitLoader.release();
	
	if (refreshReceiver != null) {
		unregisterReceiver(refreshReceiver);
	}
	
	unregisterForContextMenu(messageList);
	// Closes the feed cursor the adapter took in the TOKEN_REPLY_QUERY2 step.
	Cursor c = adapter.getCursor();
	if (c != null) c.close();
}
 
 @Override
protected void onNewIntent(Intent intent) {
 	super.onNewIntent(intent);
 }
 
 @Override
protected void onPause() {
 	super.onPause();
 	
 	portraitLoader.pause();
 }
 
 @Override
protected void onRestart() {
 	super.onRestart();
 }
 
 @Override
protected void onResume() {
 	super.onResume();
 	
 	portraitLoader.resume();
 }
 
 @Override
public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	// Runs once per activity. The first time the window gains focus, the empty-header refresh icon
	// switches to the frame animation and starts; stopRefreshAnimation later restores the static
	// icon.
	if (hasFocus && !refreshAnimStarted) {
		refreshAnimStarted = true;
		
		if (refreshIcon != null) {
			refreshIcon.setImageResource(R.drawable.z_anim_refresh);
			AnimationDrawable anim = (AnimationDrawable) refreshIcon.getDrawable();
			anim.start();
		}
	}
}
	
	/**
	 * Starts the local query chain. For example, type 1 with pageSize 100 after one load-more
	 * sends "PHONE_NUMBERS_EQUAL(phone_number,?) AND unread_count>0" sorted "date DESC limit 100".
	 */
	public final void queryMessages() {
		String selection = "PHONE_NUMBERS_EQUAL(phone_number,?)";
		if (listType == 1) {
			selection += " AND unread_count>0";
		}
		queryHandler.startQuery(TOKEN_REPLY_QUERY1, null,
                YouniContracts.ZiyanziyuTable.uri, MESSAGE_PROJECTION,
				selection, new String[] { phoneNumber }, "date DESC limit " + pageSize);
	}
	
	/**
	 * Direction 0 returns the newest stored comment date among this number's feeds, or 0 when
	 * there is none. Direction 1 returns the oldest stored feed date, capped at the current time,
	 * and any other direction returns 0. Both query synchronously. With no stored rows, pull-down
	 * sends 0 and load-more sends System.currentTimeMillis().
	 */
	private long getTimeBoundary(int direction) {
		long timeBoundary = 0;
		Cursor c = null;
		switch (direction) {
		case 0:
			long maxTimestamp = 0;
			try {
				if (!TextUtils.isEmpty(phoneNumber)) {
					c = getContentResolver().query(YouniContracts.CommentsTable.uri,
							new String[] {"date"},
							"ziyanziyu_server_id IN (select server_id from ziyanziyu where PHONE_NUMBERS_EQUAL(phone_number,?))",
							new String[] {phoneNumber},
							"date DESC limit 1");
					if (c != null && c.moveToFirst()) {
						long timestamp = c.getLong(0);
						// maxTimestamp starts at 0, so a stored date below 0 still yields 0.
						if (maxTimestamp < timestamp) maxTimestamp = timestamp;
					}
				}
			} finally {
				if (c != null) c.close();
			}
			
			timeBoundary = maxTimestamp;
			break;
		case 1:
			long minTimestamp = System.currentTimeMillis();
			String timestampLog = "minTimestamp=" + minTimestamp;
			DebugLog.debug();
			try {
				if (!TextUtils.isEmpty(phoneNumber)) {
					c = getContentResolver().query(YouniContracts.ZiyanziyuTable.uri,
							new String[] {"date"},
							"PHONE_NUMBERS_EQUAL(phone_number,?)",
							new String[] {phoneNumber},
							"date ASC limit 1");
					if (c != null && c.moveToFirst()) {
						long timestamp = c.getLong(0);
						// A stored date later than now is ignored, so the boundary never exceeds
						// the current time.
						if (minTimestamp > timestamp) minTimestamp = timestamp;
					}
				}
			} finally {
				if (c != null) c.close();
			}
			
			timeBoundary = minTimestamp;
			break;
		}
		
		return timeBoundary;
	}
	
	@Override
	public final void onRefresh() {
		switch (listType) {
		case 0:
			FeedSyncRequest pullRequest = new FeedSyncRequest();
			pullRequest.setToNode(phoneNumber);
			pullRequest.setDirection(0);
			pullRequest.setTimestamp(getTimeBoundary(0));
			ApiRequests.fetchFeedList(pullRequest, messageListener, null, AppContext.getInstance());
			break;
		case 1:
			FeedListRequest commentRequest = new FeedListRequest();
			commentRequest.setTimestamp(0);
			// If the adapter has no cursor yet, no request is sent.
			Cursor c = adapter.getCursor();
			if (c != null) {
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					String msgid = c.getString(1);
					if (msgid != null) {
						commentRequest.getFeedIds().add(msgid);
					}
				}
				
				HttpCallback<FeedListRequest, FeedCommentsResponse> cb = commentListener;
				Context ctx = getApplicationContext();
				String url = "http://feed.service.example/comment/list";
				ApiRequests.getSignedParams();
				String params = ApiRequests.getTokenParams();
				// The request is built only when token params exist; they are appended to the url
				// as its query string.
				if (!TextUtils.isEmpty(params)) {
					url += "?" + params;
					HttpRequest hr = new HttpRequest(url);
					hr.setParams((Object[])null);
					hr.setMessage(commentRequest);
					hr.setContentType("application/x-www-form-urlencoded");
					String payload = commentRequest.getPostBody();
					if (payload != null) {						
						try {
							hr.setBody(payload.getBytes("utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					HttpAsyncTask task = new HttpAsyncTask(ctx);
					task.setListener(cb);
					task.execute(hr);
				} else {
					// Without token params no request is made. commentListener is called directly
					// with body length 7, which it handles like its other early-exit codes: it
					// stops the refresh and requeries local rows.
					HttpRequest<FeedListRequest> hr = new HttpRequest<FeedListRequest>();
					hr.setMessage(commentRequest);
					HttpResponse<FeedCommentsResponse> resp = new HttpResponse<FeedCommentsResponse>();
					resp.setBodyLength(7);
					cb.onResponse(hr, resp);
				}
			}
			break;
		}
	}

	@Override
	public final void onLoadMore() {
		FeedSyncRequest pullRequest = new FeedSyncRequest();
		pullRequest.setToNode(phoneNumber);
		pullRequest.setDirection(1);
		pullRequest.setTimestamp(getTimeBoundary(1));
		ApiRequests.fetchFeedList(pullRequest, messageListener, null, AppContext.getInstance());
	}

	protected static void showNetworkError(Context context) {
		Toast.makeText(context, R.string.network_exception, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Handles pull-down and load-more responses. Body lengths 1, 3, 4, 7, 8 and 9 end the round
	 * early with a local requery, with a toast only for 1, 3 and 8. Otherwise the result code
	 * picks either one of two restricted views or the import path.
	 */
	HttpCallback<FeedSyncRequest, FeedListResponse> messageListener = new HttpCallback<FeedSyncRequest, FeedListResponse>() {

		@Override
		public void onResponse(HttpRequest<FeedSyncRequest> req,
				HttpResponse<FeedListResponse> resp) {

			stopRefreshAnimation();

			final FeedSyncRequest request = req.getMessage();
			int direction = request.getDirection();

			switch (resp.getBodyLength()) {
			case 1:
			case 3:
			case 8:
				showNetworkError(ZiyanziyuActivity.this);
				loaded = true;
				pullDownListView.stopRefreshDelayed();
				queryMessages();
				return;
			case 4:
			case 7:
			case 9:
				loaded = true;
				pullDownListView.stopRefreshDelayed();
				queryMessages();
				return;
			}

			FeedListResponse message = resp.getMessage();
			if (message != null) {
				switch (message.getResultCode()) {
				// This result code replaces the list with the validate view. Its button opens the
				// system contact editor, prefilled with the requested number.
				case -10002004: {
					pullDownListView.setVisibility(View.GONE);
					emptyText.setVisibility(View.GONE);
					myselfEmptyLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					stopRefreshAnimation();
					// inflateValidateView inflates the stub at most once, so later responses reuse
					// and relabel the same view.
					View validateView = inflateValidateView();
					((TextView) validateView.findViewById(R.id.name)).setText(displayName);
					ImageView validatePhoto = (ImageView) validateView.findViewById(R.id.photo);
					portraitLoader.setPhoto(validatePhoto, contactId, 0);
					TextView tips = (TextView) validateView.findViewById(R.id.tips);
					TextView requestButton = (TextView) validateView.findViewById(R.id.request);
					tips.setText("将对方添加为联系人后可查看对方的自言自语");
					requestButton.setText("添加为联系人");
					requestButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_INSERT);
							intent.setType("vnd.android.cursor.dir/contact");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("phone", request.getToNode());
							startActivity(intent);
						}
					});
					break;
				}
				// Same validate view as above, but here the button opens showExchangeRequestDialog
				// for the requested number.
				case -10002003: {
					pullDownListView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					myselfEmptyLayout.setVisibility(View.GONE);
					stopRefreshAnimation();
					View validateView = inflateValidateView();
					((TextView) validateView.findViewById(R.id.name)).setText(displayName);
					ImageView validatePhoto = (ImageView) validateView.findViewById(R.id.photo);
					portraitLoader.setPhoto(validatePhoto, contactId, 0);
					TextView tips = (TextView) validateView.findViewById(R.id.tips);
					TextView requestButton = (TextView) validateView.findViewById(R.id.request);
					tips.setText("互相添加为联系人后才能查看对方的自言自语");
					requestButton.setText("和Ta交换联系方式吧");
					requestButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showExchangeRequestDialog(request.getToNode());
						}
					});
					break;
				}
				// Import path: each feed, attachment and comment is checked against its local
				// table by its server key. Only absent rows are collected, so repeated fetches do
				// not duplicate rows.
				case 0:
					switch (direction) {
					case 0:
						break;
					case 1:
						// Only a successful load-more enlarges the local query window.
						pageSize += 50;
						break;
					case 2:
						break;
					}
					List<Feed> feeds = message.getFeeds();
					final int len = feeds.size();
					final List<ContentValues> contents = new ArrayList<ContentValues>();
					final List<ContentValues> comments = new ArrayList<ContentValues>();
					final List<ContentValues> images = new ArrayList<ContentValues>();
					for (int i = 0; i < len; i++) {
						Feed feed = feeds.get(i);
						Cursor c = null;
						try {
							// These existence checks run synchronously on the thread delivering
							// the callback: one query per feed, per attachment and per comment.
							c = AppContext.getInstance().getContentResolver().query(YouniContracts.ZiyanziyuTable.uri,
									new String[]{"_id"},
									"server_id=?",
									new String[]{feed.feedId},
									null);
							if (c == null || c.getCount() == 0) {
								ContentValues values = new ContentValues();
								values.put("server_id", feed.feedId);
								values.put("body", feed.content);
								values.put("phone_number", feed.sender);
								values.put("date", feed.timestamp);
								contents.add(values);
							}
						} finally {
							if (c != null)
								c.close();
						}
						
						int pos = 0;
						int photoCount = feed.attachments.size();
						while (pos < photoCount) {
							Attachment image = feed.attachments.get(pos);
							Cursor cur = null;
							try {
								cur = AppContext.getInstance().getContentResolver().query(AttachmentContract.Attachment.CONTENT_URI,
										new String[] {"_id"},
										"message_id=? AND thumbnail_short_url=?",
										new String[] { feed.feedId,
												image.url }, null);
								// Attachments are matched by feed id plus short url, so the same
								// url under a different feed is stored again.
								if (cur == null || cur.getCount() == 0) {
									ContentValues values = new ContentValues();
									values.put(
											"message_id",
											feed.feedId);
									values.put(
											"thumbnail_server_url",
											image.type);
									values.put(
											"server_url", FeedHelper.toOriginalUrl(image.type));
									values.put(
											"thumbnail_short_url",
											image.url);
									images.add(values);
								}
							} finally {
								if (cur != null)
									cur.close();
							}
							pos++;
						}
						
						int len2 = feed.comments.size();
						for (int j = 0; j < len2; j++) {
							ContentValues values = new ContentValues();
							Comment item = feed.comments.get(j);
							
							Cursor c2 = null;
							try {
								c2 = AppContext.getInstance().getContentResolver().query(YouniContracts.CommentsTable.uri,
										new String[]{"_id"},
										"server_id=?",
										new String[]{item.commentId},
										null);
								if (c2 == null || c2.getCount() == 0) {
									values.put(
											"body",
											item.content);
									values.put(
											"phone_number",
											item.node);
									values.put(
											"ziyanziyu_server_id",
											feed.feedId);
									values.put(
											"reply_to",
											item.toNode);
									values.put(
											"server_id",
											item.commentId);
									values.put(
											"type",
											item.type);
									values.put(
											"date",
											item.timestamp);
									comments.add(values);
								}
							} finally {
								if (c2 != null)
									c2.close();
							}
						}
					}
					
					// Tests the number of returned feeds, not of new feed rows. When feeds come
					// back but all are already stored, the thread below still runs with an empty
					// feed array.
					if (len == 0 && comments.size() == 0 && images.size() == 0) {
						loaded = true;
						pullDownListView.stopRefreshDelayed();
						queryMessages();
					} else {
						// Inserts run off the UI thread in the order feeds, comments, attachments.
						// The requery is posted back to the UI thread only after all three
						// bulkInserts return, so the chained queries see the new rows.
						new Thread() {
							public void run() {
								ContentValues[] arr1 = new ContentValues[contents.size()];
								arr1 = contents.toArray(arr1);
								AppContext.getInstance().getContentResolver().bulkInsert(YouniContracts.ZiyanziyuTable.uri, arr1);
								
								ContentValues[] arr2 = new ContentValues[comments.size()];
								arr2 = comments.toArray(arr2);
								AppContext.getInstance().getContentResolver().bulkInsert(YouniContracts.CommentsTable.uri, arr2);
								
								ContentValues[] arr3 = new ContentValues[images.size()];
								arr3 = images.toArray(arr3);
								AppContext.getInstance().getContentResolver().bulkInsert(AttachmentContract.Attachment.CONTENT_URI, arr3);
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loaded = true;
										pullDownListView.stopRefreshDelayed();
										queryMessages();
									}
								});
							}
						}.start();
					}
					break;
				}
			}
		}

		@Override
		public void onError(Exception e, String cause) {
			stopRefreshAnimation();
			loaded = true;
			pullDownListView.stopRefreshDelayed();
			queryMessages();
		}

	};

	/**
	 * Handles the type 1 comment-list response. Every early-exit body length stops the refresh and
	 * requeries silently. Result code 0 imports rows with the same per-key checks as
	 * messageListener, but pageSize never changes here.
	 */
	HttpCallback<FeedListRequest, FeedCommentsResponse> commentListener = new HttpCallback<FeedListRequest, FeedCommentsResponse>() {

		@Override
		public void onResponse(HttpRequest<FeedListRequest> req,
				HttpResponse<FeedCommentsResponse> resp) {

			FeedListRequest request = req.getMessage();
			
			switch (resp.getBodyLength()) {
			case 1:
			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
				loaded = true;
				pullDownListView.stopRefreshDelayed();
				queryMessages();
				return;
			}

			FeedCommentsResponse message = resp.getMessage();
			if (message != null) {
				switch (message.getResultCode()) {
				case 0:
					List<Feed> feeds = message.getFeeds();
					final int len = feeds.size();
					final List<ContentValues> contents = new ArrayList<ContentValues>();
					final List<ContentValues> comments = new ArrayList<ContentValues>();
					final List<ContentValues> images = new ArrayList<ContentValues>();
					for (int i = 0; i < len; i++) {
						Feed feed = feeds.get(i);
						Cursor c = null;
						try {
							c = AppContext.getInstance().getContentResolver().query(YouniContracts.ZiyanziyuTable.uri,
									new String[]{"_id"},
									"server_id=?",
									new String[]{feed.feedId},
									null);
							if (c == null || c.getCount() == 0) {
								ContentValues values = new ContentValues();
								values.put("server_id", feed.feedId);
								values.put("body", feed.content);
								values.put("phone_number", feed.sender);
								values.put("date", feed.timestamp);
								contents.add(values);
							}
						} finally {
							if (c != null)
								c.close();
						}
						
						int pos = 0;
						int photoCount = feed.attachments.size();
						while (pos < photoCount) {
							Attachment image = feed.attachments.get(pos);
							Cursor cur = null;
							try {
								cur = AppContext.getInstance().getContentResolver().query(AttachmentContract.Attachment.CONTENT_URI,
										new String[] {"_id"},
										"message_id=? AND thumbnail_short_url=?",
										new String[] { feed.feedId,
												image.url }, null);
								if (cur == null || cur.getCount() == 0) {
									ContentValues values = new ContentValues();
									values.put(
											"message_id",
											feed.feedId);
									values.put(
											"thumbnail_server_url",
											image.type);
									values.put(
											"server_url", FeedHelper.toOriginalUrl(image.type));
									values.put(
											"thumbnail_short_url",
											image.url);
									images.add(values);
								}
							} finally {
								if (cur != null)
									cur.close();
							}
							pos++;
						}
						
						int len2 = feed.comments.size();
						for (int j = 0; j < len2; j++) {
							ContentValues values = new ContentValues();
							Comment item = feed.comments.get(j);
							
							Cursor c2 = null;
							try {
								c2 = AppContext.getInstance().getContentResolver().query(YouniContracts.CommentsTable.uri,
										new String[]{"_id"},
										"server_id=?",
										new String[]{item.commentId},
										null);
								if (c2 == null || c2.getCount() == 0) {
									values.put(
											"body",
											item.content);
									values.put(
											"phone_number",
											item.node);
									values.put(
											"ziyanziyu_server_id",
											feed.feedId);
									values.put(
											"reply_to",
											item.toNode);
									values.put(
											"server_id",
											item.commentId);
									values.put(
											"type",
											item.type);
									values.put(
											"date",
											item.timestamp);
									comments.add(values);
								}
							} finally {
								if (c2 != null)
									c2.close();
							}
						}
					}
					
					if (len == 0 && comments.size() == 0 && images.size() == 0) {
						loaded = true;
						pullDownListView.stopRefreshDelayed();
						queryMessages();
					} else {
						new Thread() {
							public void run() {
								ContentValues[] arr1 = new ContentValues[contents.size()];
								arr1 = contents.toArray(arr1);
								AppContext.getInstance().getContentResolver().bulkInsert(YouniContracts.ZiyanziyuTable.uri, arr1);
								
								ContentValues[] arr2 = new ContentValues[comments.size()];
								arr2 = comments.toArray(arr2);
								AppContext.getInstance().getContentResolver().bulkInsert(YouniContracts.CommentsTable.uri, arr2);
								
								ContentValues[] arr3 = new ContentValues[images.size()];
								arr3 = images.toArray(arr3);
								AppContext.getInstance().getContentResolver().bulkInsert(AttachmentContract.Attachment.CONTENT_URI, arr3);
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loaded = true;
										pullDownListView.stopRefreshDelayed();
										queryMessages();
									}
								});
							}
						}.start();
					}
					break;
				}
			}
		}

		@Override
		public void onError(Exception e, String cause) {
		}

	};
	
	/**
	 * A ViewStub can inflate only once and is replaced in the hierarchy, so the inflated layout is
	 * cached for later calls.
	 */
	private View inflateValidateView() {
		if (validateLayout == null) {
			validateLayout = ((ViewStub) findViewById(R.id.layout_validate)).inflate();
		}
		return validateLayout;
	}

	/**
	 * Can be called any number of times: each icon is reset to the static drawable only while it
	 * still holds an AnimationDrawable.
	 */
	private void stopRefreshAnimation() {
		Drawable d = refreshIcon.getDrawable();
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable) d).stop();
			refreshIcon.setImageResource(R.drawable.z_icon_refresh);
		}
		
		ImageView refreshIcon2 = (ImageView) headerView.findViewById(R.id.refresh_icon);
		Drawable d2 = refreshIcon2.getDrawable();
		if (d2 instanceof AnimationDrawable) {
			((AnimationDrawable) d2).stop();
			refreshIcon2.setImageResource(R.drawable.z_icon_refresh);
		}
	}

	/**
	 * The text the user types is sent along with the target number, and addContactListener shows a
	 * toast when the error code is 0. Without token params, tapping OK only hides the keyboard.
	 */
	private void showExchangeRequestDialog(final String phone) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.z_dialog_edit, null);
		final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.z_request_dialog_title));
		builder.setPositiveButton(R.string.z_alert_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
				SmsRequest request = new SmsRequest();
				request.setPhoneNumber(phone);
				request.setText(editText.getText().toString());
				HttpCallback<SmsRequest, ErrorCodeResponse> cb = addContactListener;
				Context ctx = AppContext.getInstance();
				ApiRequests.getSignedParams();
				String params = ApiRequests.getTokenParams();
				if (!TextUtils.isEmpty(params)) {
					// The query string joins the token params and the phone params with an
					// ampersand.
					String query = params + "&" + ApiRequests.getPhoneParams();
					String url = "http://namecard.service.example/exchange/request" + "?" + query;
					HttpRequest hr = new HttpRequest(url);
					hr.setParams((Object[])null);
					hr.setMessage(request);
					hr.setContentType("application/x-www-form-urlencoded");
					String payload = request.getPostBody();
					if (payload != null) {
						try {
							hr.setBody(payload.getBytes("utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					HttpAsyncTask task = new HttpAsyncTask(ctx);
					task.setListener(cb);
					task.execute(hr);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setView(dialogView);
		builder.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// REPLY_REQUEST returns from ZyzyEditActivity: on success it shows a toast, refreshes from
		// the network, jumps to the top and closes the pull header. UPLOAD_REQUEST only requeries
		// local rows.
		switch (requestCode) {
		case REPLY_REQUEST:
			if (resultCode == RESULT_OK) {
				Toast.makeText(ZiyanziyuActivity.this,
						R.string.zyzy_upload_success, Toast.LENGTH_SHORT).show();
				onRefresh();
				messageList.setSelection(0);
				pullDownListView.scrollToClose();
			}
			break;
		case UPLOAD_REQUEST:
			if (resultCode == RESULT_OK) {
				queryMessages();
				pullDownListView.scrollToClose();
			}
			break;
		case CAMERA_PICKER_RESULT:
			if (resultCode == RESULT_OK) {
				// Without a data Uri, the fixed camera file is forwarded by path, and only if it
				// exists. Otherwise the extra is set to the literal "uri" and the Uri travels as
				// the intent data. Both cases reopen the editor under REPLY_REQUEST.
				if (data == null || data.getData() == null) {
					File outputFile = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
					if (outputFile.exists()) {
						Intent intent = new Intent(ZiyanziyuActivity.this, ZyzyEditActivity.class);
						intent.putExtra("key_forward_image", outputFile.getAbsolutePath());
						startActivityForResult(intent, REPLY_REQUEST);
					}
				} else {
					Uri uri = data.getData();
					if (uri != null) {
						Intent intent = new Intent(ZiyanziyuActivity.this, ZyzyEditActivity.class);
						intent.putExtra("key_forward_image", "uri");
						intent.setData(uri);
						startActivityForResult(intent, REPLY_REQUEST);
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_z_delete: {
			// List positions count header rows, so the header count is subtracted to get the
			// adapter position. onCreateContextMenu has already excluded the header rows
			// themselves.
			boolean hasHeader = messageList.getHeaderViewsCount() > 0;

			int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
			if (hasHeader)
				position = position - messageList.getHeaderViewsCount();
			final Object item2 = adapter.getItem(position);
			if (item2 == null) {
				return false;
			}
			// show dialog
			if (position == 0) {
				isFirstItemSelected = true;
			} else {
				isFirstItemSelected = false;
			}
			
			// The adapter item is a Cursor positioned at the row, and column 1 is server_id.
			final String messageId = ((Cursor) item2).getString(1);
			
			View deleteDialogView = View.inflate(this, R.layout.delete_thread_dialog_view, null);
			((TextView)deleteDialogView.findViewById(R.id.message)).setText("删除此条自言自语?");
			deleteDialogView.findViewById(R.id.delete_locked).setVisibility(View.GONE);
			new YNAlertDialog.Builder(ZiyanziyuActivity.this)
					.setMessage("删除自言自语").setCancelable(true)
					.setPositiveButton(R.string.inbox_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming sends a remove request, and the local row is
									// deleted only after deleteListener sees result code 0.
									// Without token params, nothing is sent.
									FeedIdRequest request = new FeedIdRequest();
									request.setFeedId(messageId);
									HttpCallback<FeedIdRequest, ResultCodeResponse3> cb = deleteListener;
									Context ctx = AppContext.getInstance();
									String url = "http://feed.service.example/feed/remove";
									ApiRequests.getSignedParams();
									String params = ApiRequests.getTokenParams();
									if (!TextUtils.isEmpty(params)) {
										url += "?" + params;
										HttpRequest hr = new HttpRequest(url);
										hr.setParams((Object[])null);
										hr.setMessage(request);
										hr.setContentType("application/x-www-form-urlencoded");
										String payload = request.buildQuery();
										if (payload != null) {
											try {
												hr.setBody(payload.getBytes("utf-8"));
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
										HttpAsyncTask task = new HttpAsyncTask(ctx);
										task.setListener(cb);
										task.execute(hr);
									}
								}
							}).setNegativeButton(R.string.inbox_cancel, null)
					.setView(deleteDialogView).show();
			return true;
		}
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu appears only on the owner's page, and only for rows past the list headers.
		if (isSelf && ((AdapterView.AdapterContextMenuInfo)menuInfo).position - messageList.getHeaderViewsCount() >= 0) {
			getMenuInflater().inflate(R.menu.z_context_menu, menu);
		}
	}
	
	/**
	 * Body lengths 1, 3 and 8 show a toast, and 4, 7 and 9 end silently. Result code 0 starts the
	 * local delete, whose completion drives onDeleteComplete. A null message with body length 6
	 * also shows a toast.
	 */
	HttpCallback<FeedIdRequest, ResultCodeResponse3> deleteListener = new HttpCallback<FeedIdRequest, ResultCodeResponse3>() {
		@Override
		public void onResponse(HttpRequest<FeedIdRequest> req,
				HttpResponse<ResultCodeResponse3> resp) {

			FeedIdRequest request = req.getMessage();
			
			switch (resp.getBodyLength()) {
			case 1:
			case 3:
			case 8:
				showNetworkError(ZiyanziyuActivity.this);
				return;
			case 4:
			case 7:
			case 9:
				return;
			}

			ResultCodeResponse3 message = resp.getMessage();
			if (message != null) {
				switch (message.getResultCode()) {
				case 0:
					
					String messageId = request.getFeedId();
					
					queryHandler.startDelete(TOKEN_DELETE_FEED, null, YouniContracts.ZiyanziyuTable.uri,
							"server_id=?",
							new String[] {messageId});
					break;
				}
			} else {
				if (resp.getBodyLength() == 6) {
					showNetworkError(ZiyanziyuActivity.this);
				}
				return;
			}
		}

		@Override
		public void onError(Exception e, String cause) {
		}
	};
	 
 
 public final String getPhoneNumber() {
	return phoneNumber;
}

 @Override
 public void onClick(View v) {
 	// Only z_icon is registered with this listener, and only on the owner's page, in onCreate.
 	switch (v.getId()) {
	case R.id.z_icon:
		ChatHelper.openPhotoSourcePicker(this, false);
		break;
 	}
 }
 
	HttpCallback<SmsRequest, ErrorCodeResponse> addContactListener = new HttpCallback<SmsRequest, ErrorCodeResponse>() {

		@Override
		public void onResponse(HttpRequest<SmsRequest> req,
				HttpResponse<ErrorCodeResponse> resp) {

			req.getMessage();

			// Every early-exit body length is silent here, and only error code 0 gives the user
			// any feedback.
			switch (resp.getBodyLength()) {
			case 1:
			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
				return;
			}

			ErrorCodeResponse message = resp.getMessage();
			if (message != null) {
				switch (message.getErrorCode()) {
				case 0:
					Toast.makeText(ZiyanziyuActivity.this, R.string.isay_request_send_success_toast_message, Toast.LENGTH_LONG).show();
					break;
				}
			}
		}

		@Override
		public void onError(Exception e, String cause) {
		}

	};

}
