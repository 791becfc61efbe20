/*
 * Drives the screen for creating a group chat room or editing an existing one. The user enters a
 * name of up to 21 characters and a description of up to 200, picks an avatar, and when creating
 * chooses whether anyone may join. The "key_intent_type" extra picks the mode: 1 and 3 create a
 * room, 2 edits a passed RoomItem, and 3 also invites the occupants passed in the intent once the
 * room exists. The next/confirm view validates the input and starts a worker thread that checks
 * the name and description with the server. MessageHandler receives each worker result on the main
 * thread and chains to createRoom, modifyRoom or inviteOccupants, which post back in turn;
 * roomName, roomDesc, the avatar fields, roomItem and roomJid are shared between these threads.
 */
package com.quararex.youni.modules.muc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.AvatarActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.SelectMucContactsActivity;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.avatar.BuiltinAvatar;
import com.quararex.youni.modules.avatar.PhotoPicker;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.RoomProvider;
import com.quararex.youni.requests.AddOccupantNameRequest;
import com.quararex.youni.requests.AddOccupantNameResponse;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BitmapUtils;
import com.quararex.youni.utils.SingleLineFilter;
import com.quararex.youni.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MucRoomCreateActivity extends FragmentActivity implements
		View.OnClickListener {
	private ImageView avatarView;
	private View avatarContainer;
	private AvatarLoader avatarLoader;
	private Button backButton;
	private TextView nextView;
	private EditText nameEdit;
	private EditText descEdit;
	private CheckBox allowAllCheckBox;
	private View allowAllView;
	/**
	 * Set in onCreate from the mode: true for every type except 2. onClick uses it to choose
	 * between the create path and the edit path.
	 */
	private boolean isCreating =false;
	TextView nameLengthView;
	TextView descLengthView;
	String roomName;
	String roomDesc;
	/**
	 * Mirrors the checkbox and is passed to createRoom. After a room is created with this false,
	 * the handler sends the user to the contact picker instead of the chat screen.
	 */
	boolean allowAll = true;
	boolean enabled =true;
	String roomJid;
	MessageHandler messageHandler;
	private ProgressDialog progressDialog;
	RoomItem roomItem;
	/**
	 * Filled only in the mode-3 branch of onCreate. addOccupants reads its length directly, so
	 * that mode needs a "room_occupants" array in the extras.
	 */
	String[] initialOccupants;
	/**
	 * Written on the invite worker thread from the names the server returns. After the invite
	 * succeeds it is saved as a chat message in the new room.
	 */
	String inviteSummary;
	ScrollView scrollView;
	/**
	 * The avatar is either this URL or bmpRoomHeadPhoto. A cropped photo clears the URL, and
	 * choosing a built-in avatar recycles and clears the bitmap. Validation needs at least one of
	 * the two.
	 */
	String strRoomHeadPhotoUrl;
	ServiceProxy connection = null;
	/**
	 * Defaults to 1 (create) when the intent carries no type.
	 */
	private int intentType = 1;
	/**
	 * Baseline avatar URL. hasChanges compares the current URL against it to decide whether an
	 * edit changed the avatar.
	 */
	private String strRoomHeadPhotoUrlOld;
	Bitmap bmpRoomHeadPhoto;
	boolean modified =false;
	private BroadcastReceiver networkReceiver;

	static void markModified(MucRoomCreateActivity activity, boolean modified) {
		activity.modified = true;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard opens on entry and the window resizes, so the scroll view shrinks above the
		// keyboard instead of being covered by it.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.activity_muc_room_create);
		messageHandler = new MessageHandler(this);
		avatarLoader = new AvatarLoader(this);
		ViewUtils.applyBackground(this, findViewById(R.id.contentView),
				R.drawable.bg_greyline);

		scrollView = (ScrollView) findViewById(R.id.contentView);

		allowAllView = findViewById(R.id.allowAll_view);
		allowAllView.setOnClickListener(this);
		allowAllCheckBox = (CheckBox) findViewById(R.id.allowAll_checkBox);
		allowAllCheckBox.setChecked(true);

		backButton = (Button) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);

		this.nameLengthView = (TextView) findViewById(R.id.nameLengthTv);
		// Starts at zero, but setting the default name further down fires the watcher, so the
		// counter soon shows the default name's length.
		nameLengthView.setText("0/21");

		nameEdit = (EditText) findViewById(R.id.nameEt);
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				nameLengthView.setText(s.length() + "/21");
				markModified(MucRoomCreateActivity.this, true);
			}
		});
		// The 21-character cap matches the "/21" counter, and the line filter keeps the name on
		// one line.
		nameEdit.setFilters(new InputFilter[] { new SingleLineFilter(),
				new InputFilter.LengthFilter(21) });

		this.descLengthView = (TextView) findViewById(R.id.descLengthTv);
		descLengthView.setText("0/200");
		descEdit = (EditText) findViewById(R.id.descEt);
		descEdit.setHint(R.string.muc_default_room_desc);
		descEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				descLengthView.setText(s.length() + "/200");
				markModified(MucRoomCreateActivity.this, true);
			}
		});

		descEdit.setFilters(new InputFilter[] { new SingleLineFilter(),
				new InputFilter.LengthFilter(200) });

		// While a finger is down or moving on the description, the parent scroll view is told not
		// to take the gesture, so the field can scroll its own text. On release, interception is
		// allowed again and a scroll to the bottom is scheduled. Returning false leaves normal
		// focus and cursor handling to the EditText.
		descEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_DOWN == event.getAction()
						|| MotionEvent.ACTION_MOVE == event.getAction()
						|| MotionEvent.ACTION_BUTTON_PRESS == event.getAction()) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}

				if (MotionEvent.ACTION_BUTTON_RELEASE == event.getAction()
						|| MotionEvent.ACTION_UP == event.getAction()) {
					v.getParent().requestDisallowInterceptTouchEvent(false);
					postScrollToBottom();
				}

				return false;
			}
		});

		nextView = (TextView) findViewById(R.id.nextTv);
		nextView.setOnClickListener(this);

		// Builds the default room name. With a nickname, the format string is filled with "" to
		// get its suffix length, and the nickname is cut so both fit in 21 characters: a
		// 20-character nickname with a 3-character suffix is cut to 18. Without a nickname, the
		// last four characters of the account phone fill the format when the number is longer than
		// four characters; otherwise a second fixed string is used.
		String nickName = PersonInfoManager.getNickName(true);
		String defaultName;
		if (!TextUtils.isEmpty(nickName)) {
			String def = getString(R.string.muc_set_name_default_name, "");

			String newNick = nickName;

			if (nickName.length() + def.length() > 21) {

				newNick = nickName.substring(0, 21 - def.length());
			}
			defaultName = newNick + def;
		} else {
			String phone = AccountUtils.getSelfPhoneNumber();
			if (phone != null && phone.length() > 4) {
				defaultName = getString(R.string.muc_set_name_default_name,
						phone.substring(phone.length() - 4));
			} else {
				defaultName = getString(R.string.muc_set_name_default_name2);
			}
		}

		this.nameEdit.setText(defaultName);
		this.nameEdit.setSelection(nameEdit.getText().length());

		avatarView = (ImageView) findViewById(R.id.muc_avatar);
		this.avatarContainer = findViewById(R.id.muc_avatar_view);
		this.avatarContainer.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			intentType = intent.getIntExtra("key_intent_type", 1);

			if (intentType == 1) {
				this.isCreating = true;
				this.nextView.setText(getResources().getString(R.string.title_next));
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// A mode-1 intent with "room_jid" reuses that room's jid and name and records
					// its avatar URL as the baseline. The shown avatar is still set to a random
					// one further down.
					String tempRoomJid = bundle.getString("room_jid");
					if (tempRoomJid == null || tempRoomJid.length() == 0) {
						String[] occupants = bundle
								.getStringArray("room_occupants");
						if (occupants != null && occupants.length == 0) {
						}
					} else {
						this.roomJid = tempRoomJid;
						this.roomName = bundle.getString("room_name");
						this.strRoomHeadPhotoUrlOld = bundle
								.getString("avatar_url");
					}

				}
			} else if (intentType == 2) {
				this.isCreating = false;
				this.nextView.setText(getResources().getString(R.string.confirm));

				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Edit mode takes everything from the parcelled RoomItem. The name editor is
					// filled, which also updates the counter through the watcher.
					this.roomItem = (RoomItem) bundle
							.getParcelable("key_room_item");
					if (roomItem != null) {
						roomName = roomItem.subject;
						// An empty subject or the literal text "null" is replaced by a label. The
						// label is written back into roomItem too, so hasChanges sees no change
						// unless the user edits the name.
						if (TextUtils.isEmpty(roomName)
								|| roomName.equals("null")) {
							roomName = getResources().getString(
									R.string.muc_rooms_empty_label);
							roomItem.subject = getResources().getString(
									R.string.muc_rooms_empty_label);
						}
						roomJid = roomItem.roomJid;
						this.nameEdit.setText(roomName);
						// Any positive publicRoom value means open access. The toggle row is then
						// hidden, so access cannot be changed while editing.
						if (roomItem.publicRoom > 0) {
							this.allowAll = true;
						} else {
							allowAll = false;
						}
						this.allowAllView.setVisibility(View.GONE);
						roomDesc = roomItem.description;
						// A description stored as the literal "null" is treated as empty and shows
						// the hint instead.
						if (!TextUtils.isEmpty(roomDesc)
								&& roomDesc.equals("null")) {
							roomDesc = null;
						}
						if (TextUtils.isEmpty(roomDesc))
							this.descEdit.setHint(R.string.muc_default_room_desc);
						else
							this.descEdit.setText(roomDesc);

						// extraData holds the room's avatar URL. Setting both the baseline and the
						// current URL to it means the avatar only counts as changed once the user
						// picks another.
						strRoomHeadPhotoUrlOld = roomItem.extraData;
						strRoomHeadPhotoUrl = strRoomHeadPhotoUrlOld;
					}
				}
			} else {
				// Any type other than 1 or 2 is treated as mode 3: create the room, then invite
				// the passed occupants.
				this.isCreating = true;
				this.nextView.setText(getResources().getString(R.string.title_next));

				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					this.initialOccupants = bundle
							.getStringArray("room_occupants");
					if (initialOccupants != null
							&& initialOccupants.length == 0) {
					}
				}
			}
		}

		// A new room gets a random avatar; an edited room keeps its current one.
		if (this.intentType == 1 || this.intentType == 3) {
			this.strRoomHeadPhotoUrl = AvatarLoader.randomAvatarUrl();
			avatarLoader.loadAvatar(strRoomHeadPhotoUrl, avatarView);
		} else if (strRoomHeadPhotoUrlOld != null
				&& strRoomHeadPhotoUrlOld.length() != 0) {
			strRoomHeadPhotoUrl = strRoomHeadPhotoUrlOld;
			avatarLoader.loadAvatar(strRoomHeadPhotoUrlOld, this.avatarView);
		} else {
			// An edited room with no stored URL falls back to the built-in frame found for its
			// jid. That frame's URL becomes both baseline and current value. If no frame is found,
			// both stay null and validation fails until an avatar is picked.
			BuiltinAvatar bavatar = AvatarLoader.findFrame(this.roomJid);
			if (bavatar != null) {
				strRoomHeadPhotoUrlOld = bavatar.getUrl();
				strRoomHeadPhotoUrl = strRoomHeadPhotoUrlOld;
				avatarLoader.loadResource(bavatar.resourceId, this.avatarView);
			}
		}

		// The connection can be null or not ready when the screen opens. This receiver fetches it
		// again whenever the network-connected broadcast arrives; createRoom and modifyRoom check
		// it before use.
		this.networkReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				initConnection();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
		// Registered here and unregistered in onDestroy.
		registerReceiver(networkReceiver, filter);

		initConnection();

		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	final void initConnection() {
		connection = ((AppContext) getApplicationContext()).getNetworkApi();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		ActivityStack.unregisterActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			confirmExit();
			break;
		case R.id.nextTv:
			if (this.isCreating) {
				if (validateInput()) {
					runRoomRequest(MessageHandler.MSG_CHECK_CREATE_ROOM_NAME);
				}
			} else {
				if (validateInput()) {
					if (!hasChanges())
						finish();
					else
						runRoomRequest(MessageHandler.MSG_CHECK_REMODEIFY_ROOM);
				}
			}
			break;

		case R.id.muc_avatar_view:
			// Opens the avatar source dialog built by onCreateDialog for id 1.
			showDialog(1);
			break;
		// The whole row takes the click, so the checkbox state and allowAll are flipped together
		// here to stay in sync.
		case R.id.allowAll_view:
			if (allowAllCheckBox.isChecked()) {
				allowAllCheckBox.setChecked(false);
				allowAll = false;
			} else {
				allowAllCheckBox.setChecked(true);
				allowAll = true;
			}

			break;
		}
	}

	/**
	 * Used after a room is created with allowAll off. It re-reads and re-checks the fields, and
	 * unlike validateInput it also rejects a description that is literally "null". It then opens
	 * the contact picker with flag 1, the own phone number as inviter and the new roomItem, and
	 * closes this screen.
	 */
	private void openSelectContacts() {
		roomName = this.nameEdit.getText().toString();
		roomName = roomName.trim();
		if (TextUtils.isEmpty(roomName)) {
			Toast.makeText(this,
					getResources().getString(R.string.muc_room_name_is_null_tips),
					Toast.LENGTH_SHORT).show();
		} else {
			roomDesc = this.descEdit.getText().toString();
			roomDesc = roomDesc.trim();

			if (TextUtils.isEmpty(roomDesc) || roomDesc.equals("null")) {
				Toast.makeText(this,
						getResources().getString(R.string.muc_room_desc_is_null_tips),
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(strRoomHeadPhotoUrl)
					&& bmpRoomHeadPhoto == null) {
				Toast.makeText(this,
						getResources().getString(
								R.string.muc_room_head_photo_is_null_tips),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, SelectMucContactsActivity.class);
				intent.putExtra("flag", 1);
				String inviter = AccountUtils.getSelfPhoneNumber();
				intent.putExtra("room_inviter", inviter);
				Bundle bundle = new Bundle();
				bundle.putParcelable("key_room_item", roomItem);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Besides returning the verdict, this stores the trimmed texts in roomName and roomDesc.
	 * runRoomRequest and hasChanges rely on those fields. Checks run in order name, description,
	 * avatar, and only the first failure is shown as a toast.
	 */
	private boolean validateInput() {
		boolean validate = false;
		roomName = this.nameEdit.getText().toString();
		roomName = roomName.trim();

		if (TextUtils.isEmpty(roomName) || roomName.equals("null")) {
			Toast.makeText(
					MucRoomCreateActivity.this,
					getResources().getString(R.string.muc_room_name_is_null_tips),
					Toast.LENGTH_SHORT).show();
		} else {
			roomDesc = this.descEdit.getText().toString();
			roomDesc = roomDesc.trim();

			if (TextUtils.isEmpty(roomDesc)) {
				Toast.makeText(
						MucRoomCreateActivity.this,
						getResources().getString(
								R.string.muc_room_desc_is_null_tips),
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(strRoomHeadPhotoUrl)
					&& bmpRoomHeadPhoto == null) {
				Toast.makeText(
						MucRoomCreateActivity.this,
						getResources().getString(
								R.string.muc_room_head_photo_is_null_tips),
						Toast.LENGTH_SHORT).show();
			} else
				validate = true;
		}
		return validate;
	}

	/**
	 * Only an edit has a roomItem; without one the result is false. Name and description are
	 * compared with equals on the item's own strings, so those must be non-null, and they must be
	 * refreshed from the editors first. The avatar counts as changed when a bitmap replaced the
	 * URL, or when the URL differs from the baseline.
	 */
	private boolean hasChanges() {
		boolean modified = false;
		if (roomItem != null) {
			if (!roomItem.subject.equals(roomName)
					|| !roomItem.description.equals(roomDesc)) {
				modified = true;
			}
			
			if (strRoomHeadPhotoUrl == null && bmpRoomHeadPhoto != null) {
				modified = true;
			}else if (strRoomHeadPhotoUrl != null
					&& !strRoomHeadPhotoUrl.equals(strRoomHeadPhotoUrlOld)) {
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * The progress dialog is created once, cannot be cancelled, and is reused by every request
	 * here. The worker sends the check synchronously and maps the reply to codes: status 0 and
	 * success gives 0, status 0 without success gives -99 (forbidden), a negative status gives
	 * -100 (network), and a positive status stays -1. msgMethod becomes the message type, so the
	 * same check leads to either creation or modification.
	 */
	private void runRoomRequest(final int msgMethod) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(MucRoomCreateActivity.this);
			progressDialog.setCancelable(false);
		}
		progressDialog
				.setMessage(getString(R.string.muc_change_name_ing));
		progressDialog.show();

		new Thread() {
			@Override
			public final void run() {
				CheckRoomNameRequest checkRoomNameRequest = new CheckRoomNameRequest();

				// Name and description are checked as one string: "Team" and "Weekend" are sent as
				// "TeamWeekend".
				String tempRoomName = roomName + roomDesc;
				checkRoomNameRequest.setRoomName(tempRoomName);
				checkRoomNameRequest.setPhone(AccountUtils.getSelfPhoneNumber());

				CheckRoomNameResponse checkRoomNameResponse = (CheckRoomNameResponse) RequestDispatcher
						.sendSync(checkRoomNameRequest,
								MucRoomCreateActivity.this);

				int result = -1;

				if (checkRoomNameResponse.getStatus() == 0) {
					if (checkRoomNameResponse.isSuccess()) {
						result = 0;
					} else {
						result = -99;
					}
				} else if (checkRoomNameResponse.getStatus() < 0) {
					result = -100;
				}

				Message msg = messageHandler.obtainMessage();
				msg.arg1 = result;
				msg.what = msgMethod;
				msg.sendToTarget();
			}

		}.start();
	}

	/**
	 * The connection is checked on the worker thread. When it is missing or not ready, roomCard
	 * stays null, arg1 becomes 0, and the handler shows the failure toast.
	 */
	private void modifyRoom() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(getString(R.string.muc_change_name_ing));
		progressDialog.show();
		new Thread() {
			@Override
			public final void run() {
				RoomCard roomCard = null;
				if (connection != null && connection.isReady()) {
					roomCard = connection.changeRoom(roomJid, roomName,
							roomDesc, strRoomHeadPhotoUrl, bmpRoomHeadPhoto);
				}

				Message msg = messageHandler.obtainMessage();
				msg.arg1 = roomCard != null ? 1 : 0;
				msg.obj = roomCard;
				msg.what = MessageHandler.MSG_CHANGE_DISCUSSION_ROOM_NAME;
				msg.sendToTarget();
			}
		}.start();
	}

	/**
	 * The name is read again from the editor untrimmed, and the connection is checked on the main
	 * thread before any thread starts. Failures here only show a toast, and the progress dialog
	 * from the name check has already been dismissed.
	 */
	private void createRoom() {
		final String roomName = this.nameEdit.getText().toString();
		if (roomName.trim().length() == 0)
			Toast.makeText(this, R.string.muc_set_name_empty,
					Toast.LENGTH_SHORT).show();
		else if (connection == null || !connection.isReady())
			Toast.makeText(this, R.string.muc_not_connect_net,
					Toast.LENGTH_SHORT).show();
		else {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
			}
			progressDialog.setMessage(getString(R.string.muc_creating));
			progressDialog.show();
			new Thread() {
				@Override
				public final void run() {
					RoomItem newItem = connection.createRoom(roomName,
							roomDesc, strRoomHeadPhotoUrl, bmpRoomHeadPhoto,
							allowAll);
					int result = -1;
					if (newItem != null) {
						result = 0;
						// roomItem and roomJid are set on the worker thread before the message is
						// posted. The handler's later steps, opening the chat or inviting
						// occupants, read them.
						roomItem = newItem;
						roomJid = newItem.roomJid;
					}

					Message msg = messageHandler.obtainMessage();
					msg.arg1 = result;
					msg.what = MessageHandler.MSG_CREATE_DISCUSSION_ROOM;
					msg.sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Item 0 opens the built-in avatar picker with request 2. Item 1 picks a gallery image with
	 * request 0, and item 2 takes a photo with request 1. The gallery result is cropped with
	 * request 1 too, so both photo paths return through case 1.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			String nickName = getString(R.string.muc_set_avatar_dialog_item1);
			String photo = getString(R.string.muc_set_avatar_dialog_item2);
			String photo2 = getString(R.string.muc_set_avatar_dialog_item3);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.dialog_set_back_picture_view_list_item,
					R.id.name, new String[] { nickName, photo, photo2 });
			return new YNAlertDialog.Builder(MucRoomCreateActivity.this)
					.setMessage(R.string.muc_set_avatar_dialog_title)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								DialogInterface dialog, int w) {
							if (w == 0) {
								Intent intent = new Intent(
										MucRoomCreateActivity.this,
										AvatarActivity.class);
								intent.putExtra("avatar_type", 2);
								intent.putExtra("avatar_url", strRoomHeadPhotoUrl);
								startActivityForResult(intent, 2);
							} else if (w == 1) {
								PhotoPicker.pickPicture(MucRoomCreateActivity.this, 0);
							} else if (w == 2) {
								PhotoPicker.takePhoto(MucRoomCreateActivity.this, 1);
							}
						}
					})
					.setNegativeButton(R.string.muc_set_avatar_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final android.content.Intent data) {
		// -1 is Activity.RESULT_OK; cancelled or failed results are ignored.
		if (resultCode == -1)
			switch (requestCode) {
			default:
				break;

			case 0:
				PhotoPicker.cropPicture(MucRoomCreateActivity.this, 1,
						data == null ? null : data.getData());
				break;

			case 1:
				if (data != null) {
					Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
					if (bitmap != null) {
						// The bitmap replaces the URL. A rounded copy is shown while the original
						// is kept for upload.
						this.strRoomHeadPhotoUrl = null;
						this.bmpRoomHeadPhoto = bitmap;

						Bitmap round = BitmapUtils.toRoundedBitmap(bitmap, false);
						avatarView.setImageBitmap(round);
					}
				}
				return;
			case 100:
				openChatRoom();

				MucRoomCreateActivity.this.finish();
				break;

			// A built-in avatar is taken only if it differs from the current URL. Any picked
			// bitmap is then recycled and cleared, so the URL is what gets sent.
			case 2:
				if (data != null) {
					String url = data.getStringExtra("avatar_url");
					if (url != null && !url.equals(strRoomHeadPhotoUrl)) {
						avatarLoader.loadAvatar(url, avatarView);
						this.strRoomHeadPhotoUrl = url;

						if (bmpRoomHeadPhoto != null) {
							bmpRoomHeadPhoto.recycle();
							bmpRoomHeadPhoto = null;
						}
					}
				}
				return;
			}
	}

	@Override
	public void finish() {
		ViewUtils.onFinish(this);
		super.finish();
	}

	/**
	 * Created on the main thread in onCreate, so worker results are handled there. The weak
	 * reference lets a closed activity be collected while messages are still pending, and such
	 * messages are then dropped.
	 */
	static final class MessageHandler extends Handler {
		private WeakReference<MucRoomCreateActivity> activityRef;

		public MessageHandler(MucRoomCreateActivity activity) {
			super();
			this.activityRef = new WeakReference<MucRoomCreateActivity>(
					activity);
		}

		public static final int MSG_CREATE_DISCUSSION_ROOM = 1;
		public static final int MSG_CHANGE_DISCUSSION_ROOM_NAME = 2;
		public static final int MSG_CHECK_CREATE_ROOM_NAME = 3;
		public static final int MSG_CHECK_REMODEIFY_ROOM = 4;
		public static final int MSG_ADD_OCCUPANT_TO_DISCUSSIONROOM = 5;

		private static final int RESULT_SUCCESS = 0;
		private static final int RESULT_FAIL_OS_NOT_SUPPORT = 1;

		@Override
		public final void handleMessage(Message msg) {
			if (activityRef != null && activityRef.get() != null) {
				MucRoomCreateActivity activity = activityRef.get();
				if (activity == null) {
					return;
				}

				switch (msg.what) {
				// On success the returned card is copied into the local room table before the
				// screen closes. On failure the screen stays open for another try.
				case MSG_CHANGE_DISCUSSION_ROOM_NAME:
					if (activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}
					if (msg.arg1 == 1) {
						Toast.makeText(activity, R.string.muc_change_name_success,
								Toast.LENGTH_SHORT).show();
						RoomCard roomCard = (RoomCard) msg.obj;
						if (roomCard != null) {
							updateRoomCard(activity, roomCard);
						}
						activity.finish();
					} else
						Toast
								.makeText(activity, R.string.muc_change_name_fail,
										Toast.LENGTH_SHORT).show();
					return;
				// After creation, mode 3 continues with the invite, and a restricted room goes to
				// the contact picker. Otherwise the break falls through to opening the chat and
				// closing.
				case MSG_CREATE_DISCUSSION_ROOM:
					if (activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}
					if (msg.arg1 == RESULT_SUCCESS) {
						Toast.makeText(activity, R.string.muc_create_success,
								Toast.LENGTH_SHORT).show();
						if (activity.intentType == 3) {
							activity.inviteOccupants();
							return;
						}

						if (!activity.allowAll) {
							activity.openSelectContacts();
							return;
						}
						break;
					} else if (msg.arg1 == RESULT_FAIL_OS_NOT_SUPPORT) {
						Toast
								.makeText(activity,
										R.string.muc_create_fail_os_not_support,
										Toast.LENGTH_SHORT).show();
						activity.setResult(RESULT_OK);
						activity.finish();
						return;
					} else {
						Toast.makeText(activity, R.string.muc_create_fail,
								Toast.LENGTH_SHORT).show();
						return;
					}
				// Routes the check codes set in runRoomRequest: 0 continues to creation, -99 and
				// -100 get their own messages, and anything else gets the generic failure message.
				case MSG_CHECK_CREATE_ROOM_NAME:
					if (activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}
					if (msg.arg1 == 0) {
						activity.createRoom();
					} else if (msg.arg1 == -99) {
						Toast.makeText(activity, R.string.muc_name_is_forbidden,
								Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == -100) {
						Toast.makeText(activity, R.string.network_exception,
								Toast.LENGTH_SHORT).show();
					} else
						Toast
								.makeText(activity, R.string.muc_change_name_fail,
										Toast.LENGTH_SHORT).show();
					return;
				case MSG_CHECK_REMODEIFY_ROOM: {
					if (activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}

					if (msg.arg1 == 0) {
						activity.modifyRoom();
					} else if (msg.arg1 == -99) {
						Toast.makeText(activity, R.string.muc_name_is_forbidden,
								Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == -100) {
						Toast.makeText(activity, R.string.network_exception,
								Toast.LENGTH_SHORT).show();
					} else
						Toast
								.makeText(activity, R.string.muc_change_name_fail,
										Toast.LENGTH_SHORT).show();
					return;
				}
				// Every outcome of the invite breaks out to open the chat room and close this
				// screen; only the toast differs. On success the activity result is set and the
				// invite summary, if any, is stored as a message in the room.
				case MSG_ADD_OCCUPANT_TO_DISCUSSIONROOM:
					if (activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}
					if (msg.arg1 == RESULT_SUCCESS) {
						Toast.makeText(activity, R.string.muc_add_occupant_success,
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						activity.setResult(RESULT_OK, intent);

						if (!TextUtils.isEmpty(activity.inviteSummary))
							MucHelper.saveMucMessage(activity, null,
									activity.inviteSummary, 0L, activity.roomJid,
									null);
					} else if (msg.arg1 == RESULT_FAIL_OS_NOT_SUPPORT) {
						Toast
								.makeText(activity,
										R.string.muc_add_occupant_fail_os_not_support,
										Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == -100) {
						Toast.makeText(activity, R.string.muc_invite_fail_tips,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity,
								R.string.muc_add_occupant_fail, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				default:
					return;
				}

				// Reached only through a break: after a successful open-room creation outside mode
				// 3, and after any invite result.
				activity.openChatRoom();

				activity.finish();
			}
		}
	}
	
	/**
	 * Copies the card's non-null name, image and description into the RoomProvider row whose
	 * room_jid matches. The public and approval flags are always written. Returns true when at
	 * least one row was updated.
	 */
	public static boolean updateRoomCard(Context context,RoomCard roomCard) {
		boolean toast = false;

		String strRoomName = roomCard.getRoomName();
		String strRoomImage = roomCard.getRoomImage();
		String strRoomDesc = roomCard.getRoomDesc();
		String roomjid = roomCard.getRoomJid();

		final ContentValues values = new ContentValues();
		if (strRoomName != null) {
			values.put("subject", strRoomName);
		}

		if (strRoomImage != null) {
			values.put("e_d1", strRoomImage);
		}

		if (strRoomDesc != null) {
			values.put("room_des", strRoomDesc);
		}

		values.put("public_room", Integer.valueOf(roomCard.isPublic()));
		values.put("owner_check", Integer.valueOf(roomCard.isNeedCheck()));

		if (context.getContentResolver().update(RoomProvider.RoomTable.uri, values,
				"room_jid = ?", new String[] { roomjid }) > 0)
			toast = true;
		
		return toast;
	}
	
	/**
	 * An edit with nothing changed closes at once. Otherwise the user must confirm leaving: mode 1
	 * uses the quit-create text and every other mode the quit-edit text. Cancel leaves the screen
	 * open.
	 */
	private void confirmExit() {
		if (this.intentType == 2) {
			roomName = this.nameEdit.getText().toString();
			roomName = roomName.trim();

			roomDesc = this.descEdit.getText().toString();
			roomDesc = roomDesc.trim();

			if (!hasChanges()) {
				finish();
				return;
			}
		}

		String temp;
		if (this.intentType == 1)
			temp = getResources().getString(R.string.muc_quit_create_room);
		else
			temp = getResources().getString(R.string.muc_quit_edit_room);

		YNAlertDialog.Builder alertDialogBuilder = new YNAlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.ic_dialog_info);
		alertDialogBuilder.setMessage(R.string.operation_title);
		alertDialogBuilder.setTitle(temp);
		alertDialogBuilder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MucRoomCreateActivity.this.finish();
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		// The back key shows the confirmation and is not passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Needs roomItem to be set; on the create path it is filled in by createRoom's worker thread.
	 * The "first_in_room" flag is passed to the chat screen.
	 */
	private void openChatRoom() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("room", this.roomItem);
		Intent intent = new Intent(MucRoomCreateActivity.this,
				NewMucChatActivity.class);
		intent.putExtras(bundle);
		intent.putExtra("first_in_room", true);
		startActivity(intent);
	}

	/**
	 * Posted with a 200 ms delay instead of run at once, so the scroll happens after the current
	 * touch event has finished. It goes through the handler created in onCreate.
	 */
	private void postScrollToBottom() {
		if (messageHandler != null) {
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}, 200L);
		}
	}

	/**
	 * Shares the progress dialog with the other requests. The worker's result code goes to the
	 * handler as MSG_ADD_OCCUPANT_TO_DISCUSSIONROOM.
	 */
	private void inviteOccupants() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(getString(R.string.muc_add_occupant_ing));
		progressDialog.show();
		new Thread() {
			@Override
			public final void run() {
				int result = addOccupants();

				Message msg = messageHandler.obtainMessage();
				msg.arg1 = result;
				msg.what = MessageHandler.MSG_ADD_OCCUPANT_TO_DISCUSSIONROOM;
				msg.sendToTarget();
			}
		}.start();
	}

	/**
	 * Runs on the invite worker thread and blocks on the synchronous request. Unlike the name
	 * check, success here is status 200. A negative status maps to -100, which the handler shows
	 * as the invite-failed tip, and any other status maps to -1. inviteSummary is set only when
	 * the server returns at least one name.
	 */
	private int addOccupants() {
		AddOccupantNameRequest request = new AddOccupantNameRequest();
		request.setRoomJid(roomJid);
		request.setPhone(AccountUtils.getSelfPhoneNumber());
		String[] occupants = initialOccupants;
		int length = occupants.length;
		ArrayList<String> occupantList = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			occupantList.add(occupants[i]);
		}
		request.setOccupants(occupantList);
		AddOccupantNameResponse response = (AddOccupantNameResponse) RequestDispatcher
				.sendSync(request, this);
		int result;
		if (response.getStatus() == 200) {
			List<String> invited = response.getOccupants();
			if (invited != null && invited.size() > 0) {
				inviteSummary = buildInviteTips(invited);
			}
			result = 0;
		} else {
			result = response.getStatus() < 0 ? -100 : -1;
		}
		return result;
	}

	/**
	 * Joins display names with commas, using at most three. With five numbers the first three
	 * names become "A,B,C" in the "more users" text; with two they become "A,B" in the plain text.
	 */
	private String buildInviteTips(List<String> list) {
		int length = list.size();
		String names = "";
		if (length > 3) {
			for (int i = 0; i < 3; i++) {
				String prefix = i > 0 ? names + "," : names;
				names = prefix
						+ ContactNameResolver.getInstance().getDisplayName(this,
								list.get(i));
			}
			names = String.format(getString(R.string.muc_op_invite_more_users_tips),
					new Object[] { names });

		} else {
			for (int i = 0; i < length; i++) {
				String prefix = i > 0 ? names + "," : names;
				names = prefix
						+ ContactNameResolver.getInstance().getDisplayName(this,
								list.get(i));
			}
			names = String.format(getString(R.string.muc_op_invite_users_tips),
					new Object[] { names });

		}

		names.trim();

		return names;
	}
}
