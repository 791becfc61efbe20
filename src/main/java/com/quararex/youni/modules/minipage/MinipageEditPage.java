/*
 * Lets the user edit one contact's name, photo, phone numbers and group, profile and label
 * settings, then writes the result to the platform contacts provider and the app's cached contacts
 * table. onCreate reads the intent, resolves the contact id and display name from the cache,
 * starts a HandlerThread whose WorkHandler loads groups and triggers remote fetches, and calls
 * initViews, which builds four RelationshipSettingsView editors that share the containers map.
 * Picker results come back through onActivityResult and are routed either to an editor or to the
 * photo and group-picker steps. The OK button runs SaveThread, which posts back to uiHandler to
 * close the page. The back button and back key open a discard dialog while anything is unsaved.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.avatar.PhotoPicker;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.BitmapUtils;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 编辑联系人界面 for view & edit contact info.
 */
public class MinipageEditPage extends Activity implements OnClickListener {
    private static final String TAG = MinipageEditPage.class.getSimpleName();
    
    /**
     * Message codes. WHAT_INIT_VIEWS, WHAT_FETCH_FULL_PROFILE and WHAT_FETCH_MINIPAGE go to
     * workerHandler on the background thread. WHAT_UPDATE_ALL_VIEWS and
     * WHAT_CREATE_RAW_CONTACT_FAILED go from SaveThread to uiHandler on the main thread.
     */
    private static final int WHAT_INIT_VIEWS = 0;
    private static final int WHAT_UPDATE_ALL_VIEWS = 1;
    private static final int WHAT_FETCH_FULL_PROFILE = 2;
    private static final int WHAT_FETCH_MINIPAGE = 3;
    private static final int WHAT_CREATE_RAW_CONTACT_FAILED = 4;
    
    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each id.
     */
    private static final int DIALOG_ID_CHANGED = 1;
    private static final int DIALOG_ID_CREATE_FAILED = 2;
    
    /**
     * Background looper for WorkHandler, started in onCreate and quit in onDestroy.
     */
    HandlerThread handlerThread;
    
    /**
     * Created and shown when OK is pressed; uiHandler dismisses it and sets it back to null on
     * either save outcome.
     */
    ProgressDialog progressDialog;
    
    /** 根据电话号码查询缓存数据库中的contact_id */
    private long lookupContactId(String name) {
        // Returns 0 for an empty number, a null cursor or no matching row. SaveThread reads 0 as
        // "not in the cache" and then skips the photo write.
        if (TextUtils.isEmpty(name))
            return 0;
        String[] projection = { "contact_id", "phone_number" };
        // Single quotes are doubled so the number stays inside the SQL string literal.
        // PHONE_NUMBERS_EQUAL compares loosely, so several rows can match.
        String selection = "PHONE_NUMBERS_EQUAL(phone_number,'" + name.replaceAll("'", "''") + "')";
        Cursor cursor = getContentResolver().query(
                YouniContracts.ContactsTable.contactsUri,
                projection, selection, null, null);
        if (cursor == null)
            return 0;
        try {
            // Takes the first row as the fallback, then scans for a row whose stripped number
            // equals the stripped input. Example: rows A and B both match loosely, but only B's
            // number equals the input exactly, so B's id wins. If no row is exact, A's id is kept.
            long id = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            // 优先返回去掉分隔符后号码完全相同的记录
            name = PhoneNumberUtils2.stripSeparators(name);
            // moveToFirst has already moved the cursor, so it is rewound here; without this the
            // loop would start at the second row and never test row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String mobile = cursor.getString(1);
                if (name.equals(PhoneNumberUtils2.stripSeparators(mobile))) {
                    id = cursor.getLong(0);
                    break;
                }
            }
            return id;
        } finally {
            // Closed in finally so the cursor is released on the return and on any exception.
            cursor.close();
        }
    }

    private ArrayList<Long> lookupRawContactIds(String name) {
        // Collects the raw contact id of every provider Data row whose data1 matches the number
        // loosely. An id repeats if one raw contact has several matching rows. Any exception is
        // printed and the ids gathered so far are returned, so the list may be empty.
        ArrayList<Long> rawids = new ArrayList<Long>();

        String[] projection = { Data.RAW_CONTACT_ID, Phone.NUMBER };

        String selection = "PHONE_NUMBERS_EQUAL(data1,'" + name.replaceAll("'", "''") + "')";
        ContentResolver contentResolver = getContentResolver();
        Cursor c = null;
        try {
            c = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    projection,
                    selection,
                    null, null);
            // Rewinds before the moveToNext loop so that the first row is read.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                String n = c.getString(1);
                long id = c.getLong(0);
                rawids.add(id);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return rawids;
    }

    /** 根据id查询缓存数据库中的display_name */
    private String lookupDisplayName(long id) {
        // Returns "" for a null cursor or no row. An id of 0 from a failed lookupContactId
        // therefore yields "".
        String display_name = "";
        String[] projection = { "display_name" };
        String selection = "contact_id=" + id;
        Cursor cursor = getContentResolver().query(
                YouniContracts.ContactsTable.contactsUri,
                projection, selection, null, null);
        if (cursor == null)
            return display_name;
        try {
            display_name = cursor.moveToFirst() ? cursor.getString(0) : "";
            return display_name;
        } finally {
            cursor.close();
        }
    }

    /**
     * The four editors that initViews puts under keys 1 to 4: circle panel, profile, phone editor
     * and labels. The worker thread, the UI thread and SaveThread all read this map. Key 3 is cast
     * to PhoneNumberEditor and key 2 to MinipageProfileViewContainer, so those keys must keep
     * those types.
     */
    private HashMap<Integer, RelationshipSettingsView> containers = new HashMap<Integer, RelationshipSettingsView>();

    private ViewGroup profileHeader;
    private ViewGroup phoneContainer;
    private ViewGroup profileContainer;
    private ViewGroup circleContainer;
    private ViewGroup groupItem;
    private ViewGroup labelContainer;
    
    private ImageView photoView;
    private AvatarLoader photoLoader;
    /**
     * Bitmap from the crop result. SaveThread writes it out only when photoChanged is set.
     */
    private Bitmap photo;
    private boolean photoChanged;
    
    
    /**
     * Filled from the default display's metrics in onCreate.
     */
    private int screenWidth;
    private int screenHeight;
    
    /**
     * Read from the intent in onCreate; edit_type defaults to -1 when it is absent.
     */
    private int editType;
    private String editItem;
    /**
     * Normalized in onCreate. SaveThread replaces it with the number that createRawContact
     * returns, so the later save steps use that number.
     */
    private String mobile;
    private String company;
    /**
     * When adding a contact this comes from the intent; otherwise it is the cached display name.
     * It can be replaced by the fetched token, and SaveThread overwrites it with the field's text.
     * Back handling compares the name field against it.
     */
    private String name;
    private String groupNames;
    
    /**
     * groupPickerOpen blocks a second launch of the group picker until a result arrives. hasEdits
     * is recomputed on each back press.
     */
    private boolean addContact;
    private boolean hasEdits;
    private boolean groupPickerOpen;
    
    private EditText nameEdit;

    /**
     * Name as resolved in onCreate, before any async token arrives. SaveThread compares against it
     * to decide whether to broadcast CONTACTS_CHANGED.
     */
    private String originalName;

    Handler workerHandler;
    
    /**
     * Created during field initialization on the main thread, so it is bound to the main looper.
     * SaveThread posts its outcome here, and the activity is touched only on the UI thread.
     */
    private Handler uiHandler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_UPDATE_ALL_VIEWS:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                
                // Reads the current name field and returns it as the "name" extra with RESULT_OK.
                // CONTACTS_CHANGED is broadcast here on every successful save, in addition to the
                // conditional broadcast in SaveThread.
                String newName = ((EditText) profileHeader.findViewById(R.id.name)).getText().toString();
                Intent intent = new Intent();
                intent.putExtra("name", newName);
                setResult(Activity.RESULT_OK, intent);
                Intent i1 = new Intent("com.quararex.youni.action.CONTACTS_CHANGED");
                sendBroadcast(i1);
                Toast.makeText(MinipageEditPage.this, R.string.minipage_save_contact_success_toast_text, Toast.LENGTH_SHORT).show();
                finish();
                break;
                
            case WHAT_CREATE_RAW_CONTACT_FAILED:
                // 提示联系人创建失败
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The page stays open behind the failure dialog, so the user can change the input
                // and press OK again.
                showDialog(DIALOG_ID_CREATE_FAILED);
                break;
            }
        }
    };
    
    /**
     * Overrides dispatchMessage, so every message on handlerThread's looper runs this logic
     * regardless of handleMessage. View changes are posted to the main thread with runOnUiThread.
     */
    private class WorkHandler extends android.os.Handler {
        public WorkHandler(final Looper looper) {
            super(looper);
        }
        
        public void dispatchMessage(final Message msg) {
            // With no number (a new contact), every message code takes this path. It adds a blank
            // phone row, loads groups for "" and refreshes the profile editor on the UI thread,
            // and no network fetch is made.
            if (TextUtils.isEmpty(mobile)) {
                if (containers.get(3) != null) {
                    ((PhoneNumberEditor) containers.get(3)).addEmptyPhoneRow();
                } 
                if (containers.get(2) != null) {
                    ((MinipageProfileViewContainer) containers.get(2)).loadGroups("");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (containers.get(2) != null)
                                 containers.get(2).refreshGroupViews();
                        }
                    });
                }
            } else {
                // Lookup key built from the current mobile and name. Because SaveThread may change
                // both fields, each message reads their latest values.
                TagEntry entry = new TagEntry(mobile, name);
                switch (msg.what) {
                // Sent after the group picker returns (request 6). Rereads the contact's groups
                // and redraws the group_list summary.
                case WHAT_FETCH_FULL_PROFILE: {
                    ArrayList<TagGroup> groups = MiniPageContactHelper
                            .getGroupsOfContact(entry);
                    final ArrayList<String> groupNameArray = new ArrayList<String>();
                    final int groupSize = groups.size();
                    for (int i = 0; i < groupSize; i++) {
                        groupNameArray.add(groups.get(i).label);
                    }
                    final String[] gnames = new String[groupNameArray.size()];
                    groupNameArray.toArray(gnames);
                    // Labels are joined with single spaces, for example "Family" and "Work" become
                    // "Family Work". The UI runnable reads this shared field.
                    groupNames = MiniPageManager.joinStrings(gnames, " ");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView groupList = ((TextView)findViewById(R.id.group_list));
                            if (!TextUtils.isEmpty(groupNames)) {
                                groupList.setText(groupNames);
                                Resources res = getResources();
                                groupList.setTextColor(res.getColor(R.color.profile_info_text_color));
                            } else {
                                groupList.setText(R.string.minipage_empty_tip3);
                                // An opaque light grey marks the placeholder text shown when the
                                // contact has no groups.
                                groupList.setTextColor(0xffcecece);
                            }
                            // The group row receives its click listener only here, so the group
                            // picker cannot open before the first group load finishes.
                            groupItem.setOnClickListener(MinipageEditPage.this);
                        }
                    });
                    break;
                }
                // Rerun after a minipage fetch completes. It repeats the staleness checks, then
                // reloads and refreshes only the profile editor's groups.
                case WHAT_FETCH_MINIPAGE:
                    long ct = System.currentTimeMillis();
                    long scontactTimestamp = MiniPageContactHelper.getScontactTimestamp(entry);
                    
                    // A stored timestamp of 0 means the contact was never fetched, which triggers
                    // a full profile fetch. Its callback rebuilds the views with initViews.
                    boolean needFetchFullProfile = scontactTimestamp == 0;
                    // 请求完整的好友信息
                    if (needFetchFullProfile) {
                        MiniPageManager.fetchContactProfile(
                                MinipageEditPage.this, mobile, true, new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) initViews();
                                            }                                        
                                        });
                                    }
                                });
                    }
                    
                    // 超过一天未更新时重新请求
                    if (needFetchFullProfile || (ct - scontactTimestamp) > 60000 * 60 * 24) {
                        // 请求侧面板信息
                        MiniPageManager.fetchMiniPage(
                                MinipageEditPage.this, mobile, false, new Runnable() {    
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The callback moves to the UI thread so isFinishing
                                                // can be checked there before WHAT_FETCH_MINIPAGE is
                                                // re-sent, which reruns this branch with the fetched
                                                // data.
                                                if (!isFinishing()) workerHandler.sendEmptyMessage(WHAT_FETCH_MINIPAGE);
                                            }                                        
                                        });
                                    }
                                });
                    }
                    // loadGroups runs here on the worker thread. refreshGroupViews is posted to
                    // the UI thread so that views are changed only there.
                    if (containers.get(2) != null)
                                     containers.get(2)
                                            .loadGroups(mobile);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (containers.get(2) != null)
                                 containers.get(2).refreshGroupViews();
                        }
                    });
                    break;
                // Initial load, and also any unknown message code. It applies the same fetch
                // checks as the minipage branch, then loads groups for every editor and redraws
                // all of them.
                case WHAT_INIT_VIEWS:
                default:
                    long ct2 = System.currentTimeMillis();
                    long scontactTimestamp2 = MiniPageContactHelper.getScontactTimestamp(entry);
                    
                    boolean needFetchFullProfile2 = scontactTimestamp2 == 0;
                    // 请求完整的好友信息
                    if (needFetchFullProfile2) {
                        MiniPageManager.fetchContactProfile(
                                MinipageEditPage.this, mobile, true, new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) initViews();
                                            }                                        
                                        });
                                    }
                                });
                    }
                    
                    if (needFetchFullProfile2 || (ct2 - scontactTimestamp2) > 60000 * 60 * 24) {
                        // 请求侧面板信息
                        MiniPageManager.fetchMiniPage(
                                MinipageEditPage.this, mobile, false, new Runnable() {    
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) workerHandler.sendEmptyMessage(WHAT_FETCH_MINIPAGE);
                                    }                                        
                                });
                            }
                        });
                    }
                    
                    ArrayList<TagGroup> groups = MiniPageContactHelper
                            .getGroupsOfContact(entry);
                    final ArrayList<String> groupNameArray = new ArrayList<String>();
                    // A null group list is treated as empty, so the summary shows the placeholder.
                    final int groupSize = groups == null ? 0 : groups.size();
                    for (int i = 0; i < groupSize; i++) {
                        final TagGroup group = groups.get(i);
                        groupNameArray.add(group.label);
                    }
                    final String[] gnames = new String[groupNameArray.size()];
                    groupNameArray.toArray(gnames);
                    groupNames = MiniPageManager.joinStrings(gnames, " ");

                    // init relationship settings
                    for (RelationshipSettingsView container : containers.values()) {
                        container.loadGroups(mobile);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each key is null-checked because the map is filled by initViews and
                            // read from this runnable.
                            if (containers.get(2) != null)
                                containers.get(2)
                                    .refreshGroupViews();
                            if (containers.get(1) != null)
                                containers.get(1)
                                    .refreshGroupViews();
                            if (containers.get(3) != null)
                                containers.get(3)
                                    .refreshGroupViews();
                            TextView groupList = ((TextView)findViewById(R.id.group_list));
                            if (!TextUtils.isEmpty(groupNames)) {
                                groupList.setText(groupNames);
                                Resources res = getResources();
                                groupList.setTextColor(res.getColor(R.color.profile_info_text_color));
                            } else {
                                groupList.setText(R.string.minipage_empty_tip3);
                                groupList.setTextColor(0xffcecece);
                            }
                            groupItem.setOnClickListener(MinipageEditPage.this);
                            if (containers.get(4) != null)
                                containers.get(4)
                                    .refreshGroupViews();
                        }
                    });
                    break;
                }
            }
        }
    }
    
    /**
     * The worker thread must exist before initViews runs, because initViews immediately sends
     * WHAT_INIT_VIEWS to workerHandler.
     */
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.minipage_edit_page);

        ViewUtils.setBackground(this, findViewById(R.id.content_view), R.drawable.bg_greyline);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_more_menu).setVisibility(View.GONE);
        EditText nameEditText = (EditText) findViewById(R.id.name);
        // Caps the name input through MaxLengthTextWatcher with a limit of 20.
        nameEditText.addTextChangedListener(new MaxLengthTextWatcher(this, 20));
        findViewById(R.id.ok).setVisibility(View.VISIBLE);
        findViewById(R.id.ok).setOnClickListener(this);
        ((TextView) findViewById(R.id.tab_title_name)).setText(R.string.minipage_item_edit_profile_xxx);
        
        nameView = (TextView)findViewById(R.id.name);
        photoView = (ImageView) findViewById(R.id.photo);
        photoView.setOnClickListener(this);

        profileHeader = (ViewGroup) findViewById(R.id.profile_header);
        phoneContainer = (ViewGroup) findViewById(R.id.phone_container_outer);
        profileContainer = (ViewGroup) findViewById(R.id.profile_container_outer);
        circleContainer = (ViewGroup) findViewById(R.id.circle_container_outer);
        groupItem = (ViewGroup) findViewById(R.id.group_item);
        labelContainer = (ViewGroup) findViewById(R.id.label_container_outer);

        // Loads the avatar with a default portrait image; the loader is released in onDestroy.
        photoLoader = new AvatarLoader(this, R.drawable.profile_default_portrait, 600);
        photoLoader.resume();
        
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        
        Intent intent = getIntent();
        
        addContact = intent.getBooleanExtra("add_contact", false);
        // A null number becomes "", then it is trimmed and passed through stripSeparators, so
        // every lookup and TagEntry uses one form.
        mobile = intent.getStringExtra("mobile");
        if (mobile == null) mobile = "";
        mobile = PhoneNumberUtils2.stripSeparators(mobile.trim());

        name = intent.getStringExtra("name");
        if (name == null) name = "";
        editType = intent.getIntExtra("edit_type", -1);
        editItem = intent.getStringExtra("edit_item");

        company = intent.getStringExtra("company");
        
        findViewById(R.id.tab_title);
        
        TopBackgroundManager.prepare();

        // 启动一个线程来查询该 mobile 的联系人信息和分组信息
        handlerThread = new HandlerThread("minipage");
        // The thread is started before getLooper is called; HandlerThread.getLooper returns null
        // for a thread that has not started.
        handlerThread.start();
        workerHandler = new WorkHandler(handlerThread.getLooper());
        
        // 解析联系人id以及姓名
        long contact_id = lookupContactId(mobile);
        // When editing an existing contact, the intent name is replaced by the cached display
        // name, which is "" when contact_id is 0.
        name = addContact ? name : lookupDisplayName(contact_id);
        if (TextUtils.isEmpty(name)) {
            nameView.setHint(R.string.minipage_profile_name_empty_hint);
        } else {
            nameView.setText(name);
        }
        
        // Captured before the async token can overwrite name, so a fetched name still counts as a
        // change in SaveThread.
        originalName = name;
        
        // 根据号码获取姓名
        if (!TextUtils.isEmpty(mobile) && TextUtils.isEmpty(name)) {
            // Only runs when there is a number but no name. A non-null token becomes both the
            // field text and this.name, so the back checks treat it as unedited.
            MiniPageManager.fetchSessionToken(this, mobile, new MiniPageManager.TokenListener() {
                @Override
                public void onToken(final String token) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (token != null) {
                                MinipageEditPage.this.name = token;
                                nameView.setText(token);
                            }
                        }
                    });
                }
            });
        }
        // Uses the cached contact id; 0 when the number was not found.
        photoLoader.setPhoto(photoView, contact_id, 0); // set photo
        
        // load contacts & groups stuff in worker thread
        initViews();
    }

    TextView nameView;
    
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Registration here is paired with unregisterActivity in onDestroy.
     */
    protected void onStart() {
        super.onStart();
        ActivityStack.registerActivity(this);
    }
    
    protected void onPause() {
        super.onPause();
        // nameEdit is set by initViews; it is null-checked in case the page pauses before that.
        if (nameEdit != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }
    
    protected void onDestroy() {
        super.onDestroy();
        
        // Broadcast on every destroy, whether or not anything was saved.
        Intent intent = new Intent("com.quararex.youni.action_sync_db_to_server");
        sendBroadcast(intent);
        
        photoLoader.release();
        ActivityStack.unregisterActivity(this);
        // Quitting stops the worker looper, and messages still queued are dropped.
        if (handlerThread != null) handlerThread.quit();
    }
    
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.group_item:
            // Prevents a second launch on a double tap. onActivityResult clears the flag on cancel
            // or on request 6.
            if (groupPickerOpen) {
                break;
            }
            groupPickerOpen = true;
            final Intent intent = new Intent(this, MinipageContactGroupSettingActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("mobile", mobile);
            // 6 / 100 is 0, so the result skips the editor routing and reaches case 6 in the
            // second switch.
            startActivityForResult(intent, 6);
            break;
        case R.id.back:
            // Any changed editor alone is enough to ask before leaving. Otherwise the name field
            // and the photo flag decide.
            for (RelationshipSettingsView container : containers.values()) {
                if (container.isDataChanged()) {
                    showDialog(DIALOG_ID_CHANGED);
                    return;
                } 
            }
            hasEdits = !nameView.getText().toString().equals(name);
            if (photoChanged || hasEdits) {
                showDialog(DIALOG_ID_CHANGED);
            } else {
                finish();
            }
            break;
        case R.id.photo:
            final Intent intent2 = new Intent(this, MenuActivity.class);
            intent2.putExtra("menu_items", new String[] {
                    getString(R.string.minipage_request_show_menu_for_photo_args_take_photograph),
                    getString(R.string.minipage_request_show_menu_for_photo_args_pick_from_gallary)
            });
            // Request 1 is the photo menu; 1 / 100 is 0, so it is handled in the second switch.
            startActivityForResult(intent2, 1);
            break;
        case R.id.ok:
            // Non-cancelable so that the user cannot act while SaveThread runs. uiHandler
            // dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            Thread confirmMinipageEdit = new SaveThread();
            confirmMinipageEdit.start();
            EventLogger.logEvent(this, "minipage_save_contact", null);
            break;
        }
    }

    
    /**
     * Runs the whole save off the main thread. Order matters: the raw contact is created first,
     * then name rows, photo and editor settings are written, and finally the UI is notified.
     */
    private final class SaveThread extends Thread {
        public SaveThread() {
            super("confirmMinipageEdit");
        }

        public final void run() {
            boolean success = true;
            // Relies on initViews having put the PhoneNumberEditor under key 3.
            final PhoneNumberEditor phoneEditor = ((PhoneNumberEditor)containers.get(3));
            long rawContactId = phoneEditor.getRawContactId();
            
            name = ((EditText)profileHeader.findViewById(R.id.name)).getText().toString();
            
            // A raw contact id of 0 means no local contact exists, so one is created from the
            // name. An empty returned number posts the failure message, and nothing else is saved.
            if (rawContactId == 0) {
                // 如果该联系人不存在，在本地联系人库中新增该联系人
                mobile = phoneEditor.createRawContact(name);
                if (TextUtils.isEmpty(mobile)) {
                    uiHandler.sendEmptyMessage(WHAT_CREATE_RAW_CONTACT_FAILED);
                    success = false;
                }
            }
            
            if (success) {
                // save name
                long contactId = lookupContactId(mobile);
                
                // Every raw contact that carries this number gets the new name, not just one of
                // them.
                ArrayList<Long> ids = lookupRawContactIds(mobile);

                // 更新本地联系人中的姓名字段
                // 获取所有ids

                StringBuilder sb = new StringBuilder();
                // Builds a comma list, for example ids [5, 9, 12] give "5,9,12": every id but the
                // last is followed by a comma. An empty list gives "in ()", which SQLite accepts
                // as matching no rows.
                int idsSize = ids.size();
                for (int i = 0; i < idsSize - 1; i++) {
                    sb.append(String.valueOf(ids.get(i)));
                    sb.append(",");
                }
                if (idsSize - 1 >= 0) {
                    sb.append(ids.get(idsSize - 1));
                }

                // 更新所有 raw contact 的姓名数据

                String selection = Data.RAW_CONTACT_ID + " in "
                        + "(" + sb.toString() + ")"
                        + " AND " + Data.MIMETYPE + "='"
                        + StructuredName.CONTENT_ITEM_TYPE + "'";
                ContentResolver contentResolver = getContentResolver();
                // Sets the display name and clears the family, given and middle name columns, so
                // only the display name holds the new name.
                final ContentValues values = new ContentValues();
                String displayName = ((EditText)profileHeader.findViewById(R.id.name)).getText().toString();
                values.put(StructuredName.DISPLAY_NAME, displayName);
                values.put(StructuredName.FAMILY_NAME, "");
                values.put(StructuredName.GIVEN_NAME, "");
                values.put(StructuredName.MIDDLE_NAME, "");


                int upNum = contentResolver.update(
                        ContactsContract.Data.CONTENT_URI,
                        values, selection, null);

                // 判断是否每个电话号码都有姓名
                if (upNum < ids.size()) {
                    // Fewer updated rows than ids means some raw contacts may lack a name row.
                    // Example: ids [5, 9] where only 5 has one gives upNum 1 < 2; 5 is found and
                    // skipped, and a row is inserted for 9. With duplicate ids, every query finds
                    // a row and nothing is inserted.
                    for (int i = 0; i < ids.size(); i++) {
                        // 查询是否存在，不存在，就插入姓名
                        long id = ids.get(i);
                        String selNull = Data.RAW_CONTACT_ID + "=" + id + " AND "
                                + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE
                                + "'";

                        String[] projection = { Data.RAW_CONTACT_ID,
                                StructuredName.DISPLAY_NAME };
                        Cursor c = contentResolver.query(
                                ContactsContract.Data.CONTENT_URI,
                                projection,
                                selNull,
                                null,
                                null);
                        // An existing name row was already updated above, so only the cursor is
                        // closed.
                        if (c != null && c.getCount() > 0) {
                            // 存在记录，不插入
                            c.close();
                        }
                        else {
                            // 插入一条记录 vnd.android.cursor.item/name
                            final ContentValues valuesNameNull = new ContentValues();
                            // New StructuredName row tied to this raw contact, carrying only the
                            // display name.
                            valuesNameNull.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                            valuesNameNull.put(Data.RAW_CONTACT_ID, id);
                            valuesNameNull.put(StructuredName.DISPLAY_NAME, displayName);

                            contentResolver.insert(Data.CONTENT_URI, valuesNameNull);

                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }

                // Compared with the name captured in onCreate, so the broadcast fires only for a
                // real rename.
                if (displayName != null && !displayName.equals(originalName)) {
                    final Intent intent = new Intent("com.quararex.youni.action.CONTACTS_CHANGED");
                    sendBroadcast(intent);
                }

                // save photo

                if (photoChanged && contactId > 0) {
                    // Runs only for a changed photo of a contact present in the cache, since
                    // contactId is 0 otherwise. The bitmap is encoded to PNG bytes once and reused
                    // for both copies.
                    Bitmap bitmap = photo;
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os); // 以png格式压缩
                    byte[] data = os.toByteArray();

                    final ContentResolver cr = getContentResolver();

                    if (data != null) {
                        final long id = contactId;
                        final byte[] pbyte = data;
                        // 写入大图
                        Thread writeBigPhoto = new Thread(){
                            // Writes the full-size bytes to the contact's photo file on a separate
                            // thread that is not joined, so SaveThread continues while the file is
                            // written. Failures are only printed.
                            public void run() {
                                File file = new File(FileUtils.getPhotoPath(id));
                                FileOutputStream fous = null;
                                try {
                                    file.createNewFile();
                                    fous = new FileOutputStream(file);
                                    fous.write(pbyte);
                                    fous.flush();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e){
                                    e.printStackTrace();
                                } finally {
                                    if (fous != null) {
                                        try {
                                            fous.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        };
                        writeBigPhoto.start();

                        // The cache table receives the square, downscaled copy; the file above
                        // keeps full size.
                        data = scalePhoto(data);

                        final ContentValues photoValues = new ContentValues();
                        photoValues.put("photo", data);
                        String photoSelection = "contact_id=" + id;
                        cr.update(YouniContracts.ContactsTable.contactsUri, photoValues, photoSelection, null);
                        Intent iProfile = new Intent("com.quararex.youni.action.FRIEND_LIST_CHANGED");
                        // 如果是某条记录更新了头像，此时就广播该消息
                        ArrayList<String> list = new ArrayList<String>();
                        // The updated contact id is sent as a one-element string list in the
                        // extra.
                        list.add(id + "");
                        if (!list.isEmpty()) {
                            iProfile.putStringArrayListExtra(
                                    "com.quararex.youni.extra_icon_updated_contact_ids",
                                    list);
                        }
                        sendBroadcast(iProfile);
                    }
                }
                
                // save relationships
                for (RelationshipSettingsView container : containers.values()) {
                    // Only editors that report changes save, and they use mobile, which may have
                    // been replaced by createRawContact.
                    if (container.isDataChanged()) container.saveRelationships(mobile, name);
                }
                
                // Reached only when saving succeeded; uiHandler closes the dialog, sets the result
                // and finishes.
                uiHandler.sendEmptyMessage(WHAT_UPDATE_ALL_VIEWS);
            }
        }
    }

    /** 缩放到头像框尺寸 */
    private byte[] scalePhoto(final byte[] photoData) {
        // Target edge length in pixels, taken from the photo frame dimension resource.
        final int imageSize = getResources().getDimensionPixelSize(R.dimen.num_photo_frame_width);
        if (photoData != null) {
            Bitmap photo = null;
            try {
                // Bytes that do not decode are returned unchanged.
                photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);
                if (photo == null) return photoData;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Bitmap result = BitmapUtils.cropToSquare(photo);
                // When cropToSquare yields no bitmap, the uncropped image is re-encoded as PNG
                // instead.
                if (result == null) {
                    photo.compress(Bitmap.CompressFormat.PNG, 100, os);
                    return os.toByteArray();
                }
                // A new cropped bitmap means the original can go. photo is nulled so that finally
                // does not recycle it a second time.
                if (result != photo) {
                    photo.recycle();
                    photo = null;
                }
                Bitmap scaledBitmap = result;
                // Only shrinks. For example, a 720-pixel square with imageSize 200 becomes
                // 200x200, while one narrower than imageSize keeps its size.
                if (imageSize < result.getWidth()) {
                    scaledBitmap = Bitmap.createScaledBitmap(result,
                            imageSize, imageSize, false);
                    if (scaledBitmap != result) {
                        result.recycle();
                    }
                }
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                return os.toByteArray();
            }
            catch (final OutOfMemoryError e) {
                // Do nothing
            } catch (Exception e) {
            } finally {
                // Runs on every path, including the early returns, and frees the decoded bitmap
                // unless it was nulled above.
                if (photo != null) {
                    photo.recycle();
                }
            }
        }
        // Null input, OutOfMemoryError and any other exception all fall through to return the
        // original bytes.
        return photoData;
    }
    
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any cancelled or failed result only clears groupPickerOpen; no other request needs
        // cleanup.
        if (resultCode != Activity.RESULT_OK) {
            groupPickerOpen = false;
            return;
        }
        // The hundreds digit routes results to the editor with that key, for example request 305
        // goes to key 3, the phone editor. Codes below 100 (1, 3, 4, 6) give 0 and fall to the
        // second switch.
        switch (requestCode / 100) {
        case 1:
            if (containers.containsKey(1)) {
                containers.get(1)
                        .onActivityResult(requestCode, resultCode, data);
            }
            return;
        case 2:
            if (containers.containsKey(2)) {
                containers.get(2)
                        .onActivityResult(requestCode, resultCode, data);
            }
            return;
        case 3:
            if (containers.containsKey(3)) {
                containers.get(3)
                        .onActivityResult(requestCode, resultCode, data);
            }
            return;
        case 4:
            if (containers.containsKey(4)) {
                containers.get(4)
                        .onActivityResult(requestCode, resultCode, data);
            }
            return;
        }

        switch (requestCode) {
        case 1:
            if (data != null) {
                final int menu_id = data.getIntExtra("menu_id", -1);
                // Menu item 0 takes a photo (request 3) and item 1 picks from the gallery (request
                // 4).
                if (menu_id == 0) {
                    PhotoPicker.takePhoto(this, 3);
                } else if (menu_id == 1) {
                    PhotoPicker.pickPhoto(this, 4);
                }
            }
            return;
        case 3:
            // The camera result is cropped, and the crop also returns under request 4; the uri is
            // null when no data came back.
            PhotoPicker.cropPhoto(
                    this,
                    4,
                    data == null ? null : data.getData());
            return;
        case 4:
            if (data != null) {
                try {
                    // The cropped bitmap arrives as the "data" extra. A display copy goes to the
                    // view, while the original is kept for saving and flags the photo as changed.
                    Bitmap bmp = (Bitmap) data.getParcelableExtra("data");
                    if (bmp == null)
                        break;
                    // update view
                    photoView.setImageBitmap(BitmapUtils.toDisplayBitmap(bmp, false));
                    photo = bmp;
                    photoChanged = true;
                } catch (final OutOfMemoryError e) {
                    // Do nothing
                }
            }
            return;

        case 6:
            groupPickerOpen = false;
            // Groups may have changed in the picker, so the worker reloads them and the summary.
            workerHandler.sendEmptyMessage(WHAT_FETCH_FULL_PROFILE);
            break;
        }
    }

    /**
     * showDialog creates each id once through this method, so the same dialog instance is reused
     * later.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_CHANGED:
            dialog = new YNAlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.minipage_notify_changed_title)
                .setMessage(R.string.minipage_notify_changed_content)
                .setPositiveButton(R.string.minipage_notify_changed_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Confirming leaves without saving. The negative button only closes the
                        // dialog.
                        finish();
                    }
                })
                .setNegativeButton(R.string.minipage_notify_changed_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Hide dialog.
                    }
                })
                .create();
            break;
        case DIALOG_ID_CREATE_FAILED:
            // Shown when createRawContact returned no number; it has only an OK button.
            dialog = new YNAlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.minipage_notify_changed_title)
                .setMessage(R.string.minipage_notify_no_phone)
                .setPositiveButton(R.string.minipage_notify_changed_ok, null)
                .create();
            break;
        }
        return dialog;
    }

    /**
     * Called from onCreate and again when a full profile fetch completes. Each call builds four
     * new editors, replaces the map entries under keys 3, 2, 1 and 4, and queues WHAT_INIT_VIEWS
     * to fill them.
     */
    final void initViews() {
        // profile header
        ((TextView)profileHeader.findViewById(R.id.name)).setText(name);
        nameEdit = (EditText)profileHeader.findViewById(R.id.name);
        // Tapping the header focuses the name field, puts the cursor at the end and asks for the
        // soft keyboard.
        profileHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.requestFocus();
                nameEdit.setSelection(nameEdit.length());
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // phone container
        ArrayList<String> newNumbers = new ArrayList<String>();
        // An optional "new_number" extra seeds the phone editor with one extra number.
        String number = getIntent().getStringExtra("new_number");
        if (!TextUtils.isEmpty(number)) {
            newNumbers.add(number);
        }
        PhoneNumberEditor phoneEditor = new PhoneNumberEditor(this, phoneContainer, 3, newNumbers);
        containers.put(3, phoneEditor);
        // profile container
        MinipageProfileViewContainer profileContainerView = new MinipageProfileViewContainer(
                this, profileContainer, 2);
        // The company extra is passed to setNickname on the profile editor.
        if (!TextUtils.isEmpty(company)) {
            profileContainerView.setNickname(company);
        }
        containers.put(2, profileContainerView);
        // circle container
        RelationshipSettingsPanel circleContainerView = new RelationshipSettingsPanel(this,
                circleContainer, 1);
        containers.put(1, circleContainerView);
        // label container
        MinipageLabelViewContainer labelContainerView = new MinipageLabelViewContainer(
                this, labelContainer, 4);
        containers.put(4, labelContainerView);

        workerHandler.sendEmptyMessage(WHAT_INIT_VIEWS);
    }

    /**
     * Same checks as the back button. Returning true consumes the key so the activity stays open
     * behind the dialog, and with no changes the default back handling runs.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 有未保存的修改时提示确认
            for (RelationshipSettingsView container : containers.values()) {
                if (container.isDataChanged()) {
                    showDialog(DIALOG_ID_CHANGED);
                    return true;
                }
            }
            hasEdits = !nameView.getText().toString().equals(name);
            if (photoChanged || hasEdits) {
                showDialog(DIALOG_ID_CHANGED);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
