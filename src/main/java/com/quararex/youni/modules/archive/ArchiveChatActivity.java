/*
 * Displays the archived message history of one phone number or group address, taken from the
 * "number" extra. Archived SMS rows whose sid matches the normalized number are loaded in the
 * background by QueryHandler and passed to ArchiveMessageListAdapter. The list's indicator
 * callbacks move and fade a clock view that shows the date of the row under the scroll thumb.
 * Long-pressing a row opens a menu to delete, forward or copy it. Message 28 from the adapter
 * opens a recipient picker, and its result starts GroupChatActivity. onResume may first require
 * verification, and a failed verification finishes the screen.
 */
package com.quararex.youni.modules.archive;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.RecipientsListActivity;
import com.quararex.youni.activities.VerifyActivity;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.mms.ui.ShowTimeClockView;
import com.quararex.youni.modules.ChatBgLinearLayout;
import com.quararex.youni.modules.archive.ui.ArchiveMessageListAdapter;
import com.quararex.youni.modules.backpicture.BackPictureManager;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.providers.SpecialContactsQuery;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.widget.IndicatorListView;

public class ArchiveChatActivity extends Activity implements View.OnClickListener, IndicatorListView.IndicatorCallback {
    private static final String TAG = ArchiveChatActivity.class
            .getSimpleName();
    
    private TextView contactNameView;
    private IndicatorListView historyList;
    private Button backButton;
    private Cursor cursor = null;
    private CursorAdapter adapter;
    private ShowTimeClockView clockView;
    private View indicatorRoot;
    private AvatarLoader portraitLoader;
    /**
     * Stays true until the root layout reports its first real size change, so the wallpaper is
     * resolved and applied only once.
     */
    boolean layoutPending=true;
    /**
     * Raw value of the "number" extra, used for the archive query, the contact lookup, the
     * wallpaper path, the special-contacts check and the recipient replacement.
     */
    String number;
    String bgPicturePath = null;
    /**
     * True only when the number carries a MUC domain; it switches the adapter and the title to
     * group mode.
     */
    private boolean isGroupChat;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_archive);
        portraitLoader = new AvatarLoader(this, R.drawable.default_portrait);
        backButton = (Button) findViewById(R.id.btn_back);
        contactNameView = (TextView) findViewById(R.id.txt_contact_name);
        historyList = (IndicatorListView)findViewById(R.id.history);
        historyList.setFooterCallback(this);
        clockView = (ShowTimeClockView)findViewById(R.id.clock_view);
        indicatorRoot = findViewById(R.id.root_indicator);
        
        final ChatBgLinearLayout layout = (ChatBgLinearLayout) findViewById(R.id.root);
        ViewUtils.applyBackground(this, layout, R.drawable.bg_greyline);
        layout.setSizeListener(new ChatBgLinearLayout.SizeChangeListener() {
            public final void onSizeChanged(boolean changed, int w, int h) {
                // The wallpaper needs the measured width and height, so it waits for layout.
                // Layout happens after onCreate returns, so number has been read from the intent
                // by then.
                if (changed && layoutPending) {
                    layoutPending = false;
                    bgPicturePath = BackPictureManager .resolveWallpaperPath(ArchiveChatActivity.this, number, 1);
                    BackPictureManager.applyLinearBackground(ArchiveChatActivity.this, layout, w, h, bgPicturePath);
                }
            }
        });
        number = getIntent().getStringExtra("number");
        if (!TextUtils.isEmpty(number) && MucHelper.hasMucDomain(number)) {
            isGroupChat = true;
        }
        // The adapter starts with no cursor, and rows appear once the asynchronous query delivers
        // one.
        adapter = new ArchiveMessageListAdapter(this, null, false, 0, 0, 0L, portraitLoader, 0, null, isGroupChat);
        ((ArchiveMessageListAdapter)adapter).setItemHandler(messageHandler);
        historyList.setAdapter(adapter);

        QueryHandler queryHandler = new QueryHandler(getContentResolver());
        Uri uri = ArchiveDataStructs.Sms.CONTENT_URI;
        // Rows are matched on the normalized form of the number, in oldest-first order. The token
        // 0 and null cookie are never read back.
        String sid = PhoneNumberUtils2.normalizeNumber(number);
        queryHandler.startQuery(0, null, uri, ArchiveMessageListAdapter.PROJECTION_COLUMNS, "sid=?", 
                new String[] { sid }, "date asc");

        // Title precedence: the group_name extra for group chats, else the contact's display name,
        // else the raw number.
        String peerName = number;
        ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(number);
        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.displayName)) {
            peerName = contactInfo.displayName;
        }
        if (isGroupChat) {
            String v = getIntent().getStringExtra("group_name");
            if (!TextUtils.isEmpty(v)) {
                peerName = v;
            }
        }
        contactNameView.setText(getString(R.string.archive_title, peerName));
        backButton.setOnClickListener(this);
        registerForContextMenu(historyList);
    }
    
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }
        /**
         * Runs on the thread that created the handler. changeCursor closes any previous cursor,
         * and a null result leaves the list unchanged.
         */
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                adapter.changeCursor(cursor);
            }
        }
        protected final void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
        }
        protected final void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
        }
        protected final void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();   
        // Both preferences are stored as strings and parsed here, outside the try block, so a
        // non-numeric value throws NumberFormatException out of onResume.
        int safe = Integer.valueOf(AppContext.getPreference("sms_safe", String.valueOf(1))).intValue();
        // The special-contact check runs only when sms_safe is 0 and sms_safe_range is 1, and both
        // default to 1.
        if (safe == 0 && Integer.valueOf(AppContext.getPreference("sms_safe_range", String.valueOf(1))).intValue() == 1) {
            Cursor c = null;
            try {
                // PHONE_NUMBERS_EQUAL is SQLite's loose phone-number comparison on Android, so
                // differently formatted forms of the same number still match.
                c = getContentResolver().query(
                        SpecialContactsQuery.SpecialContactsTable.uri,
                        null,
                        "scontact_type=1 AND PHONE_NUMBERS_EQUAL(scontact_phone,?)",
                        new String[]{number},
                        null);
                // If the service is not bound yet, no verification is requested for this resume.
                if (c != null && c.getCount() > 0 && ((AppContext) getApplicationContext()).getYouniService() != null) {
                    try {
                        if (!((AppContext) getApplicationContext()).getYouniService().isVerified()) {
                            Intent v = new Intent(ArchiveChatActivity.this, VerifyActivity.class);
                            v.putExtra("key_from_setting", true);
                            // The outcome comes back through onActivityResult, where any result
                            // other than RESULT_OK closes the archive.
                            startActivityForResult(v, REQUEST_CODE_VERIFY);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } 
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }  
            }
        }
        // The avatar loader is paused in onPause and resumed here, so it works only while the
        // screen is in the foreground.
        portraitLoader.resume();
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        portraitLoader.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        portraitLoader.release();
        if (adapter != null) {
            // Passing null makes CursorAdapter close the cursor it currently holds.
            adapter.changeCursor(null);
        }
    }

    private static final int REQUEST_CODE_VERIFY = 1;
    private static final int REQUEST_CODE_CHOICE_RECIPIENTS = 19;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
	        // Cancelling or failing verification finishes the activity, so the history stays
	        // hidden.
	        case REQUEST_CODE_VERIFY:
	            if (resultCode != Activity.RESULT_OK) {
	                finish();
	            } 
	            break;
		    case REQUEST_CODE_CHOICE_RECIPIENTS:
		        if (resultCode == RESULT_OK&& data != null) {
		            String[] recipients = data.getStringArrayExtra("recipients_array"); 
		            if (recipients == null || recipients.length == 0) {
		                return;
		            }
		            // replace self phone number with the number of current conversation 
		            for (int i = 0; i < recipients.length; i++) {
		                // Only the first recipient matching the user's own number is replaced. For
		                // example, [self, A, self] becomes [number, A, self].
		                if (PhoneNumberUtils2.compare(AccountUtils.getSelfPhoneNumber(), recipients[i])) {
		                    recipients[i] = number;
		                    break;
		                }
		            }
		            ConversationInfo ci = new ConversationInfo();
		            int address = 0;
		            // With one recipient, address stays 0 and recipients is left unset, so a
		            // single-address conversation opens. With several, indexOfAddress chooses
		            // which entry becomes the address.
		            if (recipients.length > 1) {
		                ci.recipients = recipients;
		                address = MessageSender.getInstance().indexOfAddress(recipients);
		            }
		            ci.address = recipients[address];
		            ci.resolveDisplayName(ArchiveChatActivity.this, recipients[address]);
		            Intent chatIntent = new Intent(this, GroupChatActivity.class);
		            // CLEAR_TOP reuses an existing GroupChatActivity in the task instead of
		            // stacking another one on top of it.
		            chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            chatIntent.putExtra("item", ci);
		            startActivity(chatIntent);
		        }
		        break;
	        default:
	            break;
        }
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
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.archive_chat_context_menu, menu);
        
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = contextMenuInfo.position;
        // CursorAdapter.getItem moves the shared cursor to the pressed row and returns it, so the
        // reads below see that row.
        Cursor cursor = (Cursor) historyList.getAdapter().getItem(position);
        
        MessageObject message = ArchiveMessageListAdapter.buildMessage(cursor);
        message.toString();
        DebugLog.log();
        // Column index 4 of the adapter's projection is passed as the attachment type.
        String type = cursor.getString(4);
        message.getBody();
        int messageType = MmsUtils.getAttachmentType(type, message.getBody());
        // Any attachment type above 1 removes the Copy entry, so copy is offered only for types 0
        // and 1.
        if (1 < messageType) {
            menu.removeItem(R.id.menu_copy);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = contextMenuInfo.position;
        Cursor cursor = (Cursor) historyList.getAdapter().getItem(position);
        MessageObject message = ArchiveMessageListAdapter.buildMessage(cursor);
        message.toString();
        DebugLog.log();
        switch (item.getItemId()) {
            case R.id.menu_delete:
                if (message != null) {
                    // The row is deleted by _id, and the adapter's cursor is then requeried
                    // synchronously so the list drops the row at once.
                    getContentResolver().delete(ArchiveDataStructs.Sms.CONTENT_URI, "_id=" + message.getMessageId(), null);
                    adapter.getCursor().requery();
                }
                break;
            case R.id.menu_forward:
                if (message != null) {
                    // Forwarding opens the contact picker for a new chat, with group chats shown
                    // and the body prefilled.
                    Intent intent = new Intent(this, ContactSelectActivity.class);
                    intent.putExtra("is_newchat", true);
                    intent.putExtra("show_muc_page", true);
                    intent.putExtra("sms_body", message.getBody());
                    startActivity(intent);
                }
                break;
            case R.id.menu_copy:
                if (message != null) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setText(message.getBody());
                    Toast.makeText(this, R.string.copy_success, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Returning false for unknown items lets other handlers process them.
                return false;
        }
        return true;
    }

    @Override
    public final void onPositionChanged(IndicatorListView list, int position) {
        // A negative position means no row is under the thumb, so the clock keeps its last time.
        if (position >= 0) {
            Cursor cursor = (Cursor) list.getAdapter().getItem(position);
            if (cursor != null && cursor.getCount() != 0) {
                final MessageObject message = ArchiveMessageListAdapter.buildMessage(cursor);
                if (message != null) {
                    clockView.setTime(message.getDate(), false);
                }
            }
        }
    }
    
    @Override
    public final void setThumbOffset(int offset) {
        // Scrolling by the negated offset moves the indicator content down by offset pixels, so
        // the clock follows the list's scroll thumb.
        indicatorRoot.scrollTo(0, -offset);
    }
    
    @Override
    public final int getThumbHeight() {
        // The list uses this height to keep the thumb, and so the clock, within its bounds.
        return clockView.getMeasuredHeight();
    }
    
    @Override
    public final void setThumbVisible(boolean visible) {
        // The clock appears only when the list has rows. The visibility checks stop repeated calls
        // from restarting the fade animations.
        if (visible && clockView.getVisibility() != View.VISIBLE
                && adapter != null
                && adapter.getCount() > 0) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.time_clock_view_anim_in);
            clockView.startAnimation(anim);
            clockView.setVisibility(View.VISIBLE);
        }
        if (!visible && clockView.getVisibility() != View.INVISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.time_clock_view_anim_out);
            clockView.startAnimation(anim);
            clockView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Receives messages from the adapter. For what 28, it opens the recipients list with the
     * bundle's recipients and can_reply flag, and the result is handled in the
     * REQUEST_CODE_CHOICE_RECIPIENTS branch of onActivityResult.
     */
    private final Handler messageHandler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 28:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        Intent intent = new Intent(ArchiveChatActivity.this, RecipientsListActivity.class);
                        String[] recipients = bundle.getStringArray("recipients_array");
                        intent.putExtra("recipients_array", recipients);
                        intent.putExtra("can_reply", bundle.getBoolean("can_reply"));
                        startActivityForResult(intent, REQUEST_CODE_CHOICE_RECIPIENTS);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the adapter that the archive query fills, or null before onCreate has run.
     */
    public final CursorAdapter getAdapter() {
        return adapter;
    }
}
