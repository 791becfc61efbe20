/*
 * Lets the user pick contacts for a group chat, in one of four modes read from the "flag" extra.
 * The contact list comes from a RecipientsAdapter whose SQL where clause leaves out people already
 * in the room. Taps toggle entries in the shared RecipientList `selection`, capped by the room's
 * free slots or by maxMembers, and refreshSelection mirrors each change to the save button, the
 * counter, the list and the selected-contact strip. On save, the two add modes send an
 * InviteUserRequest on a background thread and hand the result to `handler` on the main thread;
 * the create-with-member mode instead starts MucRoomCreateActivity with the picked addresses. In
 * that mode a second tab lists rooms through RoomQueryHandler, with rooms that already hold the
 * first preselected address sorted to the top.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.groupchat.InviteUserRequest;
import com.quararex.youni.groupchat.InviteUserResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.T9InputController;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.contacts.SearchView;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.MucRoomCreateActivity;
import com.quararex.youni.modules.muc.RoomAdapter;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.newchat.RecipientList;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.modules.newchat.RecipientsAdapter;
import com.quararex.youni.modules.newchat.SelectedContactView;
import com.quararex.youni.modules.search.SearchResultAdapter;
import com.quararex.youni.network.RoomManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.RoomProvider;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.widget.T9Keyboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectMucContactsActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener,
        SearchView.SearchListener, SelectedContactView.OnContactClickListener {

    /**
     * Set by initDataManager from the application's network API, and fetched again whenever the
     * network-connected broadcast arrives.
     */
    private ServiceProxy dataManager = null;

    /**
     * Result code the invite thread reports when the server's result code is negative; the handler
     * shows the invite-failure tip for it.
     */
    private static final int RESULT_LIVES_ERROR = -99;
    /**
     * Message `what` for invite results posted from the save thread to `handler`.
     */
    private static final int SEND_ADD_OCCUPANT_MESSAGE_CODE = 1;
    
    /**
     * Message `what` handled by `handler`: it dismisses the progress dialog and finishes the
     * activity on a result of 0.
     */
    private static final int SEND_CHANGE_GROUP_MEMBER_MESSAGE_CODE = 2;

    /**
     * Created lazily on the first save in an add mode and made non-cancelable, so the user waits
     * until `handler` dismisses it.
     */
    private ProgressDialog progressDialog;

    ListView contactList;
    RecipientsAdapter recipientsAdapter;
    /**
     * onItemClick, preselectContacts, the chip click and the size-limit broadcast all change it;
     * refreshSelection copies its state to the UI.
     */
    RecipientList selection; // the selection
    /**
     * Stays ACTIVITY_FLAG_MUC_CREATE, which is 0, both when the extra is absent and when there is
     * no intent.
     */
    private int mode; // the mode of this activity, from the "flag" extra

    /**
     * Invites into `pendingRoom` taken from the "key_room_item" extra; both back and a successful
     * save open the group chat.
     */
    public static final int ACTIVITY_FLAG_MUC_ADD = 1;

    /**
     * Default mode; onItemClick places no limit on how many contacts are picked.
     */
    public static final int ACTIVITY_FLAG_MUC_CREATE = 0;

    /**
     * Requires a "room" extra; that room's occupants are filtered out of the list and its
     * getAvailableSlots() caps the selection.
     */
    public static final int ACTIVITY_FLAG_MUC_ADD_MEMBER = 2;

    /**
     * When preselected addresses are passed, shows the contact/room switch, and save starts
     * MucRoomCreateActivity.
     */
    public static final int ACTIVITY_FLAG_MUC_CREATE_WITH_MEMBER = 3;

    /**
     * One less than the room user limit; for example, a limit of 50 allows 49 picks in
     * ACTIVITY_FLAG_MUC_ADD mode. The size-limit broadcast recomputes it.
     */
    private int maxMembers = RoomManager.getMaxUsers() - 1;

    /**
     * Non-null only in ACTIVITY_FLAG_MUC_ADD_MEMBER mode; onItemClick and updateCountText check it
     * before they check the mode.
     */
    private RoomItem room;

    /**
     * Makes preselectContacts do its work at most once. It is set before the input checks, so a
     * call that finds nothing to do still uses up that one run.
     */
    private boolean cursorHandled = false;

    /**
     * Read from "selected_addresses" in every mode except ACTIVITY_FLAG_MUC_ADD. Its first entry
     * is the address RoomQueryHandler looks for in each room.
     */
    private String[] selectedAddresses;

    /**
     * SQL where clause for the contact adapter, built once in onCreate.
     */
    private String baseSelection = null;

    private T9InputController keyboardController;

    private SearchView searchView;

    private Button backButton;

    private TextView countText;

    private View saveButton;

    ContactPhotoLoader photoLoader;

    private BroadcastReceiver networkReceiver;

    private SelectedContactView selectedView;

    private View bottomLayout;

    /**
     * Chip in the selected strip that currently shows its delete marker; tapping the same chip
     * again removes that recipient.
     */
    private View lastSelectedView;

    /**
     * This view and roomLayout are shown one at a time by the radio group in create-with-member
     * mode.
     */
    private View contactLayout;

    View roomLayout;

    private ListView roomListView;

    RoomAdapter roomAdapter;

    /**
     * Exists only in create-with-member mode with at least one preselected address.
     */
    private RoomQueryHandler roomQueryHandler;

    /**
     * Set only in ACTIVITY_FLAG_MUC_ADD mode. After a successful invite, its occupants string is
     * extended, and openMucChat passes it to NewMucChatActivity.
     */
    private RoomItem pendingRoom;

    /**
     * The invite thread writes invitedNames and newOccupants, and `handler` reads them after it
     * receives that thread's message; roomId and inviter are set in onCreate.
     */
    String inviter;
    String roomId;
    String invitedNames;
    List<String> newOccupants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard hidden on entry and resizes the layout when it opens, which lets
        // the keyboard-detecting root layout notice the change.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_select_muc_contacts);

        Intent intent = getIntent();
        boolean finish = false;
        if (intent != null) {
            mode = intent.getIntExtra("flag", ACTIVITY_FLAG_MUC_CREATE);
            // A missing room in add-member mode or a missing room bundle in add mode sets
            // `finish`, and the activity closes before any view is wired.
            if (mode == ACTIVITY_FLAG_MUC_ADD_MEMBER) {
                RoomItem room = (RoomItem) intent.getParcelableExtra("room");
                if (room == null) {
                    finish = true;
                } else {
                    this.room = room;
                    roomId = room.roomJid;
                    inviter = AccountUtils.getSelfPhoneNumber();
                    selectedAddresses = intent.getStringArrayExtra("selected_addresses");
                }
            } else if (mode == ACTIVITY_FLAG_MUC_ADD) {
                // In add mode the inviter comes from the extra; in add-member mode it is the local
                // user's own number.
                inviter = intent.getStringExtra("room_inviter");
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    finish = true;
                } else {
                    pendingRoom = (RoomItem) bundle.getParcelable("key_room_item");
                    if (pendingRoom == null) {
                        finish = true;
                    } else {
                        roomId = pendingRoom.roomJid;
                    }
                }
            } else {
                // Covers ACTIVITY_FLAG_MUC_CREATE, ACTIVITY_FLAG_MUC_CREATE_WITH_MEMBER and any
                // other flag value.
                selectedAddresses = intent.getStringArrayExtra("selected_addresses");
            }
        }
        if (finish) {
            // Returning here leaves the receiver, adapters and photo loader unset, which is why
            // onDestroy checks each of them for null.
            finish();
            return;
        }
        photoLoader = new ContactPhotoLoader(this, R.drawable.default_portrait_normal);
        selection = new RecipientList();
        // The room tab is set up only when this mode comes with at least one preselected address,
        // because the room query reads selectedAddresses[0].
        if (mode == ACTIVITY_FLAG_MUC_CREATE_WITH_MEMBER && selectedAddresses != null && selectedAddresses.length > 0) {
            contactLayout = findViewById(R.id.contact_layout);
            roomLayout = findViewById(R.id.room_layout);
            roomListView = (ListView) roomLayout.findViewById(R.id.room_lv);
            roomAdapter = new RoomAdapter(this, null, true);
            // The contact id paired with the first address is the first entry of "selected_cids",
            // or 0 when that extra is missing or empty.
            long[] cids = getIntent().getLongArrayExtra("selected_cids");
            long cid = 0;
            if (cids != null && cids.length > 0) {
                cid = cids[0];
            }
            roomAdapter.setUserInfo(selectedAddresses[0], cid, photoLoader);
            roomListView.setAdapter(roomAdapter);
            // Tapping a room opens that room's chat and leaves this activity on the stack.
            roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(final AdapterView<?> adapterView, final View v, final int position,
                        final long id) {
                    RoomItem room = (RoomItem) roomAdapter.getItem(position);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("room", room);
                    Intent intent = new Intent(SelectMucContactsActivity.this, NewMucChatActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            roomListView.setEmptyView(roomLayout.findViewById(R.id.empty));
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.switch_rg);
            radioGroup.setVisibility(View.VISIBLE);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    if (checkedId == R.id.contact_rb) {
                        contactLayout.setVisibility(View.VISIBLE);
                        roomLayout.setVisibility(View.GONE);
                    } else {
                        contactLayout.setVisibility(View.GONE);
                        roomLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            TextView titleTv = (TextView) findViewById(R.id.title_tv);
            titleTv.setText(R.string.chatactivity_more_muc);

            // Token 1 is the only token RoomQueryHandler.startQuery forwards. It adds the "user"
            // match column and puts it first in the sort order; the result arrives in
            // onQueryComplete.
            ContentResolver cr = getContentResolver();
            roomQueryHandler = new RoomQueryHandler(cr);
            roomQueryHandler.startQuery(1, null, RoomProvider.RoomTable.uri, RoomItem.COLUMNS,
                    "status = 0 or status is null ", null,
                    "e_d5 desc, create_time desc");
        }

        final LinearLayoutThatDetectsSoftKeyboard keyboardAwareLayout = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.activity_root);
        keyboardAwareLayout.setListener(this);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        contactList = (ListView) findViewById(R.id.contactLv);
        contactList.setItemsCanFocus(false);
        // Multiple choice lets each tapped row toggle on its own; the actual selection state is
        // kept in `selection`.
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactList.setOnItemClickListener(this);
        contactList.setOnScrollListener(this);
        ContactPhotoLoader photoLoader = this.photoLoader;

        // This local string shadows the RecipientList field `selection` up to the adapter
        // construction, so in this block the name means the SQL where clause.
        String selection;

        // baseSelection starts out null, so onCreate builds the clause here and caches it.
        if (baseSelection != null) {
            selection = baseSelection;
        } else {
            String[] occupants;
            if (room != null) {
                occupants = room.getOccupantList();
            } else {
                occupants = null;
            }
            // With no room, occupants is null. When the built list is non-empty, the clause gains
            // "phone_number not in (...)", so current members are hidden from the list.
            final String addressList = PhoneUtils.buildAddressList(occupants);
            // Filter out address who in the group already.
            if (addressList != null && addressList.length() > 0) {
                // Keeps only rows with a positive contact_id and leaves out the single phone
                // number named here.
                String filter = "contact_id >0 and phone_number!='krobot_001'";
                selection = String.valueOf(filter) + " and phone_number not in (" + addressList + ")";
            } else {
                String filter = "contact_id >0 and phone_number!='krobot_001'";
                selection = filter;
            }
            baseSelection = selection;
        }

        recipientsAdapter = new RecipientsAdapter(this, photoLoader, selection, null,
                "expand_data1 DESC, header_letter asc, pinyin_name ASC", false);

        contactList.setAdapter(recipientsAdapter);
        // Whenever the adapter reports new results, for example after a T9 filter, the list
        // scrolls back to the first row.
        recipientsAdapter.setListener(new SearchResultAdapter.ResultsListener() {
            @Override
            public final void onResultsChanged() {
                if (contactList != null) {
                    contactList.setSelection(0);
                }
            }
        });

        this.saveButton = findViewById(R.id.saveBtn);
        countText = (TextView) findViewById(R.id.countTv);
        saveButton.setOnClickListener(this);
        // Save stays disabled until refreshSelection sees at least one pick, and the counter
        // starts at zero in the format chosen by updateCountText.
        setSaveEnabled(false);
        this.selectedView = (SelectedContactView) findViewById(R.id.selectedView);
        this.selectedView.setAvatarLoader(photoLoader);
        this.selectedView.setOnContactClickListener(this);
        updateCountText(0);
        this.bottomLayout = findViewById(R.id.bottomLayout);
        this.searchView = (SearchView) findViewById(R.id.contact_search_bar);
        // The search view is bound to the T9 keyboard with this activity as its listener, so
        // filterRecipients and the bottom-layout callbacks come back here.
        this.keyboardController = searchView.bindKeyboard((T9Keyboard) findViewById(R.id.t9_keyboard), this, this);

        initDataManager();

        networkReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if ("com.quararex.youni.ACTION_XNETWORK_CONNECTED".equals(action)) {
                    initDataManager();
                    recipientsAdapter.notifyDataSetChanged();
                } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                    final ConnectivityManager networkMgr = (ConnectivityManager) getSystemService("connectivity");
                    final NetworkInfo info = networkMgr.getActiveNetworkInfo();
                    if (info == null || !info.isAvailable()) {
                        recipientsAdapter.notifyDataSetChanged();
                    }
                } else if ("com.quararex.youni.ACTION_STATUS_LOADED".equals(action)) {
                    recipientsAdapter.notifyDataSetChanged();
                } else if ("com.youni.muc.MUC_SIZE_LIMIT_CHANGE_ACTION".equals(action)) {
                    maxMembers = RoomManager.getMaxUsers() - 1;
                    SelectMucContactsActivity.this.selection.clear();
                    refreshSelection();
                    recipientsAdapter.notifyDataSetChanged();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.quararex.youni.ACTION_STATUS_LOADED");
        filter.addAction("com.youni.muc.MUC_SIZE_LIMIT_CHANGE_ACTION");
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Marks as selected each preselected address that appears in the contact cursor. Column 3 is
     * matched directly or in PhoneUtils.toAlternateFormat form, and the name and lookup key come
     * from columns 2 and 10. Example: with addresses [A, B] and rows holding B then A, the first
     * row picks B and scrolls the list there, the next row picks A, and the loop stops because
     * nothing is left to find.
     */
    public final void preselectContacts(Cursor cursor) {
        if (cursorHandled) {
            return;
        }
        cursorHandled = true;
        if (selectedAddresses == null || selectedAddresses.length <= 0 || cursor == null) {
            return;
        }
        ArrayList<String> addresses = new ArrayList<String>();
        final String[] selectedAddresses = this.selectedAddresses;
        for (final String ad : selectedAddresses) {
            addresses.add(ad);
        }
        boolean selected = false;
        // Rewinds to before the first row, so the scan covers the whole cursor whatever position
        // it was left at.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final String address = cursor.getString(3);
            for (int j = 0, size = addresses.size(); j < size; j++) {
                final String adr = addresses.get(j);
                // The alternate format lets a stored number match a preselected address that is
                // written in the other notation.
                if (address.equals(adr) || address.equals(PhoneUtils.toAlternateFormat(adr))) {
                    if (!selected) {
                        selected = true;
                        contactList.setSelection(cursor.getPosition());
                    }
                    String name = cursor.getString(2);
                    String lookupKey = cursor.getString(10);
                    selection.addRecipientWithLabel(name, address, lookupKey, 0L);
                    // Removing the matched address means each address is picked at most once. The
                    // break right after it keeps the shifted indices from being read within this
                    // row.
                    addresses.remove(j);
                    break;
                }
            }
            if (addresses.isEmpty()) {
                break;
            }
        }
        // Nothing is refreshed when no row matched, so the save button and counter keep their
        // initial state.
        if (selected) {
            refreshSelection();
        }
    }

    final void initDataManager() {
        AppContext ctx = (AppContext) getApplicationContext();
        dataManager = ctx.getNetworkApi();
    }

    @Override
    protected void onPause() {
        // Photo loading stops while the activity is in the background and restarts in onResume.
        // The two T9 controller calls are paired the opposite way round across onPause and
        // onResume.
        super.onPause();
        if (photoLoader != null) {
            photoLoader.pause();
        }
        if (this.keyboardController != null) {
            keyboardController.showKeyboard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (photoLoader != null) {
            photoLoader.resume();
        }
        if (this.keyboardController != null) {
            keyboardController.releaseKeyboard();
        }
    }

    @Override
    protected void onDestroy() {
        // Every resource is checked for null, because onCreate can finish early. The room cursor
        // is closed here because nothing else closes it when the activity goes away.
        super.onDestroy();
        if (photoLoader != null) {
            this.photoLoader.release();
        }
        if (this.recipientsAdapter != null) {
            recipientsAdapter.release();
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (roomAdapter != null) {
            Cursor cursor = roomAdapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
        ActivityStack.unregisterActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered with ActivityStack on each start and unregistered once in onDestroy.
        ActivityStack.registerActivity(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.btn_back:
            // In add mode the back button opens the room's chat instead of returning to the
            // caller.
            if (mode == ACTIVITY_FLAG_MUC_ADD) {
                openMucChat();
            } else {
                finish();
            }
            break;
        case R.id.saveBtn:
            // Returns null for an empty selection, so a save click with no picks does nothing.
            final String[] addresses = getSelectedAddresses();
            if (addresses == null) {
                break;
            }
            if (mode == ACTIVITY_FLAG_MUC_ADD || mode == ACTIVITY_FLAG_MUC_ADD_MEMBER) {
                // The dialog is reused across saves and is only created the first time.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(getString(R.string.muc_add_occupant_ing));
                progressDialog.show();
                
                // RequestDispatcher.sendSync blocks until the server replies, so the request runs
                // on its own thread and the result goes back through `handler`.
                new Thread(){
                    public void run() {
                        int resultCode = -1;
                        InviteUserRequest request = new InviteUserRequest();
                        request.setRoomJid(roomId);
                        request.setMemberPhone(inviter);

                        // The array checked for null on the click is used here, so later changes
                        // to the selection do not affect this request.
                        String[] addresses2 = addresses;
                        int addresses2Len = addresses2.length;
                        ArrayList<String> userPhones = new ArrayList<String>();
                        for (int i = 0; i < addresses2Len; i++) {
                            userPhones.add(addresses2[i]);
                        }
                        request.setUserPhones(userPhones);

                        InviteUserResponse response = (InviteUserResponse)RequestDispatcher.sendSync(request, SelectMucContactsActivity.this);
                        // On 200, users who still have to accept become a tip text and users added
                        // at once become newOccupants. Any other non-negative code keeps
                        // resultCode at -1, which the handler shows as a generic failure.
                        if(response.getResultCode() == 200){
                            List<String> needUserAgree = response.getNeedUserAgree();
                            if (needUserAgree != null && needUserAgree.size() > 0) {
                                invitedNames = buildInviteTips(needUserAgree);
                            }
                            newOccupants = response.getIgnoreUserAgree();
                            resultCode = 0;
                        }else if(response.getResultCode() < 0){
                            resultCode = RESULT_LIVES_ERROR;
                        }
                        // The message carries only the result code; the texts and lists travel
                        // through the activity fields set just above.
                        Message msg = handler.obtainMessage();
                        msg.arg1 = resultCode;
                        msg.what = SEND_ADD_OCCUPANT_MESSAGE_CODE;
                        msg.sendToTarget();
                    }
                }.start();
            } else if (mode == ACTIVITY_FLAG_MUC_CREATE_WITH_MEMBER) {
                // Key type 3 and the "room_occupants" array tell MucRoomCreateActivity what to
                // create, and this screen finishes so that back does not return to it.
                intent = new Intent(this, MucRoomCreateActivity.class);
                intent.putExtra("key_intent_type", 3);
                Bundle bundle = new Bundle();
                bundle.putStringArray("room_occupants", addresses);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can touch views and dialogs.
     */
    Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            Intent intent;

            switch (msg.what) {
            case SEND_ADD_OCCUPANT_MESSAGE_CODE:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                int resultCode = msg.arg1;
                // 0 is the only code the invite thread sets for a 200 response.
                if (resultCode == 0) {
                    Toast.makeText(SelectMucContactsActivity.this, R.string.muc_add_occupant_success, Toast.LENGTH_SHORT)
                            .show();
                    intent = new Intent();
                    Bundle bundle = new Bundle();

                    // append the new occupants to the room's occupants
                    List<String> noAgreeList = newOccupants;
                    // Example: existing occupants "a;b" and new occupants [c, d] give "a;b;c;d";
                    // with empty existing occupants the result is "c;d". Only add mode has a
                    // pendingRoom to update.
                    if (noAgreeList != null && noAgreeList.size() != 0) {
                        if (pendingRoom != null) {
                            int size = noAgreeList.size();
                            String occupants = pendingRoom.getOccupants();
                            if (!TextUtils.isEmpty(occupants)) {
                                occupants = occupants + ";";
                            } else {
                                occupants = "";
                            }
                            for (int i = 0; i < size; i++) {
                                if (i > 0) {
                                    occupants = occupants + ";";
                                }
                                occupants = occupants + noAgreeList.get(i);
                            }
                            occupants.trim();
                            pendingRoom.setOccupants(occupants);
                        }
                    }

                    intent.putExtras(bundle);

                    // The caller gets RESULT_OK whether or not anyone was added directly.
                    setResult(RESULT_OK, intent);
                    // When some invitees must still accept, the tip text is saved as a group chat
                    // message in this room.
                    if (!TextUtils.isEmpty(invitedNames)) {
                        MucHelper.saveMucMessage(SelectMucContactsActivity.this, null, invitedNames, 0L, roomId,
                                null);
                    }
                    if (mode == ACTIVITY_FLAG_MUC_ADD) {
                        openMucChat();
                    } else {
                        finish();
                    }
                } else if (resultCode == 1) {
                    Toast.makeText(SelectMucContactsActivity.this, R.string.muc_add_occupant_fail_os_not_support,
                            Toast.LENGTH_SHORT).show();
                } else if(resultCode == RESULT_LIVES_ERROR) {
                    // Shown for the negative server codes that the invite thread maps to
                    // RESULT_LIVES_ERROR.
                    Toast.makeText(SelectMucContactsActivity.this, R.string.muc_invite_fail_tips, Toast.LENGTH_SHORT).show();
                } else {
                    // Covers -1, the result for any non-200, non-negative server response.
                    Toast.makeText(SelectMucContactsActivity.this, R.string.muc_add_occupant_fail, Toast.LENGTH_SHORT).show();
                }
                break;

            case SEND_CHANGE_GROUP_MEMBER_MESSAGE_CODE:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                resultCode = msg.arg1;
                // On success this path finishes without calling setResult, unlike the invite path.
                if (resultCode == 0) {
                    Toast.makeText(SelectMucContactsActivity.this, R.string.muc_add_occupant_success, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                } else if (resultCode == 1) {
                    Toast.makeText(SelectMucContactsActivity.this, R.string.muc_add_occupant_fail_os_not_support,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SelectMucContactsActivity.this, R.string.muc_add_occupant_fail, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * The values come from selection.getDisplayNames(). An empty array becomes null, so callers
     * test only one case.
     */
    final String[] getSelectedAddresses() {
        String[] addresses = selection.getDisplayNames();
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        return addresses;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View v, final int position, final long id) {

        // Columns 1, 2, 3 and 10 of the recipients cursor hold the contact id, name, address and
        // lookup key.
        Cursor cursor = (Cursor) recipientsAdapter.getItem(position);
        String name = cursor.getString(2);
        final String address = cursor.getString(3);
        long cid = cursor.getLong(1);
        boolean toDelete = false;
        final ImageView photoPullView = (ImageView) v.findViewById(R.id.recipients_photo);
        Rect sourceRect = null;
        // Builds the photo's on-screen content box, shifted 2 px up and left, for upsertRecipient.
        // Example: a 48x48 photo at (100,200) with padding 4 gives Rect(102,202,142,242). It stays
        // null when the photo is hidden.
        if (photoPullView != null && photoPullView.getVisibility() == View.VISIBLE) {
            final int[] xy = new int[2];
            photoPullView.getLocationInWindow(xy);
            final int w = photoPullView.getWidth();
            final int h = photoPullView.getHeight();
            sourceRect = new Rect(xy[0] + photoPullView.getPaddingLeft() - 2, xy[1] + photoPullView.getPaddingTop() - 2, xy[0]
                    + w - photoPullView.getPaddingRight() - 2, xy[1] + h - photoPullView.getPaddingBottom() - 2);
        }

        // A tap on an unselected contact adds it, subject to a cap; a tap on a selected one
        // removes it. The cap is the room's free slots in add-member mode, maxMembers in add mode,
        // and there is none otherwise. Example: with 3 free slots and 3 picks, a fourth tap only
        // shows the "full" toast.
        if (!selection.containsRecipient(name, address)) {
            boolean isValid = true;
            if (room != null) {
                if (selection.size() >= room.getAvailableSlots()) {
                    Toast.makeText(this, R.string.muc_select_contact_fulled, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
            } else if (mode == ACTIVITY_FLAG_MUC_ADD) {
                if (selection.size() >= maxMembers) {
                    Toast.makeText(this, R.string.muc_select_contact_fulled, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
            }
            if (isValid) {
                String lookupKey = cursor.getString(10);
                // The UI is refreshed only when upsertRecipient or removeRecipient returns 0.
                toDelete = selection.upsertRecipient(name, address, cid, sourceRect) == 0;
            }
        } else {
            toDelete = selection.removeRecipient(name, address) == 0;
        }

        if (toDelete) {
            refreshSelection();
            recipientsAdapter.notifyDataSetChanged();
        }

        // Each tap clears the typed T9 filter, so the next search starts empty.
        this.keyboardController.resetInput();
    }

    final void refreshSelection() {

        // The save button is enabled exactly when at least one recipient is picked.
        int count = selection.size();

        if (count == 0) {
            this.setSaveEnabled(false);
        } else {
            this.setSaveEnabled(true);
        }

        this.updateCountText(count);

        recipientsAdapter.notifyDataSetChanged();

        selectedView.setRecipients(selection);
    }

    private void updateCountText(int count) {
        // Examples: "(2/5)" with a room that has 5 free slots, "(2/49)" in add mode with
        // maxMembers 49, and "(2)" in the create modes.
        if (room != null) {
            countText.setText("(" + count + "/" + room.getAvailableSlots() + ")");
        } else if (mode == ACTIVITY_FLAG_MUC_ADD) {
            countText.setText("(" + count + "/" + maxMembers + ")");
        } else {
            countText.setText("(" + count + ")");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK (-1) and non-null data is handled; that data is
        // handed on to this activity's caller and the screen closes.
        if (requestCode == 1 && resultCode == -1 && data != null) {
            setResult(-1, data);
            finish();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any user-driven scroll clears the T9 input. A fling pauses photo loading until the list
        // settles; plain touch scrolling leaves the loader as it is.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
            this.keyboardController.resetInput();
        }
        if (scrollState == SCROLL_STATE_FLING) {
            if (photoLoader != null) {
                photoLoader.pause();
            }
        } else if (scrollState == SCROLL_STATE_IDLE) {
            if (photoLoader != null) {
                photoLoader.resume();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on every preparation, so the T9 controller rebuilds it from scratch
        // each time.
        menu.clear();
        return keyboardController.onCreateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return keyboardController.onMenuItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is handled here only when dismissT9IfVisible returns true. It then behaves like the
        // back button, so in add mode it opens the chat; otherwise the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.keyboardController.dismissT9IfVisible()) {
                if (mode == ACTIVITY_FLAG_MUC_ADD) {
                    openMucChat();
                } else {
                    finish();
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onKeyboardHidden() {

    }

    @Override
    public final void onVisibilityChanged(final boolean visible) {
        this.keyboardController.onFocusChanged(visible);
    }

    @Override
    public final void onKeyboardShown() {

    }

    @Override
    public void finish() {
        // Every finish path in this activity, including openMucChat and the handler, runs this
        // hook before the activity closes.
        ViewUtils.onActivityFinish(this);
        super.finish();
    }

    public final RecipientList getSelection() {
        // Returns the live list, so changes made by a caller show up here; callers should follow
        // with refreshSelection.
        return selection;
    }

    @Override
    public final void hideBottomLayout() {
        bottomLayout.setVisibility(View.GONE);
    }

    @Override
    public final void showBottomLayout() {
        bottomLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        // Search requests are redirected to the T9 controller instead of the system search UI.
        this.keyboardController.onResume();
    }

    @Override
    public void onClick(View view, Recipients recipient) {
        // The first tap on a chip shows its delete marker and hides the marker of the previous
        // chip. A second tap on the same chip removes that recipient.
        if (lastSelectedView != null && lastSelectedView == view) {
            if (selection.removeRecipient(recipient.getDisplayName(), recipient.getNumber()) == 0) {
                refreshSelection();
            }
        } else {
            if (lastSelectedView != null) {
                View deleteView = lastSelectedView.findViewById(R.id.delete);
                if (deleteView != null) {
                    deleteView.setVisibility(View.GONE);
                }
            }
            lastSelectedView = view;
            View deleteView = lastSelectedView.findViewById(R.id.delete);
            if (deleteView != null) {
                deleteView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setSaveEnabled(boolean enable) {
        saveButton.setEnabled(enable);
    }

    @Override
    public final void filterRecipients(final String filter) {
        // Filters the contact list with the T9 text; the adapter's results listener then scrolls
        // back to the top.
        this.recipientsAdapter.applyFilter(filter);
    }

    /**
     * Runs the room query on a worker thread and delivers the cursor to onQueryComplete on the
     * thread that created the handler, which is the main thread in onCreate.
     */
    private final class RoomQueryHandler extends AsyncQueryHandler {

        public RoomQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public final void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String orderBy) {
            // Tokens other than 1 are dropped and never reach the content resolver.
            switch (token) {
            case 1:
                // quotes are doubled so the address stays inside the SQL string literal
                String likeStr = "like('%" + String.valueOf(selectedAddresses[0]).replace("'", "''")
                        + "%',occupants) as user";
                String[] roomProjection = new String[projection.length + 1];
                int projectionLength = projection.length;
                for (int i = 0; i < projectionLength; ++i) {
                    roomProjection[i] = projection[i];
                }
                roomProjection[projectionLength] = likeStr;

                // Ordering becomes "user desc, e_d5 desc, create_time desc", which puts rooms that
                // already contain the address first.
                String userDescOrderBy = "user desc";
                if (orderBy != null) {
                    userDescOrderBy += ", " + orderBy;
                }
                super.startQuery(token, cookie, uri, roomProjection, selection, selectionArgs, userDescOrderBy);
                break;

            default:
                break;
            }
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case 1:
                // The room list and its empty view update once the cursor arrives; onDestroy
                // closes whichever cursor the adapter holds last.
                roomAdapter.changeCursor(cursor);
                break;

            default:
                break;
            }
        }
    }

    /**
     * 打开群聊窗口
     */
    private void openMucChat() {
        // Passes pendingRoom to the chat screen and closes this one. In add mode a public room,
        // meaning publicRoom > 0, also gets "first_in_room"; in that mode onCreate has already
        // ensured pendingRoom is not null.
        Bundle bundle = new Bundle();
        bundle.putParcelable("room", pendingRoom);
        Intent intent = new Intent(SelectMucContactsActivity.this, NewMucChatActivity.class);
        intent.putExtras(bundle);

        if (mode == ACTIVITY_FLAG_MUC_ADD) {
            if (pendingRoom.publicRoom > 0) {
                intent.putExtra("first_in_room", true);
            }
        }
        startActivity(intent);
        finish();
    }
    
    /**
     * 构建邀请成员后的提示语
     * @param users 受邀请的用户
     */
    private String buildInviteTips(List<String> users) {
        // Names are resolved through ContactNameResolver and joined with commas. More than three
        // users uses the "more users" format with only the first three names. Example: five users
        // give "A,B,C" in that format, and two users give "A,B" in the plain one.
        String nameList = "";
        String invitiedTips;
        int size = users.size();
        
        if (size > 3) {
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    nameList = nameList + ",";
                }
                nameList = nameList + ContactNameResolver.getInstance().getDisplayName(this, users.get(i));
            }
            invitiedTips = String.format(getString(R.string.muc_op_invite_more_users_tips), nameList);
        } else {
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    nameList = nameList + ",";
                }
                nameList = nameList + ContactNameResolver.getInstance().getDisplayName(this, users.get(i));
            }
            invitiedTips = String.format(getString(R.string.muc_op_invite_users_tips), nameList);
        }

        invitiedTips.trim();
        return invitiedTips;
    }
}
