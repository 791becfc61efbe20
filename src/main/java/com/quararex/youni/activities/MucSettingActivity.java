/*
 * Shows and edits the settings of one group chat room whose RoomItem comes from the launching
 * intent: its name, number, avatar, member count, message reminders, public or private status,
 * reporting, recruiting and leaving. onCreate loads the room through initBundleData, binds every
 * tappable row to onClick, and registers a broadcast receiver that keeps roomItem and the views in
 * step with room changes pushed from elsewhere in the app. Privacy toggles only change the pending
 * fields publicFlag and ownerCheckFlag; they are uploaded when the owner leaves the screen or taps
 * recruit. Slow work runs on plain threads that post a Message to handler, whose what code picks
 * the follow-up on the main thread: 1 quit request done, 5 local threads deleted, 2 settings saved
 * on exit, 3 room search done, 4 settings saved before recruiting. roomItem, the two pending
 * flags, refuseFlag and the single reused progressDialog are shared between these threads, the
 * receiver and the click handlers.
 */
package com.quararex.youni.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.backpicture.WallpaperDir;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.muc.IRoomCache;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.MucRoomCardActivity;
import com.quararex.youni.modules.muc.MucRoomCreateActivity;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomCard;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.muc.api.RoomReportRequest;
import com.quararex.youni.modules.muc.api.RoomSearchRequest;
import com.quararex.youni.modules.muc.api.RoomSearchResponse;
import com.quararex.youni.modules.muc.api.SimpleResponse;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.providers.RoomProvider;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.modules.publish.PublishActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener for every interactive row, so onClick dispatches on the view
 * id rather than on separate listener objects.
 */
public class MucSettingActivity extends FragmentActivity implements View.OnClickListener {
    AvatarLoader avatarLoader;
    ImageView avatarView;
    private Button backButton;
    private TextView msgHintView;
    private TextView userCountView;
    TextView roomIdView;
    TextView roomNameView;
    /**
     * Pending public setting, 1 for public and 0 for private, flipped by 1 - publicFlag; it can
     * differ from roomItem.publicRoom until exitOrConfirm or the recruit path uploads it.
     */
    int publicFlag;
    /**
     * Mirrors the checkbox in the quit dialog and decides which connection call the quit thread
     * makes; it is written on the main thread and read on the quit thread.
     */
    boolean refuseFlag;
    private Button quitButton;
    private BroadcastReceiver roomReceiver;
    /**
     * Pending "owner must approve joins" setting, 1 or 0; it only matters while publicFlag is 1,
     * and like publicFlag it is compared with roomItem to detect unsaved changes.
     */
    int ownerCheckFlag;
    /**
     * The room shown; set only by initBundleData or replaced by a matching ROOM_CHANGE broadcast,
     * and several handler cases and threads read its fields afterwards.
     */
    RoomItem roomItem;
    /**
     * Network API taken from the application context; it can be null, so every use checks it, and
     * it is fetched again whenever a network connect or disconnect broadcast arrives.
     */
    ServiceProxy roomConnection = null;
    /**
     * Created lazily and shared by the quit, delete, upload and search flows; each flow resets its
     * message before showing it, and handler cases dismiss it.
     */
    private ProgressDialog progressDialog = null;
    private int screenWidth;
    private int screenHeight;
    private TextView setBackPictureView;
    private ActionSheet actionSheet;
    /**
     * Labels from the report menu array; the index picked in the action sheet selects one, and
     * that label text itself is sent as the report reason.
     */
    private String[] reportMenuItems;
    private TextView showCloudHistoryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muc_setting_activity);
        // Must run before initBundleData, which uses roomConnection to cancel a pending download
        // for the room.
        initRoomConnection();
        // Every later step dereferences roomItem, so a missing or unusable room ends the activity
        // before any view is bound; the receiver is then never registered, which onDestroy allows
        // for.
        if (!initBundleData()) {
            finish();
            return;
        }
        // Seed the pending flags from the stored room; exitOrConfirm and the recruit path later
        // compare them with roomItem to know whether anything needs uploading.
        this.publicFlag = this.roomItem.publicRoom;
        this.ownerCheckFlag = this.roomItem.ownerCheck;
        this.avatarLoader = new AvatarLoader(this);
        this.setBackPictureView = (TextView)this.findViewById(R.id.set_back_picture);
        this.setBackPictureView.setOnClickListener(this);
        this.backButton = (Button)this.findViewById(R.id.backBtn);
        this.backButton.setOnClickListener(this);
        final View scrollView = this.findViewById(R.id.scrollView);
        ViewUtils.setTiledBackground(this, scrollView, R.drawable.bg_greyline);
        this.quitButton = (Button)this.findViewById(R.id.quitBtn);
        this.quitButton.setOnClickListener(this);
        final View privateSettingLayout = this.findViewById(R.id.muc_private_setting_layout);
        final TextView feedbackView = (TextView)this.findViewById(R.id.muc_feedback);
        final View editNameTip = this.findViewById(R.id.card_setting_arrow);
        // Only the room owner sees the privacy settings and the edit arrow on the title; everyone
        // else sees the report entry instead.
        if (this.isOwner()) {
            feedbackView.setVisibility(View.GONE);
            privateSettingLayout.setVisibility(View.VISIBLE);
            editNameTip.setVisibility(View.VISIBLE);
        } else {
            feedbackView.setVisibility(View.VISIBLE);
            privateSettingLayout.setVisibility(View.GONE);
            editNameTip.setVisibility(View.GONE);
        }
        feedbackView.setOnClickListener(this);
        this.findViewById(R.id.muc_private_setting_relayout).setOnClickListener(this);
        this.findViewById(R.id.muc_public_apply_allow_relayout).setOnClickListener(this);
        this.findViewById(R.id.muc_public_apply_need_check_relayout).setOnClickListener(this);
        this.findViewById(R.id.muc_card_info).setOnClickListener(this);
        this.findViewById(R.id.muc_title_view).setOnClickListener(this);
        this.findViewById(R.id.recruit).setOnClickListener(this);
        // Runs after publicFlag is set above, because both this call and updateCheckboxes read the
        // pending flags.
        this.updateRecruitVisibility();
        this.updateCheckboxes(this.publicFlag, this.ownerCheckFlag);
        this.msgHintView = (TextView)this.findViewById(R.id.msgHintTv);
        this.msgHintView.setOnClickListener(this);
        // The trailing drawable acts as the checkbox; onClick swaps it only after setMsgRemind has
        // stored the new state.
        if (this.roomItem.remindEnabled) {
            this.msgHintView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    this.getResources().getDrawable(R.drawable.checkbox_checked), null);
        } else {
            this.msgHintView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    this.getResources().getDrawable(R.drawable.checkbox_normal), null);
        }
        this.userCountView = (TextView)this.findViewById(R.id.userCountTv);
        this.userCountView.setOnClickListener(this);
        this.updateOccupantsText(this.roomItem);
        this.showCloudHistoryView = (TextView)this.findViewById(R.id.show_cloud_history);
        this.showCloudHistoryView.setOnClickListener(this);
        this.roomNameView = (TextView)this.findViewById(R.id.roomNameTv);
        this.roomNameView.setText(this.roomItem.subject);
        this.roomIdView = (TextView)this.findViewById(R.id.roomIdTv);
        // The number shown is the room id with its chat suffix removed; the copy menu still copies
        // the full roomJid.
        this.roomIdView.setText(MucHelper.stripMucSuffix(this.roomItem.roomJid));
        if (this.roomIdView != null) {
            // Long-pressing the room number opens the copy menu built in onCreateContextMenu;
            // onDestroy unregisters it.
            this.registerForContextMenu(this.roomIdView);
        }
        this.avatarView = (ImageView)this.findViewById(R.id.muc_avatar);
        avatarLoader.loadAvatarWithFallback(roomItem.roomJid, roomItem.extraData, avatarView);
        // Listens for connection changes and room updates; each room-specific branch ignores
        // broadcasts for other rooms by comparing the room_jid extra with roomItem.roomJid.
        this.roomReceiver = new BroadcastReceiver() {
            @Override 
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (action.equals("com.quararex.youni.ACTION_XNETWORK_CONNECTED") || "com.quararex.youni.ACTION_XNETWORK_DISCONNECTED".equals(action)) {
                    // A fresh network API is fetched on both connect and disconnect, so
                    // roomConnection tracks whatever the application currently exposes, possibly
                    // null.
                    MucSettingActivity.this.initRoomConnection();
                } else if ("com.youni.muc.OCCUPANT_CHANGE_ACTION".equals(action)) {
                    final String intentRoomId = intent.getStringExtra("room_jid");
                    // A broadcast without a room id cannot be matched to this screen, so it is
                    // dropped.
                    if (intentRoomId == null || intentRoomId.length() == 0) {
                        return;
                    }
                    if (intentRoomId.equals(MucSettingActivity.this.roomItem.roomJid)) {
                        final String occupants = intent.getStringExtra("room_occupants");
                        if (occupants != null) {
                            // The occupant string replaces the cached one, the count text is
                            // redrawn from it, and RoomManager is asked to refresh its copy of the
                            // room.
                            MucSettingActivity.this.roomItem.setOccupants(occupants);
                            MucSettingActivity.this.updateOccupantsText(MucSettingActivity.this.roomItem);
                            RoomManager.refreshRoom(MucSettingActivity.this.roomItem.roomJid);
                        }
                    }
                } else if ("com.youni.muc.ROOM_NAME_CHANGE_ACTION".equals(action)) {
                    final String intentRoomId = intent.getStringExtra("room_jid");
                    if (intentRoomId == null || intentRoomId.length() == 0) {
                        return;
                    }
                    if (intentRoomId.equals(MucSettingActivity.this.roomItem.roomJid)) {
                        final String name = intent.getStringExtra("room_name");
                        if (name != null) {
                            // Name, avatar and description are each overwritten only when their
                            // extra is present, so a partial broadcast keeps the other values.
                            MucSettingActivity.this.roomItem.subject = name;
                        }
                        final String image = intent.getStringExtra("avatar_url");
                        if (image != null) {
                            MucSettingActivity.this.roomItem.extraData = image;
                        }
                        final String description = intent.getStringExtra("room_des");
                        if (description != null) {
                            MucSettingActivity.this.roomItem.description = description;
                        }
                        // Missing flag extras default to the pending flags, so updateRoom below
                        // then keeps them; for example with publicFlag 1 and no room_public extra,
                        // publicRoom becomes 1 and the checkbox stays checked.
                        MucSettingActivity.this.roomItem.publicRoom = intent.getIntExtra("room_public", MucSettingActivity.this.publicFlag);
                        MucSettingActivity.this.roomItem.ownerCheck = intent.getIntExtra("room_owner_check", MucSettingActivity.this.ownerCheckFlag);
                        // Passing roomItem itself makes the field copies in updateRoom no-ops, but
                        // the views are redrawn and the pending flags are reset to the room's
                        // values.
                        MucSettingActivity.this.updateRoom(MucSettingActivity.this.roomItem);
                    }
                } else if ("com.quararex.youni.action.CONTACTS_CHANGED".equals(action)) {
                    final ArrayList<String> changeList = intent.getStringArrayListExtra("change_contacts");
                    if (changeList != null) {
                        final String[] occupantList = MucSettingActivity.this.roomItem.getOccupantList();
                        for (int i = 0; i < occupantList.length && !changeList.contains(occupantList[i]); i++) {
                        }
                    }
                } else if ("com.youni.muc.ROOM_CHANGE".equals(action)) {
                    final Bundle extras = intent.getExtras();
                    if (extras != null) {
                        final RoomItem newRoom = (RoomItem)extras.getParcelable("room");
                        // A room update is taken only when it is for this room and carries
                        // occupants; otherwise roomItem and the views stay as they are.
                        if (newRoom != null && newRoom.getOccupants() != null && newRoom.roomJid.equals(MucSettingActivity.this.roomItem.roomJid)) {
                            // The count text is redrawn only when the occupants or the member
                            // limit changed, which avoids a needless text update.
                            if (!newRoom.getOccupants().equals(MucSettingActivity.this.roomItem.getOccupants()) || newRoom.maxUsers != MucSettingActivity.this.roomItem.maxUsers) {
                                MucSettingActivity.this.updateOccupantsText(newRoom);
                            }
                            // Replacing roomItem discards any unsaved privacy toggles, since
                            // updateRoom resets the pending flags from the new room.
                            MucSettingActivity.this.roomItem = newRoom;
                            MucSettingActivity.this.updateRoom(newRoom);
                        }
                    }
                } else if ("com.quararex.youni.ACTION_UPDATE_ROOM_OCCUPANTS_INFO".equals(action) || "com.quararex.youni.ACTION_STATUS_MULTI_LOADED".equals(action)) {
                    final String intentRoomId = intent.getStringExtra("room_jid");
                    if (intentRoomId != null && MucSettingActivity.this.roomItem != null) {
                        if (!intentRoomId.equals(MucSettingActivity.this.roomItem.roomJid)) {
                            return;
                        }
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
        filter.addAction("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED");
        filter.addAction("com.youni.muc.OCCUPANT_CHANGE_ACTION");
        filter.addAction("com.youni.muc.ROOM_NAME_CHANGE_ACTION");
        filter.addAction("com.quararex.youni.action.CONTACTS_CHANGED");
        filter.addAction("com.youni.muc.ROOM_CHANGE");
        filter.addAction("com.quararex.youni.ACTION_UPDATE_ROOM_OCCUPANTS_INFO");
        filter.addAction("com.quararex.youni.ACTION_STATUS_MULTI_LOADED");
        // Registered only after a valid room is loaded; onDestroy unregisters it when it is
        // non-null.
        this.registerReceiver(this.roomReceiver, filter);
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        // Loaded here so the report action sheet and reportRoom share the same label array.
        this.reportMenuItems = this.getResources().getStringArray(R.array.muc_report_menu);
        this.findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
        UserStatusUtils.setUserStatus(this.roomConnection, this.roomItem.roomJid, false);
    }

    /**
     * The current user owns the room when their own phone number matches the room's owner field
     * under PhoneNumberUtils2.compare; a room with no owner yields false.
     */
    private boolean isOwner() {
        boolean result = false;
        if (this.roomItem.owner != null) {
            final String mobile = AccountUtils.getSelfPhoneNumber();
            if (PhoneNumberUtils2.compare(mobile, this.roomItem.owner)) {
                result = true;
            }
        }
        return result;
    }

    @Override 
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Only the room number view gets a menu, and its single item uses id 1, which
        // onContextItemSelected checks.
        if (v.getId() == R.id.roomIdTv) {
            menu.setHeaderTitle(R.string.muc_menu_copy_num_title);
            menu.add(0, 1, 0, R.string.muc_menu_copy_num_item_copy_muc_num);
        }
    }

    @Override 
    public boolean onContextItemSelected(final MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == 1 && this.roomItem != null) {
            // copyToClipboard reports success as 0, and any other value shows the failure toast;
            // other menu items fall through to the superclass.
            final int r = MucHelper.copyToClipboard(this.roomItem.roomJid);
            if (r == 0) {
                AppContext.showToast(R.string.copy_success, Toast.LENGTH_SHORT);
            } else {
                AppContext.showToast(R.string.copy_fail, Toast.LENGTH_SHORT);
            }
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Public rooms show the recruit row beneath the member count, so the count row takes the
     * middle-item background; private rooms hide recruit and the count row becomes the bottom
     * item.
     */
    final void updateRecruitVisibility() {
        final View recruit = this.findViewById(R.id.recruit);
        final View countView = this.findViewById(R.id.userCountTv);
        final float px = this.getResources().getDisplayMetrics().density;
        if (this.publicFlag == 1) {
            recruit.setVisibility(View.VISIBLE);
            countView.setBackgroundResource(R.drawable.bg_list_item_center);
        } else {
            recruit.setVisibility(View.GONE);
            countView.setBackgroundResource(R.drawable.bg_list_item_bottom);
        }
        // Changing the background resource can replace the view's padding with the drawable's, so
        // the padding is set again in dp; at density 2.0 this gives 28 px left and right and 40 px
        // top and bottom.
        countView.setPadding((int)(14.0f * px), (int)(20.0f * px), (int)(14.0f * px), (int)(20.0f * px));
    }

    /**
     * Draws the privacy block from the given flags, which shadow the fields of the same names.
     * When public, both sub-options are shown in black and exactly one is checked: need-check when
     * ownerCheckFlag is 1, otherwise allow. When private, the sub-options are greyed and hidden
     * and the main box is unchecked.
     */
    final void updateCheckboxes(final int publicFlag, final int ownerCheckFlag) {
        final TextView publicFlagView = (TextView)this.findViewById(R.id.muc_public_apply_allow);
        final TextView ownerCheckView = (TextView)this.findViewById(R.id.muc_public_apply_need_check);
        final ImageView viewImg = (ImageView)this.findViewById(R.id.muc_private_setting_img);
        final ImageView publicImg = (ImageView)this.findViewById(R.id.muc_public_apply_allow_img);
        final ImageView ownerImg = (ImageView)this.findViewById(R.id.muc_public_apply_need_check_img);
        if (publicFlag == 1) {
            viewImg.setImageResource(R.drawable.checkbox_checked);
            publicFlagView.setTextColor(Color.parseColor("#000000"));
            ownerCheckView.setTextColor(Color.parseColor("#000000"));
            publicImg.setVisibility(View.VISIBLE);
            ownerImg.setVisibility(View.VISIBLE);
            if (ownerCheckFlag == 1) {
                publicImg.setImageResource(R.drawable.checkbox_normal);
                ownerImg.setImageResource(R.drawable.checkbox_checked);
            } else {
                publicImg.setImageResource(R.drawable.checkbox_checked);
                ownerImg.setImageResource(R.drawable.checkbox_normal);
            }
        } else {
            publicFlagView.setTextColor(Color.parseColor("#808080"));
            ownerCheckView.setTextColor(Color.parseColor("#808080"));
            publicImg.setVisibility(View.INVISIBLE);
            ownerImg.setVisibility(View.INVISIBLE);
            viewImg.setImageResource(R.drawable.checkbox_normal);
        }
    }

    /**
     * The count is the length of the occupant list and the limit is maxUsers; for example 12
     * occupants in a room allowing 50 format muc_occupants with 12 and 50.
     */
    private void updateOccupantsText(final RoomItem room) {
        final String s = this.getResources().getString(R.string.muc_occupants, Integer.valueOf(room.getOccupantList().length), Integer.valueOf(room.maxUsers));
        this.userCountView.setText(s);
    }

    @Override 
    protected void onResume() {
        super.onResume();
    }

    @Override 
    protected void onPause() {
        super.onPause();
    }

    @Override 
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onDestroy.
        ActivityStack.registerActivity(this);
    }

    @Override 
    protected void onStop() {
        super.onStop();
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate finished early, so unregistering is skipped in that
        // case.
        if (this.roomReceiver != null) {
            this.unregisterReceiver(this.roomReceiver);
        }
        ActivityStack.unregisterActivity(this);
        if (this.roomIdView != null) {
            this.unregisterForContextMenu(this.roomIdView);
        }
    }

    @Override 
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 1: {
                final View mainView = View.inflate(this, R.layout.dialog_set_back_picture_view, null);
                final ListView listView = (ListView)mainView.findViewById(R.id.dialog_set_back_picture_view_list);
                final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                final HashMap<String, Object> map = new HashMap<String, Object>();
                Map<String, Object> itemMap = null;
                itemMap = new HashMap<String, Object>();
                itemMap.put("name", this.getString(R.string.set_back_picture_gallery));
                // No icon is supplied, and the adapter binds only the name key, so each row shows
                // just its label.
                itemMap.put("icon", null);
                list.add(itemMap);
                itemMap = new HashMap<String, Object>();
                itemMap.put("name", this.getString(R.string.set_back_picture_camera));
                itemMap.put("icon", null);
                list.add(itemMap);
                final SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.dialog_set_back_picture_view_list_item,
                        new String[] { "name" }, new int[] { R.id.name });
                // Drawable values go into an ImageView; returning false for anything else lets
                // SimpleAdapter bind the value with its default handling, such as setting text.
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
                        final boolean retVal = false;
                        if (data instanceof Drawable) {
                            ((ImageView)view).setImageDrawable((Drawable)data);
                            return true;
                        }
                        return retVal;
                    }
                });
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override 
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // Row 0 opens the gallery with request code 4 and row 1 the camera with
                        // code 5; onActivityResult matches these codes to start cropping.
                        if (position == 0) {
                            PictureIntents.startPick(MucSettingActivity.this, 4);
                        } else if (position == 1) {
                            PictureIntents.startCamera(MucSettingActivity.this, 5);
                        }
                        // dismissDialog keeps the managed dialog, so later taps on the background
                        // picture row reuse it.
                        MucSettingActivity.this.dismissDialog(1);
                    }
                });
                dialog = new YNAlertDialog.Builder(this).setMessage(R.string.dialog_set_back_picture_title).setView(mainView)
                        .setNegativeButton(R.string.dialog_set_back_picture_cancel, new DialogInterface.OnClickListener() {
                    @Override 
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).create();
                break;
            }
            case 2: {
                final View selectView = View.inflate(this, R.layout.dialog_quit_muc_select_view, null);
                final CheckBox refuseBox = (CheckBox)selectView.findViewById(R.id.chb_refuse);
                // The quit dialog is removed before each showing, so this runs every time and
                // resets refuseFlag to the checkbox's initial state.
                this.refuseFlag = refuseBox.isChecked();
                refuseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override 
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        MucSettingActivity.this.refuseFlag = isChecked;
                    }
                });
                dialog = new YNAlertDialog.Builder(this).setMessage(R.string.muc_setting_quit_dialog_title).setView(selectView, 20, 0, 0, 0)
                        .setNegativeButton(R.string.muc_setting_quit_dialog_cancel, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    @Override 
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton(R.string.muc_setting_quit_dialog_ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    @Override 
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Without a ready connection the quit cannot be sent, so only a toast is
                        // shown and nothing changes.
                        if (MucSettingActivity.this.roomConnection != null && MucSettingActivity.this.roomConnection.isReady()) {
                            if (MucSettingActivity.this.progressDialog == null) {
                                MucSettingActivity.this.progressDialog = new ProgressDialog(MucSettingActivity.this);
                                MucSettingActivity.this.progressDialog.setCancelable(false);
                            }
                            MucSettingActivity.this.progressDialog.setMessage((CharSequence)MucSettingActivity.this.getString(R.string.muc_quiting));
                            MucSettingActivity.this.progressDialog.show();
                            // The connection call blocks, so it runs on its own thread and reports
                            // through handler with what 1 and arg1 1 for success or 0 for failure.
                            new Thread() {
                                @Override 
                                public void run() {
                                    boolean res = false;
                                    if (MucSettingActivity.this.roomConnection != null) {
                                        // refuseFlag picks isRegistered over hasAccount for the
                                        // room; either call's boolean becomes the quit result.
                                        if (MucSettingActivity.this.refuseFlag) {
                                            res = MucSettingActivity.this.roomConnection.isRegistered(MucSettingActivity.this.roomItem.roomJid);
                                        } else {
                                            res = MucSettingActivity.this.roomConnection.hasAccount(MucSettingActivity.this.roomItem.roomJid);
                                        }
                                    }
                                    final Message m = MucSettingActivity.this.handler.obtainMessage();
                                    m.arg1 = (res ? 1 : 0);
                                    m.what = 1;
                                    m.sendToTarget();
                                }
                            }.start();
                        } else {
                            Toast.makeText(MucSettingActivity.this, R.string.muc_no_connect_server, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).create();
                break;
            }
        }
        return dialog;
    }

    @Override 
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes match the ones the picture dialog starts with: 5 for the camera and 4 for
        // the gallery.
        switch (requestCode) {
            case 5: {
                // Any result other than 0, the cancelled code, means the camera wrote its picture,
                // which is read back from camera.jpg in the wallpaper directory and sent to
                // cropping keyed by this room.
                if (resultCode != 0) {
                    final Uri src = Uri.fromFile(new File(WallpaperDir.wallpaperDir, "camera.jpg"));
                    PictureIntents.startCrop(this, this.roomItem.roomJid, src, "camera");
                    break;
                }
                break;
            }
            case 4: {
                // A gallery result without data is ignored; otherwise the picked image's URI goes
                // to cropping keyed by this room.
                if (data != null) {
                    final Uri uri = data.getData();
                    PictureIntents.startCrop(this, this.roomItem.roomJid, uri, "gallery");
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sends a report for this room using the chosen menu label as the reason. The index is checked
     * against the label array, so with 3 labels which = 3 or -1 sends nothing.
     */
    protected final void reportRoom(final int which) {
        if (this.reportMenuItems != null) {
            final int size = this.reportMenuItems.length;
            if (size > 0 && which >= 0 && which < size) {
                final ResultCallback resultCallback = new ResultCallback() {
                    @Override 
                    public void onResult(final BaseRequest request, final BaseResponse response) {
                        // A null response shows nothing; code 200 shows the success text, and any
                        // other code shows the server's own message.
                        if (response != null) {
                            final SimpleResponse simpleResponse = (SimpleResponse)response;
                            if (simpleResponse.getResultCode() == 200) {
                                Toast.makeText((Context)MucSettingActivity.this, R.string.muc_report_success_info, Toast.LENGTH_SHORT).show();
                            } else {
                                final String message = simpleResponse.getResultMessage();
                                Toast.makeText((Context)MucSettingActivity.this, (CharSequence)message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override 
                    public void onCancelled() {
                        // A cancelled request is reported to the user as a network problem.
                        Toast.makeText((Context)MucSettingActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                    }
                };
                final RoomReportRequest request = new RoomReportRequest(this.roomItem.roomJid, this.reportMenuItems[which]);
                RequestDispatcher.send(request, resultCallback, AppContext.getInstance(), true, false);
            }
        }
    }

    /**
     * Stores the new reminder state for this room and, only if the database row was updated,
     * mirrors it to the in-memory room, the room cache and other listeners; the parameter is the
     * new enabled state, and the return value says whether the row was updated.
     */
    private boolean setMsgRemind(final boolean reset) {
        boolean flag = true;
        // the stored column is inverted: enabled reminders are written as 0
        final int remind = reset ? 0 : 1;
        final ContentValues cv = new ContentValues(1);
        cv.put("msg_remind", Integer.valueOf(remind));
        final String where = "room_jid = ?";
        final String[] whereValues = { this.roomItem.roomJid };
        // If no row matches this room, the method returns false without touching the cache, the
        // broadcast or roomItem.
        if (this.getContentResolver().update(RoomProvider.RoomTable.uri, cv, where, whereValues) <= 0) {
            flag = false;
        }
        if (flag) {
            this.roomItem.remindEnabled = reset;
            final String jid = this.roomItem.roomJid;
            final Context context = AppContext.getInstance();
            // Inside the remote process the cache is updated directly; elsewhere it goes through
            // the IRoomCache service interface, and a RemoteException is only logged.
            if (((AppContext)context).isRemoteProcess()) {
                RoomCache.getInstance().setNotifyEnabled(jid, reset);
            } else {
                final AppContext appContext = (AppContext)context.getApplicationContext();
                final IRoomCache roomCache = appContext.getMucService();
                if (roomCache != null) {
                    try {
                        roomCache.setRoomFlag(jid, reset);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Tells other screens the reminder setting for this room changed, carrying the room id
            // and the new state.
            final Intent intent = new Intent("com.youni.muc.ROOM_MSG_REMIND_CHANGE_ACTION");
            intent.putExtra("room_jid", this.roomItem.roomJid);
            intent.putExtra("room_msg_remind", reset);
            this.sendBroadcast(intent);
        }
        return flag;
    }

    /**
     * Can set roomConnection to null, which each user of the field checks.
     */
    final void initRoomConnection() {
        final AppContext appContext = (AppContext)this.getApplicationContext();
        this.roomConnection = appContext.getNetworkApi();
    }

    /**
     * Resolves the room to show and returns false when none is usable. A parcelled RoomItem under
     * room is preferred; otherwise room_jid is looked up through RoomManager. A room with null
     * occupants or status 1 is rejected, and roomItem is assigned only on success.
     */
    final boolean initBundleData() {
        final Intent intent = this.getIntent();
        if (intent == null) {
            return false;
        }
        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        RoomItem room = (RoomItem)bundle.getParcelable("room");
        if (room == null) {
            final String roomJid = bundle.getString("room_jid");
            if (roomJid == null) {
                return false;
            }
            room = RoomManager.getRoom(roomJid);
        }
        if (room == null) {
            return false;
        }
        // Any download still running for this room is cancelled, but only when a ready connection
        // exists.
        if (this.roomConnection != null && this.roomConnection.isReady()) {
            this.roomConnection.cancelDownload(room.roomJid);
        }
        if (room.getOccupants() == null || room.status == 1) {
            return false;
        }
        // The cached room is refreshed before the screen uses it.
        RoomManager.refreshRoom(room.roomJid);
        this.roomItem = room;
        return true;
    }

    // uploads changed privacy settings before leaving, otherwise just closes
    private void exitOrConfirm() {
        // Uploads happen only for the owner and only when a pending flag differs from the stored
        // room; for example publicRoom 0 with publicFlag toggled to 1 uploads, while non-owners
        // and unchanged flags simply finish.
        if (this.isOwner() && (this.roomItem.publicRoom != this.publicFlag
                || this.roomItem.ownerCheck != this.ownerCheckFlag)) {
            if (this.progressDialog == null) {
                (this.progressDialog = new ProgressDialog(this)).setCancelable(false);
            }
            this.progressDialog.setMessage((CharSequence)this.getString(R.string.muc_upload_settinginfo));
            this.progressDialog.show();
            // The upload blocks, so it runs off the main thread; handler case 2 then dismisses the
            // progress dialog and finishes the activity whatever the outcome.
            new Thread() {
                @Override 
                public void run() {
                    boolean res = false;
                    if (MucSettingActivity.this.roomConnection != null) {
                        // Name, avatar and description are resent unchanged with the pending flags
                        // turned into booleans, where any value above 0 counts as true.
                        res = MucSettingActivity.this.roomConnection.updateRoom(MucSettingActivity.this.roomItem.roomJid,
                                MucSettingActivity.this.roomItem.subject, MucSettingActivity.this.roomItem.extraData, MucSettingActivity.this.roomItem.description,
                                MucSettingActivity.this.publicFlag > 0, MucSettingActivity.this.ownerCheckFlag > 0, null);
                    }
                    final Message m = MucSettingActivity.this.handler.obtainMessage();
                    m.arg1 = (res ? 1 : 0);
                    m.what = 2;
                    // The card carrying the new settings is built even on failure; handler case 2
                    // only uses it when arg1 is 1.
                    final RoomCard card = new RoomCard();
                    card.setRoomJid(MucSettingActivity.this.roomItem.roomJid);
                    card.setRoomName(MucSettingActivity.this.roomItem.subject);
                    card.setRoomImage(MucSettingActivity.this.roomItem.extraData);
                    card.setRoomDesc(MucSettingActivity.this.roomItem.description);
                    card.setPublicFlag(MucSettingActivity.this.publicFlag);
                    card.setNeedCheck(MucSettingActivity.this.ownerCheckFlag);
                    m.obj = card;
                    m.sendToTarget();
                }
            }.start();
        } else {
            this.finish();
        }
    }

    @Override 
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.backBtn: {
                this.exitOrConfirm();
                break;
            }
            case R.id.muc_title_view: {
                // Only the owner may edit the room, which opens the create screen in mode 2 with
                // the current room parcelled along.
                if (this.isOwner()) {
                    final Intent intent = new Intent((Context)this, (Class)MucRoomCreateActivity.class);
                    intent.putExtra("key_intent_type", 2);
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("key_room_item", (Parcelable)this.roomItem);
                    intent.putExtras(bundle);
                    this.startActivity(intent);
                    break;
                }
                break;
            }
            case R.id.userCountTv: {
                final Intent intent = new Intent((Context)this, (Class)MucMembersListActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putParcelable("room", (Parcelable)this.roomItem);
                intent.putExtras(bundle);
                // Opens the member list for this room with request code 1.
                this.startActivityForResult(intent, 1);
                break;
            }
            case R.id.muc_card_info: {
                final Intent intent = new Intent((Context)this, (Class)MucRoomCardActivity.class);
                intent.putExtra("room_jid", this.roomItem.roomJid);
                this.startActivity(intent);
                break;
            }
            case R.id.recruit: {
                // Recruiting needs the server to hold the owner's latest privacy settings, so
                // unsaved changes are uploaded first and handler case 4 then opens the publish
                // screen.
                if (this.isOwner() && (this.roomItem.publicRoom != this.publicFlag || this.roomItem.ownerCheck != this.ownerCheckFlag)) {
                    if (this.progressDialog == null) {
                        (this.progressDialog = new ProgressDialog(this)).setCancelable(false);
                    }
                    this.progressDialog.setMessage((CharSequence)this.getString(R.string.muc_upload_settinginfo));
                    this.progressDialog.show();
                    new Thread() {
                        @Override 
                        public void run() {
                            boolean res = false;
                            if (MucSettingActivity.this.roomConnection != null) {
                                res = MucSettingActivity.this.roomConnection.updateRoom(MucSettingActivity.this.roomItem.roomJid,
                                        MucSettingActivity.this.roomItem.subject, MucSettingActivity.this.roomItem.extraData, MucSettingActivity.this.roomItem.description,
                                        MucSettingActivity.this.publicFlag > 0, MucSettingActivity.this.ownerCheckFlag > 0, null);
                            }
                            final Message m = MucSettingActivity.this.handler.obtainMessage();
                            m.arg1 = (res ? 1 : 0);
                            m.what = 4;
                            final RoomCard card = new RoomCard();
                            card.setRoomJid(MucSettingActivity.this.roomItem.roomJid);
                            card.setRoomName(MucSettingActivity.this.roomItem.subject);
                            card.setRoomImage(MucSettingActivity.this.roomItem.extraData);
                            card.setRoomDesc(MucSettingActivity.this.roomItem.description);
                            card.setPublicFlag(MucSettingActivity.this.publicFlag);
                            card.setNeedCheck(MucSettingActivity.this.ownerCheckFlag);
                            m.obj = card;
                            m.sendToTarget();
                        }
                    }.start();
                    break;
                } else {
                    // Otherwise the room is looked up on the server so case 3 can decide from its
                    // current public status; an empty room id does nothing.
                    if (!TextUtils.isEmpty((CharSequence)this.roomItem.roomJid)) {
                        if (this.progressDialog == null) {
                            (this.progressDialog = new ProgressDialog(this)).setCancelable(false);
                        }
                        this.progressDialog.setMessage((CharSequence)this.getString(R.string.recipients_downloading));
                        this.progressDialog.show();
                        new Thread() {
                            @Override 
                            public void run() {
                                // sendSync blocks until the search returns, and its response,
                                // possibly null, goes to handler case 3.
                                final RoomSearchResponse response = (RoomSearchResponse)RequestDispatcher.sendSync(new RoomSearchRequest(MucSettingActivity.this.roomItem.roomJid), MucSettingActivity.this);
                                final Message m = MucSettingActivity.this.handler.obtainMessage();
                                m.obj = response;
                                m.what = 3;
                                m.sendToTarget();
                            }
                        }.start();
                        break;
                    }
                    break;
                }
            }
            case R.id.msgHintTv: {
                // Toggles the reminder; the checkbox drawable changes only when setMsgRemind
                // reports the database row was updated, so a failed write leaves the old state on
                // screen.
                if (this.roomItem.remindEnabled) {
                    final boolean res = this.setMsgRemind(false);
                    if (res) {
                        this.msgHintView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                this.getResources().getDrawable(R.drawable.checkbox_normal), null);
                    }
                    break;
                }
                final boolean res = this.setMsgRemind(true);
                if (res) {
                    this.msgHintView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            this.getResources().getDrawable(R.drawable.checkbox_checked), null);
                    break;
                }
                break;
            }
            case R.id.muc_private_setting_relayout: {
                // Switches public and private in memory only: 0 becomes 1 and 1 becomes 0; the
                // change is uploaded later by exitOrConfirm or the recruit path.
                this.publicFlag = (1 - this.publicFlag);
                this.updateCheckboxes(this.publicFlag, this.ownerCheckFlag);
                this.updateRecruitVisibility();
                break;
            }
            case R.id.muc_public_apply_allow_relayout: {
                // The two join options act like a radio pair that only works while the room is
                // public; this one clears need-check when it is set, and otherwise nothing
                // changes.
                if (this.publicFlag == 1) {
                    if (this.ownerCheckFlag == 1) {
                        this.ownerCheckFlag = 0;
                        this.updateCheckboxes(this.publicFlag, this.ownerCheckFlag);
                        break;
                    }
                    break;
                }
                break;
            }
            case R.id.muc_public_apply_need_check_relayout: {
                // The counterpart of the previous case: it sets need-check while the room is
                // public and need-check is currently clear.
                if (this.publicFlag == 1) {
                    if (this.ownerCheckFlag == 0) {
                        this.ownerCheckFlag = 1;
                        this.updateCheckboxes(this.publicFlag, this.ownerCheckFlag);
                        break;
                    }
                    break;
                }
                break;
            }
            case R.id.show_cloud_history: {
                // Opens the chat history screen for this room, marked as a group chat.
                final Intent intent = new Intent(this, ChatHistoryActivity.class);
                intent.putExtra("room", (Parcelable)this.roomItem);
                intent.putExtra("is_muc", true);
                this.startActivity(intent);
                break;
            }
            case R.id.set_back_picture: {
                // Shows the managed picture-source dialog built in onCreateDialog.
                this.showDialog(1);
                break;
            }
            case R.id.muc_feedback: {
                (this.actionSheet = ActionSheet.newInstance(this.reportMenuItems, new ActionSheet.ActionSheetListener() {
                    @Override 
                    public void onClick(final ActionSheet actionSheet, final int which) {
                        MucSettingActivity.this.reportRoom(which);
                    }
                }, new ActionSheet.DismissCallback() {
                    @Override 
                    public void onCancel() {
                    }
                })).show(this.getSupportFragmentManager());
                break;
            }
            case R.id.quitBtn: {
                // Removing the dialog first forces onCreateDialog to build a fresh quit dialog, so
                // the checkbox and refuseFlag start over each time.
                this.removeDialog(2);
                this.showDialog(2);
                break;
            }
        }
    }

    /**
     * Created with the activity on the main thread, so results posted by the worker threads are
     * handled on the main thread where views and dialogs can be changed.
     */
    Handler handler = new Handler() {
        @Override 
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1: {
                    // The progress dialog is dismissed only while the activity is alive, and any
                    // exception from dismiss is swallowed.
                    if (MucSettingActivity.this.progressDialog != null && !MucSettingActivity.this.isFinishing()) {
                        try {
                            MucSettingActivity.this.progressDialog.dismiss();
                        } catch (Exception ex) {}
                    }
                    // Any result other than 1 means the server call failed, so the user stays in
                    // the room and on this screen.
                    if (msg.arg1 != 1) {
                        Toast.makeText((Context)MucSettingActivity.this, R.string.muc_quit_fail, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // room left: delete its local conversation data
                    final String jid = MucSettingActivity.this.roomItem.roomJid;
                    // An empty room id skips the deletion, leaving the screen open with no further
                    // message.
                    if (!TextUtils.isEmpty((CharSequence)jid)) {
                        if (MucSettingActivity.this.progressDialog == null) {
                            (MucSettingActivity.this.progressDialog = new ProgressDialog(MucSettingActivity.this)).setCancelable(false);
                        }
                        MucSettingActivity.this.progressDialog.setMessage((CharSequence)MucSettingActivity.this.getString(R.string.settings_contact_sync_btn_deleting));
                        MucSettingActivity.this.progressDialog.show();
                        // Deleting the conversation rows runs off the main thread and always
                        // reports success through case 5.
                        new Thread() {
                            @Override 
                            public final void run() {
                                MucHelper.deleteThreads(MucSettingActivity.this.getContentResolver(), jid);
                                final Message m = MucSettingActivity.this.handler.obtainMessage();
                                m.arg1 = 1;
                                m.what = 5;
                                m.sendToTarget();
                            }
                        }.start();
                        break;
                    }
                    break;
                }
                case 5: {
                    // The success toast, the result and finish all happen only when the progress
                    // dialog exists and the activity is not already finishing.
                    if (MucSettingActivity.this.progressDialog != null && !MucSettingActivity.this.isFinishing()) {
                        try {
                            MucSettingActivity.this.progressDialog.dismiss();
                        } catch (Exception ex2) {}
                        if (msg.arg1 == 1) {
                            Toast.makeText((Context)MucSettingActivity.this, R.string.muc_quit_success, Toast.LENGTH_SHORT).show();
                            // Result -1 is RESULT_OK, telling the caller that the room was left.
                            MucSettingActivity.this.setResult(-1);
                            MucSettingActivity.this.finish();
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                // Reached only from exitOrConfirm, so the activity finishes whether or not the
                // upload worked; the stored room card is updated only on success.
                case 2: {
                    if (MucSettingActivity.this.progressDialog != null && !MucSettingActivity.this.isFinishing()) {
                        try {
                            MucSettingActivity.this.progressDialog.dismiss();
                        } catch (Exception ex3) {}
                    }
                    if (msg.arg1 == 1) {
                        final RoomCard card = (RoomCard)msg.obj;
                        if (card != null) {
                            MucRoomCreateActivity.updateRoomCard(MucSettingActivity.this, card);
                        }
                        AppContext.showToast(R.string.muc_setting_ok, Toast.LENGTH_SHORT);
                    } else {
                        AppContext.showToast(R.string.muc_setting_err, Toast.LENGTH_SHORT);
                    }
                    MucSettingActivity.this.finish();
                    break;
                }
                // Result of the recruit lookup. With code 200 and a public room, the server's
                // name, description and approval flag are copied into roomItem and the publish
                // screen opens; a private room shows a tip instead. A missing card or a null
                // response shows the query error, a negative code shows the network error, and
                // other codes show nothing.
                case 3: {
                    if (MucSettingActivity.this.progressDialog != null) {
                        MucSettingActivity.this.progressDialog.dismiss();
                    }
                    final RoomSearchResponse response = (RoomSearchResponse)msg.obj;
                    if (response != null) {
                        if (response.getResultCode() == 200) {
                            final RoomCard card = response.getRoom();
                            if (card != null) {
                                if (card.isPublic() > 0) {
                                    MucSettingActivity.this.roomItem.description = card.getRoomDesc();
                                    MucSettingActivity.this.roomItem.subject = card.getRoomName();
                                    MucSettingActivity.this.roomItem.ownerCheck = card.isNeedCheck();
                                    final Intent intent = new Intent((Context)MucSettingActivity.this, (Class)PublishActivity.class);
                                    intent.putExtra("room_jid", MucSettingActivity.this.roomItem.roomJid);
                                    intent.putExtra("room_name", MucSettingActivity.this.roomItem.subject);
                                    intent.putExtra("room_des", MucSettingActivity.this.roomItem.description);
                                    intent.putExtra("is_open_location", true);
                                    MucSettingActivity.this.startActivity(intent);
                                } else {
                                    Toast.makeText((Context)MucSettingActivity.this, R.string.muc_private_room_recrut_tips, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                AppContext.showToast(R.string.muc_query_err, Toast.LENGTH_SHORT);
                            }
                        } else if (response.getResultCode() < 0) {
                            Toast.makeText((Context)MucSettingActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        AppContext.showToast(R.string.muc_query_err, Toast.LENGTH_SHORT);
                    }
                    break;
                }
                case 4: {
                    // Reached after uploading settings from the recruit path; on success the
                    // stored card is updated, the pending flags are taken from it and the publish
                    // screen opens, and the activity stays open in both outcomes.
                    if (MucSettingActivity.this.progressDialog != null && !MucSettingActivity.this.isFinishing()) {
                        try {
                            MucSettingActivity.this.progressDialog.dismiss();
                        } catch (Exception ex4) {}
                    }
                    if (msg.arg1 == 1) {
                        final RoomCard card = (RoomCard)msg.obj;
                        if (card != null) {
                            MucRoomCreateActivity.updateRoomCard(MucSettingActivity.this, card);
                        }
                        MucSettingActivity.this.publicFlag = card.isPublic();
                        MucSettingActivity.this.ownerCheckFlag = card.isNeedCheck();
                        final Intent intent = new Intent((Context)MucSettingActivity.this, (Class)PublishActivity.class);
                        intent.putExtra("room_jid", MucSettingActivity.this.roomItem.roomJid);
                        intent.putExtra("room_name", MucSettingActivity.this.roomItem.subject);
                        intent.putExtra("room_des", MucSettingActivity.this.roomItem.description);
                        intent.putExtra("is_open_location", true);
                        MucSettingActivity.this.startActivity(intent);
                    } else {
                        AppContext.showToast(R.string.muc_setting_err, Toast.LENGTH_SHORT);
                    }
                    break;
                }
            }
        }
    };

    /**
     * The action sheet handles keys first while present; an unhandled back key goes through
     * exitOrConfirm, so pending privacy changes are uploaded before leaving, and any other key
     * goes to the superclass.
     */
    @Override 
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        if (this.actionSheet == null || !this.actionSheet.handleKeyDown(keyCode, event)) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                this.exitOrConfirm();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    /**
     * Redraws the name, number and avatar and copies the editable fields into this.roomItem; when
     * called with this.roomItem the copies change nothing. The pending flags are then reset from
     * the room, discarding unsaved toggles. Occupants are not copied, so the count text is left to
     * updateOccupantsText.
     */
    private void updateRoom(final RoomItem roomItem) {
        if (roomItem != null) {
            this.roomNameView.setText(roomItem.subject);
            this.roomIdView.setText(MucHelper.stripMucSuffix(roomItem.roomJid));
            avatarLoader.loadAvatarWithFallback(roomItem.roomJid,
                    roomItem.extraData, avatarView);
            this.roomItem.subject = roomItem.subject;
            this.roomItem.extraData = roomItem.extraData;
            this.roomItem.description = roomItem.description;
            this.roomItem.publicRoom = roomItem.publicRoom;
            this.roomItem.ownerCheck = roomItem.ownerCheck;
            this.publicFlag = this.roomItem.publicRoom;
            this.ownerCheckFlag = this.roomItem.ownerCheck;
            this.updateCheckboxes(this.publicFlag, this.ownerCheckFlag);
            this.updateRecruitVisibility();
        }
    }
}
