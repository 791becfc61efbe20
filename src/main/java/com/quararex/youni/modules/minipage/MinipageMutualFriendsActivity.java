/*
 * Shows a paged grid of mutual friends passed in through the launching intent. When started with
 * the ask-mode extra, it also lets the user look at, accept or ignore a card-exchange request from
 * the person named in the extras. onCreate copies at most 16 entries into the list the adapter
 * shows, and each tap on the load-more link appends up to 16 more. The adapter is attached only
 * after the first layout pass has measured the grid. Accept and ignore both go through
 * dispatchRecommendAction, which either hands a JSON payload to a plugin activity or falls back to
 * handleFriendResponse. handleFriendResponse stores the request details in fields that
 * MutualFriendsHandler reads on message 2, where it broadcasts the result and closes the activity.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.findfriend.FriendRequests;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.wine.modules.exchange.QuerySdidThread;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the back button, the load-more link and the three
 * ask-mode buttons; onClick branches on the clicked view's id.
 */
public class MinipageMutualFriendsActivity extends Activity implements View.OnClickListener  {

    private static final String TAG = MinipageMutualFriendsActivity.class.getSimpleName();

    /**
     * Full list taken from the intent extra; friends below holds only the entries shown so far and
     * is always built as a prefix of this list, in the same order.
     */
    private ArrayList<FriendInfo> mutualFriendInfos = new ArrayList<FriendInfo>();
    private MutualFriendsAdapter adapter;
    private ContactPhotoLoader imageLoader;
    private TextView titleText;
    private TextView loadMoreText;
    FriendsGridView friendsGrid;
    private TextView askDescText;
    private View askButtonView;
    private Button lookButton;
    private Button addFriendButton;
    private Button ignoreButton;
    LinearLayout rootLayout;

    private List<MutualFriendItem> friends;
    /**
     * Number of 16-entry pages shown; it starts at 1 because onCreate already fills the first
     * page, and the load-more link hides once pageIndex * 16 reaches the list size.
     */
    private int pageIndex = 1;
    private String exchangeName;
    private String exchangePhone;
    private String exchangeSdid;
    /**
     * In ask mode, messageId, recommendType and recommendData are filled from the three-entry
     * message item extra, and both ask buttons pass them unchanged to dispatchRecommendAction.
     */
    long messageId;
    String recommendType;
    String recommendData;
    /**
     * Created in onCreate on the main thread, so messages sent from request callbacks or the sdid
     * query thread are handled on the UI thread.
     */
    private Handler handler;
    /**
     * Decides the title, whether the ask views show, and whether tapping a friend opens a chat or
     * a user page.
     */
    private boolean isAskMode = false;

    /**
     * exchangeCardType through messageIdText are written by handleFriendResponse just before a
     * request starts and read by MutualFriendsHandler on message 2, so they always describe the
     * most recent request that passed the network check.
     */
    private int exchangeCardType;
    private boolean exchangeCardAgree;
    String recipient;
    private String friendName;
    private String messageIdText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.minipage_mutual_friends);

        handler = new MutualFriendsHandler(this);
        titleText = (TextView) findViewById(R.id.tab_title_name);

        loadMoreText = (TextView)findViewById(R.id.text_getmore);
        friendsGrid = (FriendsGridView) findViewById(R.id.mutual_friends_grid);
        lookButton = (Button) findViewById(R.id.btn_look);
        addFriendButton = (Button) findViewById(R.id.btn_add_friend);
        ignoreButton = (Button) findViewById(R.id.btn_ignore);
        lookButton.setOnClickListener(this);
        addFriendButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);

        // Ask mode needs the message item array to hold at least three entries, with entry 0
        // parseable as a long; otherwise onCreate throws here.
        if (getIntent().hasExtra("exchange_card_ask_mutual_friends")) {
            isAskMode = true;
            exchangeName = getIntent().getStringExtra("exchange_card_name");
            exchangePhone = getIntent().getStringExtra("exchange_card_phone");
            exchangeSdid = getIntent().getStringExtra("exchange_card_sdid");
            String[] messageItem = getIntent().getStringArrayExtra("exchange_card_messageitem");
            this.messageId = Long.valueOf(messageItem[0]);
            this.recommendType = messageItem[1];
            this.recommendData = messageItem[2];

            titleText.setText(getResources().getString(R.string.wine_exchange_card_request_confirm));
            askDescText = (TextView)findViewById(R.id.text_ask_desp);
            askDescText.setVisibility(View.VISIBLE);
            askButtonView = findViewById(R.id.button_view);
            askButtonView.setVisibility(View.VISIBLE);
        }

        if (getIntent().hasExtra("extra_mutual_friendslist")) {
            mutualFriendInfos = getIntent().getParcelableArrayListExtra("extra_mutual_friendslist");
        }
        if (mutualFriendInfos != null) {
        	// Ask mode already set the confirmation title above, so the friend count is only added
        	// to the title outside ask mode, e.g. 40 friends shows the count 40.
        	if (!isAskMode) {
        		titleText.setText(getString(R.string.minipage_mutual_friends) + "(" + mutualFriendInfos.size() + ")");
        	}
        	// The first page holds 16 entries (four rows of four), so only a list longer than 16
        	// needs the load-more link; exactly 16 fits with no link.
        	if (mutualFriendInfos.size() > 4 * 4) {
        		loadMoreText.setVisibility(View.VISIBLE);
        		loadMoreText.setOnClickListener(this);
        	} else if (isAskMode && mutualFriendInfos.size() <= 0 ) {
        	    String rawDesp = getResources().getString(R.string.wine_exchange_card_mutual_friends_null);
        	    String desp = String.format(rawDesp, exchangeName);
        	    askDescText.setText(desp);
        	}
        }
        this.findViewById(R.id.back).setOnClickListener(this);

        // Fills the first page: at most 16 entries are copied. For example, 40 friends puts
        // entries 0 to 15 here and leaves 24 for the load-more link.
        int size = 16;
        friends = new ArrayList<MutualFriendItem>();

        int count = 0;
        for (FriendInfo item : mutualFriendInfos) {
            if (count >= size) {
                break;
            }

            MutualFriendItem friend = new MutualFriendItem(
                item.name, item.phone, item.headUrl);
            friends.add(friend);
            count++;
        }

        imageLoader = new ContactPhotoLoader(this, R.drawable.profile_default_portrait);
        adapter = new MutualFriendsAdapter(this, imageLoader);
        adapter.setFriends(friends);

        // Tapping a friend reads the item back from the grid's own adapter instead of from the
        // friends list.
        friendsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Adapter adapter = parent.getAdapter();
                Object itemObject = adapter.getItem(position);
                // The instanceof check means any other item type returned by the adapter is
                // ignored.
                if (itemObject instanceof MutualFriendItem) {
                    MutualFriendItem item = (MutualFriendItem) itemObject;
                    String name = item.getName();
                    String mobile = item.getMobile();
                    // In ask mode, a chat with the mutual friend opens with a prefilled message
                    // that names the requester, so the user can ask that friend about the
                    // requester.
                    if (isAskMode) {
                        ConversationInfo info = new ConversationInfo();
                        info.address = mobile;
                        Intent intent = new Intent(MinipageMutualFriendsActivity.this, ChatActivity.class);
                        String rawSmsBody = MinipageMutualFriendsActivity.this.getResources().getString(R.string.wine_exchange_card_help_words);
                        String smsBody = String.format(rawSmsBody, exchangeName);
                        intent.putExtra("sms_body", smsBody);
                        intent.putExtra("item", info);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MinipageMutualFriendsActivity.this,
                                UserInfoWallActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                    }
                }
            }
        });

        // Pauses photo loading while the grid scrolls; see scrollListener.
        friendsGrid.setOnScrollListener(scrollListener);

        rootLayout = (LinearLayout)findViewById(R.id.root);
        // The grid height is only known after layout, so sizing and attaching the adapter is
        // deferred to the first global layout pass.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself first, so the rest of the block runs once even
                // though layout passes repeat.
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                itemHeight = friendsGrid.getMeasuredHeight();
                // A quarter of the grid height per item makes four rows fill the grid; for
                // example, a grid 800 px tall gives 200 px per item.
                itemHeight = itemHeight / 4;
                adapter.setItemHeight(itemHeight);
                // The adapter is attached only after setItemHeight, so the first bound items
                // already have the measured height.
                friendsGrid.setAdapter(adapter);
            }
        });
    }

    /**
     * Stays 0 until the first layout pass sets it.
     */
    int itemHeight = 0;

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.back:
            finish();
            break;
        // Load more appends the next slice of up to 16 entries after those already shown.
        case R.id.text_getmore:{
            pageIndex++;
            int size = friends.size();
            int firstIndex = 0;
            int count = 0;
            for (FriendInfo item : mutualFriendInfos) {
                // Skips entries already in friends (index below size) and stops adding after 16.
                // With 40 friends, the first tap adds 16 to 31 and the second adds 32 to 39.
                if (firstIndex >= size && count < 16) {
                    MutualFriendItem friend = new MutualFriendItem(
                        item.name, item.phone, item.headUrl);
                    friends.add(friend);
                    count++;
                }
                firstIndex++;
            }
            // With 40 friends, pageIndex 2 gives 32 < 40 and the link stays; pageIndex 3 gives 48
            // >= 40 and the link hides.
            if(mutualFriendInfos!=null&&(pageIndex*16>=mutualFriendInfos.size())){
                loadMoreText.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            // After a one-second delay, the grid scrolls to the last item so the newly added page
            // comes into view.
            friendsGrid.postDelayed(new Runnable(){
                public void run(){
                    friendsGrid.setSelection(adapter.getCount()-1);
                }
            }, 1000);
        }
        break;

        case R.id.btn_look:
            // Without a known sdid, QuerySdidThread looks it up with the requester's phone and
            // reports back through the handler (message 1001 or 1002). A known sdid opens the page
            // directly.
            if(TextUtils.isEmpty(exchangeSdid)) {
               new QuerySdidThread(this, handler, exchangePhone).start();
            } else {
               openUserInfoPage(exchangeSdid);
            }
            break;

        // Accepting asks for confirmation first. Only OK calls dispatchRecommendAction with agree
        // true, and Cancel leaves everything unchanged.
        case R.id.btn_add_friend:
            String rawDialogBody = getResources().getString(R.string.wine_exchange_card_dialog_body);
            String dialogBody = String.format(rawDialogBody, exchangeName);

            YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_dialog_info);
            builder.setMessage(R.string.wine_exchange_card_dialog_title);
            builder.setTitle(dialogBody);

            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dispatchRecommendAction(messageId, recommendType, recommendData, true);
                }
            });
            builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
            break;
        // Ignoring skips the confirmation and dispatches with agree false at once.
        case R.id.btn_ignore:
            dispatchRecommendAction(messageId, recommendType, recommendData, false);
            break;
        }
    }

    /**
     * Photo loading is paused during touch scrolls and flings and resumed when the grid goes idle.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    imageLoader.resume();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    imageLoader.pause();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // do nothing
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The activity registers with ActivityStack on every start and unregisters only in
        // onDestroy.
        ActivityStack.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is released, its cache cleared and the field nulled, so the null checks in
        // onResume, onPause and the scroll listener skip it afterwards.
        if(imageLoader != null){
            imageLoader.release();
            imageLoader.clearCache();
            imageLoader = null;
        }
        ActivityStack.unregisterActivity(this);
    }

    /**
     * Returns the contact_id whose stored number matches phone, or -1 when the cursor is null or
     * has no rows. phone must not be null, since replaceAll is called on it before the query.
     */
    public static long findContactIdByPhone(Context context, String phone) {
        long result = -1;
        Cursor cursor = null;
        String[] projection = new String[] {
                "contact_id",
                "phone_number"
            };
        // Single quotes are doubled so the number stays inside the SQL string literal passed to
        // the PHONE_NUMBERS_EQUAL comparison.
        String selection = "PHONE_NUMBERS_EQUAL(" + "phone_number" +
            ",'" + phone.replaceAll("'", "''") + "')";
        cursor = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, projection, selection, null, null);
        if (cursor != null) {
            try {
                // The first row's id becomes the result whenever the provider returns any match,
                // even if no row matches exactly below.
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                String inputNumStripped = PhoneNumberUtils2.stripSeparators(phone);
                // Rewinds before the first row so the loop visits every row, including the first.
                // The first row whose number equals the input once separators are stripped
                // overrides the default.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String storedNumStripped = PhoneNumberUtils2.stripSeparators(cursor.getString(1));
                    if (inputNumStripped.equals(storedNumStripped)) {
                        result = cursor.getLong(0);
                        break;
                    }
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes photo loading when the activity returns to the foreground, mirroring the pause
        // in onPause.
        if (imageLoader != null) {
            imageLoader.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageLoader != null) {
            imageLoader.pause();
        }
    }

    /**
     * Handles only type "find_friend" or "card_exchange" with non-empty data; anything else does
     * nothing. b is the agree flag and is passed through to handleFriendResponse on the fallback
     * paths.
     */
    public final void dispatchRecommendAction(long id, String type, String data, boolean b) {
        if ("find_friend".equals(type)) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject obj = new JSONObject(data);
                    Intent intent = new Intent("android.intent.action.PLUGIN_FRIEND_RECOMMEND");
                    // The intent is limited to the plugin package. The stored key is added only
                    // when the package manager reports that both packages' signatures match.
                    intent.setPackage("com.quararex.youni.plugin.fr");
                    // the stored key only for the plugin signed with this app's certificate
                    if (getPackageManager().checkSignatures(getPackageName(), "com.quararex.youni.plugin.fr")
                            == PackageManager.SIGNATURE_MATCH) {
                        intent.putExtra("server_des", SecurityManager.getStoredDes());
                    }

                    JSONObject user = new JSONObject();
                    // mt 10 sends the profile with recommendType "user" plus a content string
                    // (empty when "ct" is null), and mt 20 sends it with recommendType "server"
                    // plus an optional "mc" value. Any other mt starts nothing.
                    switch(obj.getInt("mt")) {
                        case 10: {
                            user.put("name", obj.getString("dn"));
                            user.put("phone", obj.getString("pn"));
                            if(!obj.isNull("hu")) {
                                user.put("head_url", obj.getString("hu"));
                            }
                            if(!obj.isNull("ft")) {
                                user.put("type", obj.getString("ft"));
                            }

                            intent.putExtra("profile", user.toString());
                            if(!obj.isNull("ct")) {
                                intent.putExtra("content", obj.getString("ct"));
                            } else {
                                intent.putExtra("content", "");
                            }
                            intent.putExtra("recommendType", "user");
                            intent.putExtra("messageId", id);
                            if(!obj.isNull("st")) {
                                intent.putExtra("responseType", Integer.parseInt(obj.getString("st")));
                            }

                            // If no activity handles the plugin intent and "st" is absent or 0,
                            // the response is sent directly with code 2000.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                if(obj.optInt("st", 0) == 0) {
                                    handleFriendResponse(2000,
                                            obj.optString("dn"),
                                            obj.optString("pn"), id, b);
                                }
                            }

                            break;
                        }
                        case 20: {
                            user.put("name", obj.getString("dn"));
                            user.put("phone", obj.getString("pn"));
                            if(!obj.isNull("hu")) {
                                user.put("head_url", obj.getString("hu"));
                            }
                            if(!obj.isNull("ft")) {
                                user.put("type", obj.getString("ft"));
                            }
                            if(!obj.isNull("mc")) {
                                user.put("mutual", obj.getString("mc"));
                            }

                            intent.putExtra("profile", user.toString());
                            intent.putExtra("recommendType", "server");
                            intent.putExtra("messageId", id);
                            if(!obj.isNull("st")) {
                                intent.putExtra("responseType", Integer.parseInt(obj.getString("st")));
                            }
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                if(obj.optInt("st", 0) == 0) {
                                    int type2 = Integer.parseInt(obj.optString(
                                            "ft", "0"));
                                    if(type2 == 1) {
                                        handleFriendResponse(2001,
                                                                obj.optString("dn"),
                                                                obj.optString("pn"), id, b);
                                    } else if(type2 == 2) {
                                        handleFriendResponse(2002,
                                                obj.optString("dn"),
                                                obj.optString("pn"), id, b);
                                    }
                                }
                            }
                        }
                    };
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("card_exchange".equals(type)) {
           if (!TextUtils.isEmpty(data)) {
               JSONObject obj;
               try {
                   obj = new JSONObject(data);
                   // A card exchange has no plugin path; when "st" is absent or 0, it goes
                   // straight to handleFriendResponse with code 3000.
                   if(obj.optInt("st", 0) == 0) {
                       handleFriendResponse(3000,
                               obj.optString("dn"),
                               obj.optString("pn"), id, b);
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
        }
    }
    /**
     * Maps a response code and the agree flag to one FriendRequests call and sets the toast text
     * and response type for the task. For example, 3000 with agree true calls
     * respondExchangeRequest with "agree" and response type 300.
     */
    private void handleFriendResponse(int type, String name, String number, long messageId, boolean agree) {
        // With no network, the user only sees a toast and the fields read by the handler keep
        // their previous values.
        if(!ViewUtils.isNetworkAvailable(this)) {
            ArchiveHelper.showToast(this, R.string.update_network_error);
            return;
        }

        exchangeCardType = type;
        exchangeCardAgree = agree;

        recipient = number;
        friendName = name;
        messageIdText = String.valueOf(messageId);

        // The task is final because the 2002 dialog's OK listener uses it after this method has
        // returned.
        final FriendRequests.RequestTask requestTask = new FriendRequests.StrictResultTask(this);
        requestTask.setMessageId(messageId);
        // On success the task does not finish the activity itself; it posts message 2 so
        // MutualFriendsHandler broadcasts the stored fields and closes the activity on the main
        // thread.
        requestTask.setSuccessCallback(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(2);
            }
        });

        // Agreeing to 3000 and 2000 uses response type 300, and 2001 uses 200. Every ignore branch
        // uses 120 with the ignored toast.
        if (type == 3000) {
            if (agree) {
                requestTask.setToastMessage(getString(R.string.fr_msg_request_already_send));
                requestTask.setResponseType(300);
                FriendRequests.respondExchangeRequest(this, number, "agree", requestTask);
            } else {
                requestTask.setToastMessage(getString(R.string.fr_msg_ignored));
                requestTask.setResponseType(120);
                FriendRequests.respondExchangeRequest(this, number, "ignore", requestTask);
            }
        } else if(type == 2000) {
            if (agree) {
                requestTask.setToastMessage(getString(R.string.fr_msg_request_already_send));
                requestTask.setResponseType(300);
                FriendRequests.respondFriendRequest(this, number, "agree", requestTask);
            } else {
                requestTask.setToastMessage(getString(R.string.fr_msg_ignored));
                requestTask.setResponseType(120);
                FriendRequests.respondFriendRequest(this, number, "ignore", requestTask);
            }
        } else if(type == 2001) {
            if (agree) {
                requestTask.setToastMessage(getString(R.string.fr_msg_save_phone_success));
                requestTask.setResponseType(200);
                FriendRequests.sendFriendRequest(this, number, "save", "", requestTask);
            } else {
                requestTask.setToastMessage(getString(R.string.fr_msg_ignored));
                requestTask.setResponseType(120);
                FriendRequests.sendFriendRequest(this, number, "ignore", "", requestTask);
            }
        } else if(type == 2002) {
            if (agree) {
                requestTask.setToastMessage(getString(R.string.fr_msg_requested));
                requestTask.setResponseType(100);

                // Agreeing to 2002 does not send at once: a dialog prefilled with a greeting that
                // includes the user's own nickname lets them edit the request text, and the
                // request goes out only if OK is tapped.
                LayoutInflater li = LayoutInflater.from(this);
                View textEntryView = li.inflate(R.layout.fr_request_dlg, null);
                final EditText editText = (EditText) textEntryView
                        .findViewById(R.id.editText);
                editText.setText(getString(R.string.fr_request_msg, PersonInfoManager.getNickName(true)));

                YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this);
                builder.setMessage(getString(R.string.fr_request_dlg_title));
                builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The recipient field is read when OK is tapped. It holds the number
                        // stored by the most recent handleFriendResponse call, which is this
                        // call's number unless another call ran while the dialog was open.
                        FriendRequests.sendFriendRequest(MinipageMutualFriendsActivity.this, recipient, "send", editText.getText().toString(), requestTask);
                    }
                });
                builder.setNegativeButton(getString(R.string.alert_dialog_cancel), null);
                builder.setView(textEntryView);
                builder.show();
            } else {
                requestTask.setToastMessage(getString(R.string.fr_msg_ignored));
                requestTask.setResponseType(120);
                FriendRequests.sendFriendRequest(this, number, "ignore", "", requestTask);
            }
        }
    }

    /**
     * Opens the requester's user page by sdid, with the name taken from the ask-mode extras.
     */
    private void openUserInfoPage(String sdid){
        Intent i = new Intent(this, WineUserInfoPageActivity.class);
        i.putExtra("user_sdid", sdid);
        i.putExtra("name", exchangeName);
        startActivity(i);
    }

    /**
     * The handler holds the activity only through a weak reference, so messages still queued after
     * the activity is gone do not keep it in memory and are dropped.
     */
    static final class MutualFriendsHandler extends Handler {
        private WeakReference<MinipageMutualFriendsActivity> activity;
        public MutualFriendsHandler(MinipageMutualFriendsActivity activity)
        { this.activity = new WeakReference<MinipageMutualFriendsActivity>(activity); }

        public final void handleMessage(Message msg) {
            // Each message is ignored once the activity has been collected.
            if ((activity != null) && (activity.get() != null)) {
                MinipageMutualFriendsActivity host = activity.get();
                if (host != null) {
                    switch (msg.what) {
                        default:
                            break;
                        // Message 2 follows a successful friend request. It broadcasts the
                        // response code, the agree flag, and the recipient number, name and
                        // message id as a three-entry array, then finishes the activity.
                        case 2: {
                            Intent intent = new Intent();
                            intent.putExtra("exchange_card_type", host.exchangeCardType);
                            intent.putExtra("exchange_card_agree", host.exchangeCardAgree);
                            Bundle bundle = new Bundle();
                            bundle.putStringArray("number", new String[]{host.recipient, host.friendName, String.valueOf(host.messageIdText)});
                            intent.putExtras(bundle);
                            intent.setAction("com.quararex.youni.action.exchangeCard");
                            host.sendBroadcast(intent);
                            host.finish();
                            break;
                        }
                        // Message 1001 carries the looked-up sdid in obj. Storing it lets a later
                        // tap on the look button open the page without another query.
                        case 1001: {
                            String sdid = (String) msg.obj;
                            host.exchangeSdid = sdid;
                            host.openUserInfoPage(host.exchangeSdid);
                            break;
                        }
                        // Message 1002 only shows a network error toast and leaves the sdid empty,
                        // so the next tap on the look button queries again.
                        case 1002: {
                            Toast.makeText(host, host.getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
            }
        }
    }
}
