/*
 * Lists group chat rooms whose status is 0 or null and opens a room's chat, also serving as a
 * picker when the launching intent carries content to forward. An AsyncQueryHandler loads room
 * rows into the RoomAdapter, and a ContentObserver requeries whenever the room table changes.
 * Network broadcasts refresh the cached ServiceProxy. Quitting a room from the long-press menu
 * asks the connection on a worker thread and posts what=1 to the main-thread handler; on success a
 * second thread deletes the room's threads and posts what=3. Confirming a T9 search sends a room
 * search on another thread, answered through what=2. All three flows share one progressDialog.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.T9InputController;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.MucRoomCardActivity;
import com.quararex.youni.modules.muc.MucRoomCreateActivity;
import com.quararex.youni.modules.muc.MucSearchView;
import com.quararex.youni.modules.muc.RoomAdapter;
import com.quararex.youni.modules.muc.RoomCard;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.api.RoomSearchRequest;
import com.quararex.youni.modules.muc.api.RoomSearchResponse;
import com.quararex.youni.modules.settings.RegistActivity;
import com.quararex.youni.modules.tip.InboxTipManager;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.RoomProvider.RoomTable;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.widget.T9Keyboard;

import java.util.ArrayList;

public class MucRoomsActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, MucSearchView.SearchConfirmListener {

	private Button backBtn;
	private TextView createText;
	private T9Keyboard t9Keyboard;
	private MucSearchView searchView;
	private T9InputController searchController;
	RoomAdapter adapter;
	private ListView roomList;

	/**
	 * Fetched from the application in onCreate and again on every network connect or disconnect
	 * broadcast; the quit flow checks it for null and readiness before use.
	 */
	ServiceProxy connection = null;
	/**
	 * Created lazily and reused by the quit, delete and search flows, each of which sets its own
	 * message. It is not cancelable, so it stays up until a handler case dismisses it.
	 */
	ProgressDialog progressDialog;
	

	/**
	 * -1 means no forwarded message. Together with smsBody, messageIds and forwardImage it decides
	 * whether the screen acts as a forward picker.
	 */
	private long forwardId;
	private String smsBody;
	private String forwardMessageName;
	private ArrayList<String> messageIds;
	private boolean forwardImage;
	private Uri streamUri;
	
	private RoomQueryHandler queryHandler;
	
	private BroadcastReceiver networkReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.registerActivity(this);
		// 默认输入法不弹出，软键盘弹出时调整activity大小
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.muc_rooms_activity);
		loadConnection();
		viewLoader = new InboxTipManager(this);
		
		createText = (TextView) findViewById(R.id.createTv);
		createText.setOnClickListener(this);
		t9Keyboard = (T9Keyboard) findViewById(R.id.t9_keyboard);
		t9Keyboard.setMode(1);
		searchView = (MucSearchView) findViewById(R.id.search_view);
		// Binds the T9 keyboard to the search view and registers this activity, so onConfirm runs
		// when a search is submitted.
		searchController = searchView.setupInput(t9Keyboard, this, (MucSearchView.SearchConfirmListener)this);
		
		ViewUtils.applyBackground(this, findViewById(R.id.root_view), R.drawable.bg_greyline);
		
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		roomList = (ListView) findViewById(R.id.roomLv);
		// Starts with no cursor; rows appear once RoomQueryHandler delivers the query result.
		adapter = new RoomAdapter(this, null, false);
		adapter.hideStatusIcon(false);
		roomList.setAdapter(adapter);
		roomList.setOnItemClickListener(this);
		
		View emptyView = this.findViewById(R.id.empty);
		roomList.setEmptyView(emptyView);
		
		forwardId = getIntent().getLongExtra("_id", -1);
		smsBody = getIntent().getStringExtra("sms_body");
		Bundle extras = getIntent().getExtras();
		// The extra is kept only when it is an ArrayList, and its elements are taken to be
		// strings; any other type leaves messageIds null, so no ids are forwarded.
		if (extras != null && extras.containsKey("msg_ids")) {
			Object obj = getIntent().getExtras().get("msg_ids");
			if (obj != null) {
				if (obj instanceof ArrayList) {
					messageIds = (ArrayList<String>) obj;
				}
			}
		}
		forwardMessageName = getIntent().getStringExtra("forward_message_name");
		forwardImage = getIntent().getBooleanExtra("forward_image", false);
		// The stream Uri is read only when forward_image is true.
		if (forwardImage && extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
			streamUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		}
		// The quit-room context menu exists only when no message id, SMS body or message id list
		// was passed; otherwise the title switches to the forward title instead.
		if (forwardId == -1 && smsBody == null && messageIds == null) {
			registerForContextMenu(roomList);
		} else {
			TextView title = (TextView) findViewById(R.id.titleTv);
			title.setText(R.string.muc_forward_title);
		}
		
		// Shows tips 200 ms after layout. Clicks, item taps and key presses hide them again using
		// the same 1 << 10 flag.
		createText.postDelayed(new Runnable() {
			@Override
			public final void run() {
				viewLoader.updateTipsForVisibility(true, 1 << 10);
			}
		}, 200l);
		
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				if (action.equals("com.quararex.youni.ACTION_XNETWORK_CONNECTED")
						|| "com.quararex.youni.ACTION_XNETWORK_DISCONNECTED".equals(action)) {
					// Re-reads the network API object so later quit requests use the current
					// connection, then redraws the rows.
					loadConnection();
					adapter.notifyDataSetChanged();
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();  
		filter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
		filter.addAction("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED");
		this.registerReceiver(networkReceiver, filter);

		queryHandler = new RoomQueryHandler(getContentResolver());
		// Token 1 is the only token onQueryComplete accepts. Rows are sorted by e_d5 descending,
		// then create_time descending, and the roomObserver uses the same query.
		queryHandler.startQuery(1, null, RoomTable.uri,
				RoomItem.COLUMNS, "status = 0 or status is null ", null, "e_d5 desc, create_time desc");
		// Passing true also reports changes to descendant URIs of the room table, and each report
		// triggers a requery.
		getContentResolver().registerContentObserver(RoomTable.uri, true, roomObserver);
		
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}
	
	final void loadConnection() {
		connection = ((AppContext) getApplicationContext()).getNetworkApi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
		// Closes the cursor the adapter still holds, since nothing else releases it on teardown.
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}
		if (networkReceiver != null) {
			this.unregisterReceiver(networkReceiver);
		}
		
		if (searchController != null) {
			searchController.resetInput();
		}
		// Unregistering here stops the observer from starting queries after the activity is gone.
		getContentResolver().unregisterContentObserver(roomObserver);

		unregisterForContextMenu(roomList);
	}

	private InboxTipManager viewLoader;
	
	@Override
	public void onClick(View view) {
		if (viewLoader != null) {
			viewLoader.updateTipsForVisibility(false, 1 << 10);
		}
		
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.createTv:
			startActivity(new Intent(this, MucRoomCreateActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter turns the cursor row at this position into a RoomItem, which is passed to
		// the chat as the "room" parcelable.
		RoomItem item = (RoomItem) adapter.getItem(position);
		Bundle bundle = new Bundle();
		bundle.putParcelable("room", item);
		Intent intent = new Intent(this, NewMucChatActivity.class);
		// The forward extras are copied unconditionally; when not forwarding they carry their
		// defaults of -1, null and false.
		intent.putExtra("_id", forwardId);
		intent.putExtra("sms_body", smsBody);
		intent.putExtra("forward_message_name", forwardMessageName);
		intent.putExtra("forward_image", forwardImage);
		// An empty id list is treated like no list and is not passed on.
		if (messageIds != null && !messageIds.isEmpty()) {
			intent.putExtra("msg_ids", messageIds);
		}
		if (streamUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, streamUri);
		}
		intent.putExtras(bundle);
		startActivity(intent);
		
		// In forward mode the picker closes after one choice, and here forwardImage alone also
		// counts as forward mode. In plain browse mode this screen stays on the back stack.
		if (forwardId > -1 || smsBody != null || messageIds != null || forwardImage) {
			finish();
		}
		
		if (viewLoader != null) {
			viewLoader.updateTipsForVisibility(false, 1 << 10);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result for request code 1 that carries data opens a room chat with all of
		// the returned extras.
		if (requestCode == 1) {
    		if(resultCode == RESULT_OK) {
    			if (data != null) {
	    			Intent intent = new Intent(this, NewMucChatActivity.class);
	    			intent.putExtras(data);
	            	startActivity(intent);
    			}
    		}
    	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows on return without requerying; the content observer handles data changes.
		adapter.notifyDataSetChanged();
		if (searchController != null) {
			searchController.hideT9Keyboard();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v == roomList) {
			RoomItem detail = getRoomItem(menuInfo);
			if (detail != null) {
				menu.setHeaderTitle(detail.getDisplayName(this));
				// Item id 1 is the one onContextItemSelected treats as "quit room".
				menu.add(0, 1, 0, R.string.muc_setting_quit);
			}
		}
	}
	
	/**
	 * Written by the dialog checkbox on the main thread and read by the quit worker thread to
	 * choose which connection call to make.
	 */
	boolean refuseNotify = false;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			final RoomItem detail = getRoomItem(item.getMenuInfo());
			if (detail == null) {
				return true;
			}
			View view = View.inflate(this, R.layout.dialog_quit_muc_select_view, null);
			CheckBox chb = (CheckBox) view.findViewById(R.id.chb_refuse);
			// Seeds the flag from the checkbox's initial state, so an untouched box still counts.
			refuseNotify = chb.isChecked();
			chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					refuseNotify = isChecked;
				}
			});
			(new YNAlertDialog.Builder(this)).setMessage(R.string.muc_setting_quit_dialog_title)
					.setView(view, 20, 0, 0, 0).setNegativeButton(R.string.muc_setting_quit_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).setPositiveButton(R.string.muc_setting_quit_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Without a ready connection, no request is made and only a
									// toast is shown.
									if (connection != null && connection.isReady()) {
										if (progressDialog == null) {
											progressDialog = new ProgressDialog(
													MucRoomsActivity.this);
											progressDialog.setCancelable(false);
										}
										progressDialog.setMessage(getString(R.string.muc_quiting));
										progressDialog.show();
										// The connection call runs off the main thread. Its
										// outcome goes to the handler as what=1, with arg1 set to
										// 1 for success or 0 for failure and obj set to the room
										// jid.
										new Thread() {
											public void run() {
												boolean result = false;
												if (connection != null) {
													// When refuseNotify is checked the result comes from
													// isRegistered; otherwise it comes from hasAccount.
													if (refuseNotify) {
														result = connection
																.isRegistered(detail.roomJid);
													} else {
														result = connection.hasAccount(detail.roomJid);
													}
												}
												Message msg = handler.obtainMessage();
												msg.arg1 = result ? 1 : 0;
												msg.what = 1;
												msg.obj = detail.roomJid;
												msg.sendToTarget();
											}
										}.start();
									} else {
										Toast.makeText(MucRoomsActivity.this, R.string.muc_no_connect_server,
												Toast.LENGTH_SHORT).show();
									}
								}
							}).create().show();
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Maps the long-pressed list position back to a RoomItem. It returns null when menuInfo is
	 * null or the adapter item is not a RoomItem, and both callers then do nothing.
	 */
	private RoomItem getRoomItem(ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo == null) {
			return null;
		}
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		Object obj = roomList.getAdapter().getItem(position);
		if (obj instanceof RoomItem) {
			return (RoomItem) obj;
		}
		return null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (viewLoader != null) {
			viewLoader.updateTipsForVisibility(false, 1 << 10);
		}
		// Back first closes a visible T9 keyboard and consumes the key; only a second press
		// reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && searchController.dismissT9IfVisible()) {
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onConfirm() {
		// With no own phone number, the search is replaced by registration or login, and the
		// needsRegiste check picks which one.
		final String self = AccountUtils.getSelfPhoneNumber();
        if (TextUtils.isEmpty(self)) {
            if (RegistActivity.needsRegiste(this)) {
                startActivity(new Intent(this, RegistActivity.class));
            } else {
                RegisterManager.getInstance();
                RegisterManager.startLoginActivity(this, true);
            }
        } else {
        	searchKeyword = searchView.getSearchText();
        	// An empty keyword returns before any dialog is shown.
        	if (TextUtils.isEmpty(searchKeyword)) {
        		return;
        	}
        	if (progressDialog == null) {
        		progressDialog = new ProgressDialog(MucRoomsActivity.this);
        		progressDialog.setCancelable(false);
        	}
        	progressDialog.setMessage(getString(R.string.muc_query_wait));
        	progressDialog.show();
        	// The synchronous request runs off the main thread. The response, possibly null, is
        	// posted as what=2.
        	new Thread() {
        		public void run() {
        			RoomSearchResponse response = (RoomSearchResponse) RequestDispatcher.sendSync(
        					new RoomSearchRequest(searchKeyword), MucRoomsActivity.this);
    				Message msg = handler.obtainMessage();
    				msg.obj = response;
    				msg.what = 2;
    				msg.sendToTarget();
        		}
        	}.start();
        }
	}
	 
	String searchKeyword;
	
	/**
	 * Created with a Handler during activity construction, so onChange runs on the main thread and
	 * may touch the list directly.
	 */
	private ContentObserver roomObserver = new ContentObserver(new Handler()) {
		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
			queryHandler.startQuery(1, null, RoomTable.uri,
					RoomItem.COLUMNS, "status = 0 or status is null ", null, "e_d5 desc, create_time desc");
			// Redraws the rows already on screen right away; the requeried cursor arrives later
			// through onQueryComplete.
			roomList.invalidateViews();
		}
	};

	private final class RoomQueryHandler extends AsyncQueryHandler {
		public RoomQueryHandler(ContentResolver resolver) {
			super(resolver);
		}

		@Override
		protected final void onQueryComplete(int token, Object obj,
				Cursor cursor) {
			if (token == 1) {
				// Swaps in the new cursor, which makes the list show the updated rows.
				adapter.changeCursor(cursor);
			}
		}
	}
	
	/**
	 * Runs on the main thread. Case 1 handles the quit check, case 2 the search response and case
	 * 3 the end of thread deletion.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				boolean result = false;
				if (msg.arg1 == 1) {
					result = true;
				}
				if (result) {
					// The room jid posted by the quit thread is used as the id of the threads to
					// delete.
					final String threadId = (String) msg.obj;
					if (!TextUtils.isEmpty(threadId)) {
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(MucRoomsActivity.this);
							progressDialog.setCancelable(false);
						}
						// Reuses the dialog that was just dismissed, now with the deleting
						// message, until case 3 closes it.
						progressDialog.setMessage(getString(R.string.settings_contact_sync_btn_deleting));
						progressDialog.show();
						
						new Thread() {
							public void run() {
								// Thread deletion goes through the content resolver off the main
								// thread, and completion is then posted as what=3.
								MucHelper.deleteThreads(getContentResolver(), threadId);
								Message msg = handler.obtainMessage();
								msg.arg1 = 1;
								msg.what = 3;
								msg.sendToTarget();
							}
						}.start();
					}
				} else {
					Toast.makeText(MucRoomsActivity.this, R.string.muc_quit_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				RoomSearchResponse response = (RoomSearchResponse) msg.obj;
				if (response != null) {
					// A 200 result with a card resets the search input and opens the card with
					// key_intent_type 2. A 200 result without a card shows the generic query
					// error.
					if (response.getResultCode() == 200) {
						final RoomCard card = response.getRoom();
						if (card != null) {
							if (searchController != null) {
								searchController.resetInput();
							}
							Intent intent = new Intent(MucRoomsActivity.this, MucRoomCardActivity.class);
							intent.putExtra("key_intent_type", 2);
							Bundle bundle = new Bundle();
							bundle.putParcelable("key_room_card", card);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							AppContext.showToast(R.string.muc_query_err, Toast.LENGTH_SHORT);
						}
					} else {
						// Negative codes are reported as network failures, while other non-200
						// codes show the server's own message.
						if (response.getResultCode() < 0) {
							Toast.makeText(MucRoomsActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
						} else {
							String message = response.getResultMessage();
							Toast.makeText(AppContext.getInstance(), message, Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					AppContext.showToast(R.string.muc_query_err, Toast.LENGTH_SHORT);
				}
				break;
			case 3:
				// The dialog is dismissed only while the activity is not finishing, and any
				// exception from dismiss is ignored.
				if (progressDialog != null && !isFinishing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {}
				}
				Toast.makeText(MucRoomsActivity.this, R.string.muc_quit_success, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
}
