/*
 * Hosts a screen where the user writes a reply to a feed item or comment, optionally with a reward
 * amount, and publishes it as a FeedCommentRequest. Intent extras set the target ids, the feed,
 * the amount and any prefilled text or image. WineInputView callbacks enable the publish button,
 * and onEnterPressed sends either through RewardSubmitter or straight to sendComment. sendCallback
 * handles the server reply: it broadcasts a locally built comment, finishes with RESULT_OK, and
 * writes the new comment into one of three cached comment slots in the resource provider. The
 * amount, loadingDialog and target-id fields are shared by all of these steps.
 */
package com.quararex.youni.wine.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.modules.reward.RewardBase;
import com.quararex.qp.modules.reward.model.CommentRewardParams;
import com.quararex.qp.modules.reward.v2.RewardLauncher;
import com.quararex.qp.modules.reward.v2.RewardSubmitter;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.tip.InboxTipManager;
import com.quararex.youni.providers.WineResourceContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.wine.api.FeedCommentRequest;
import com.quararex.youni.wine.api.FeedCommentResponse;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.WineInputView;

import java.io.File;

/**
 * Serves as the click listener for the back button, the long-click listener for the pay text, the
 * soft-keyboard visibility listener of the root layout and the input callback that reports text
 * changes and enter presses.
 */
public class WineEditActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener,
        LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener, WineInputView.InputCallback {

    private final static String TAG = WineEditActivity.class.getSimpleName();

    private Button backButton;

    /**
     * Package-private, and read by every callback below for the current text, max length and pay
     * views.
     */
    WineInputView inputView;

    /**
     * Resource id of the feed item; it is sent as the request's resource id when non-empty.
     */
    private String feedId;

    /**
     * Id of the account being replied to. sendComment parses it with Long.parseLong, so a
     * non-empty value must be numeric or a NumberFormatException is thrown.
     */
    private String toNode;

    private String toNodeName;

    /**
     * Timeline id, parsed with Long.parseLong in sendComment under the same numeric rule as
     * toNode.
     */
    private String postNode;
    private WineResource feed;
    /**
     * Reward amount. Any value above 0 sends publishing through RewardSubmitter, lets
     * onTextChanged enable publishing without text, and makes the back button ask before
     * discarding. clearReward sets it back to 0.
     */
    float amount = 0;
    /**
     * Decides which account is compared with the current user when choosing whether to show the
     * reward entry.
     */
    private int contentTypeCode = -1;

    private String photo;

    /**
     * Forwarded to CommentRewardParams when rewards are opened for a reply to an account.
     */
    private String commentId;

    /**
     * When its type is 2, onCreate may prefill the reward reply text instead of showing a hint.
     */
    private WineComment comment;

    private View publishButton;

    private LinearLayoutThatDetectsSoftKeyboard rootLayout;

    /**
     * Passed as the first argument of RewardSubmitter.sendReward.
     */
    private boolean rewardFlag;
    /**
     * Only action 1 has a branch in onCreate, onEnterPressed and onCreateDialog. For any other
     * value those switches skip the reply setup and send nothing.
     */
    private int action = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wine_activity_edit);

        Intent intent = getIntent();

        // Read before the other extras because the switch below uses it to choose the screen
        // setup.
        action = intent.getIntExtra("action", 1);
        DebugLog.log();

        feedId = intent.getStringExtra("feedId");
        toNode = intent.getStringExtra("toNode");
        toNodeName = intent.getStringExtra("toNodeName");
        postNode = intent.getStringExtra("postNode");
        // With action 1 the feed is dereferenced for POST content and for type 2 comments, so
        // callers must supply it in those cases.
        feed = (WineResource) intent.getSerializableExtra("feed");
        amount = intent.getFloatExtra("amount", 0f);
        // With no "type" extra the screen behaves as a reply to a post.
        contentTypeCode = intent.getIntExtra("type", ContentType.POST.getCode());

        photo = intent.getStringExtra("photo");
        commentId = intent.getStringExtra("commentId");
        comment = (WineComment) intent.getSerializableExtra("comment");

        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        inputView = (WineInputView) findViewById(R.id.zyzyInputView);
        inputView.setCallback(this);
        // Mode 1 is the default. It changes to 2 below only when the reward entry should be shown.
        inputView.setLayoutMode(1);
        rootLayout = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.zyzy_edit_root);
        rootLayout.setListener(this);

        publishButton = findViewById(R.id.publish);
        publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEnterPressed();
            }
        });

        // Stays disabled until onTextChanged sees valid text or a positive amount.
        publishButton.setEnabled(false);

        switch (action) {
            case 1:
                inputView.showInputPanel(true);

                // Only show the button if current user is not the owner
                boolean showReward = false;
                // The reward entry is shown only when the current account is not the owner: for a
                // POST that is the feed creator, for a COMMENT it is toNode. Any other content
                // type leaves it hidden.
                if (contentTypeCode == ContentType.POST.getCode()) {
                    showReward = !AccountUtils.getNumAccount().equals(feed.createrSdid);
                } else if (contentTypeCode == ContentType.COMMENT.getCode()) {
                    showReward = !AccountUtils.getNumAccount().equals(toNode);
                }

                if (showReward) {
                    inputView.setLayoutMode(2);
                }
                inputView.resetMaxLength(1000);

                ((TextView) findViewById(R.id.top_title)).setText(R.string.title_reply);
                // For a type 2 comment the target account is comment.toSdid, unless that is null,
                // "0" or "null", in which case it is the feed creator. If the current user is the
                // target, the reward reply text is prefilled with the cursor at its end.
                // Otherwise, as for all other comments, a reply hint with toNodeName is shown when
                // the name is present.
                if(comment != null&& comment.type==2){
                    String replyRewardTxt = getResources().getString(R.string.wine_reply_reward);
                    if (comment.toSdid == null || "0".equals(comment.toSdid) || comment.toSdid.equals("null")) {
                        if (feed.createrSdid.equals(AccountUtils.getNumAccount())) {
                            inputView.getEditText().setHint(null);
                            inputView.setText(replyRewardTxt);
                            inputView.getEditText().setSelection(replyRewardTxt.length());
                        }else{
                            if (!TextUtils.isEmpty(toNodeName)) {
                                inputView.getEditText().setHint("回复" + toNodeName);
                            }
                        }
                    } else {
                        if( comment.toSdid.equals(AccountUtils.getNumAccount())){
                            inputView.getEditText().setHint(null);
                            inputView.setText(replyRewardTxt);
                            inputView.getEditText().setSelection(replyRewardTxt.length());
                        }else{
                            if (!TextUtils.isEmpty(toNodeName)) {
                                inputView.getEditText().setHint("回复" + toNodeName);
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(toNodeName)) {
                        inputView.getEditText().setHint("回复" + toNodeName);
                    }
                }
                break;
        }

        // The pay button and the pay text share one listener, so both open the reward chooser the
        // same way.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRewards();
            }
        };
        inputView.getTextPayButton().setOnClickListener(clickListener);
        inputView.getPayText().setOnClickListener(clickListener);
        inputView.getPayText().setOnLongClickListener(this);
        // Shows the pay tip 500 ms later, and only if the pay text is visible and InboxTipManager
        // allows it. onDestroy dismisses any tip still tracked.
        if (inputView.getPayText().getVisibility() == View.VISIBLE && InboxTipManager.shouldShowCommentPayTip(this)) {
            inputView.getPayText().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InboxTipManager.showCommentPayTip(WineEditActivity.this, inputView.getPayText());
                }
            }, 500L);
        }
        // Shared text from the launching intent overrides any prefill chosen above.
        String sendContent = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sendContent != null) {
            inputView.setText(sendContent);
        }
        Intent in = getIntent();
        String forwardImagePath = in.getStringExtra("key_forward_image");
        if (!TextUtils.isEmpty(forwardImagePath)) {
            // A path ending in "uri" means the image comes from the intent's data Uri rather than
            // from a file at that path. In both cases the keyboard starts hidden so the image
            // stays in view.
            if (forwardImagePath.endsWith("uri")) {
                inputView.processImage(in.getData());
            } else {
                File forwardImage = new File(forwardImagePath);
                inputView.processImage(Uri.fromFile(forwardImage));
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // For ACTION_SEND, a stream is used as an image only when its MIME type starts with
        // "image/". The EXTRA_TEXT check that follows sets the text again from the extras.
        if (Intent.ACTION_SEND.equals(in.getAction())) {
            Bundle extras = in.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                if (uri != null) {
                    String mime = in.getType();
                    if (mime != null && mime.startsWith("image/")) {
                        inputView.processImage(uri);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
            if (extras.containsKey(Intent.EXTRA_TEXT)) {
                String content = extras.getString(Intent.EXTRA_TEXT);
                if (content != null) {
                    inputView.setText(content);
                }
            }
        }
        if (amount > 0) {
            WineInputView.noOp();
        }

    }
    
    /**
     * Picks one of three reward flows. If toNode is set, it passes the target, the current text,
     * commentId and photo. Otherwise it passes the current text when it is not empty, and opens
     * with the feed alone when it is. Called from the pay views and from PayDialog's first item.
     */
    final void openRewards() {
        RewardLauncher launcher = new RewardLauncher(this);
        if (!TextUtils.isEmpty(toNode)) {
            CommentRewardParams params = new CommentRewardParams(toNode, toNodeName, inputView.getInputText(),
                    commentId, photo);
            launcher.openRewardsToComment(params, feed);
        } else {
            if (!TextUtils.isEmpty(inputView.getInputText())) {
                launcher.openRewardsWithText(inputView.getInputText(), feed);
            } else {
                launcher.openRewards(feed);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request 300 only closes the screen. For request 201 it disables
        // publishing to prevent a second send and posts a type 2 comment with the current amount.
        if (300 == requestCode) {
            if (RESULT_OK == resultCode) {
                finish();
            }
        } else if (201 == requestCode) {
            if (RESULT_OK == resultCode) {
                publishButton.setEnabled(false);
                sendComment(2, amount);
            }
        }

        // The superclass is called after these checks so fragments still receive their results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // With no text and no positive amount the screen closes with RESULT_OK. Any text or amount
        // shows discard dialog 0 instead; for example, empty text with amount 5 asks first.
        switch (v.getId()) {
            case R.id.back:
                if (inputView != null) {
                    inputView.hideKeyboard();
                }

                if (inputView.getInputText().length() <= 0 && !(amount > 0)) {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
                showDialog(0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InboxTipManager.dismissAllTrackedTips();
    }
    
    /**
     * The input view is suspended while the soft keyboard is visible and resumed when the keyboard
     * hides.
     */
    @Override
    public final void onVisibilityChanged(boolean visible) {
        if (visible) {
            inputView.suspend();
        } else {
            inputView.resume();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 builds a dialog. Its negative button has no listener and just dismisses, while
        // its positive button finishes with RESULT_OK. Other ids return null.
        Dialog dialog = null;
        switch (id) {
            case 0:
                int messageId = 0;
                switch (action) {
                    case 1:
                        messageId = R.string.wine_discard_reply_message;
                        break;
                }
                dialog = new WineAlertDialog.Builder(this).setTitleResId(R.string.wine_discard_reply_title)
                        .setMessageResId(messageId).setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The input view gets the back key first; if it handles the key nothing else happens.
            // Otherwise any text shows the discard dialog and empty text finishes. Returning true
            // for every back press stops the default finish.
            if(inputView.handleBackKey()) {
            } else if (inputView.getInputText().length() > 0) {
                showDialog(0);
            } else {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onEnterPressed() {
        // Whitespace-only text never publishes, even when a reward amount is set. This is stricter
        // than onTextChanged, which enables the button for any amount above 0.
        if (!TextUtils.isEmpty(inputView.getInputText().trim())) {
            // With a positive amount the reward is sent first, and the type 2 comment goes out
            // only when the submitter calls reset on the RewardBase. A zero amount sends a plain
            // type 0 comment. The keyboard is hidden after either path.
            switch (action) {
                case 1:
                    if (amount > 0) {
                        RewardSubmitter rs
                        = new RewardSubmitter(this, feed, new RewardBase(){
                            @Override
                            public void reset() {
                                super.reset();
                                sendComment(2, amount);
                            }
                        });
                        rs.sendReward(rewardFlag, 1);
                    } else {
                        sendComment(0, 0);
                    }
                    break;
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    private LoadingDialog loadingDialog;

    /**
     * Type 2 prefixes the reward anchor, a space, the amount via String.valueOf, the currency
     * string and ": ". For example, amount 5 gives "5.0" before the currency. Every other type
     * returns the input text unchanged.
     */
    private String buildCommentText(int type, float amount) {
        StringBuilder builder = new StringBuilder();
        if (type == 2) {
            builder.append(getString(R.string.wine_rewards_anchor)).append(' ').append(String.valueOf(amount))
                    .append(getText(R.string.qp_rewards_renmingbi)).append(": ");
        }
        builder.append(inputView.getInputText());
        return builder.toString();
    }

    /**
     * Reuses a loading dialog that is still showing so repeated sends do not stack dialogs.
     * Resource, target and timeline ids are set only when non-empty. The reply arrives in
     * sendCallback.
     */
    final void sendComment(int type, float amount) {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = LoadingDialog.show(WineEditActivity.this, "", getString(R.string.zyzy_upload_image_dialog_message), true,
                    null);
        }

        FeedCommentRequest request = new FeedCommentRequest();
        request.setContent(buildCommentText(type, amount));
        if (!TextUtils.isEmpty(feedId)) {
            request.setResourceId(feedId);
        }
        if (!TextUtils.isEmpty(toNode)) {
            request.setToSdid(Long.parseLong(toNode));
        }
        if (!TextUtils.isEmpty(postNode)) {
            request.setTimelineSdid(Long.parseLong(postNode));
        }
        request.setType(type);

        RequestDispatcher.send(request, sendCallback, AppContext.getInstance(), true, false);
    }


    /**
     * Shared by every send from this screen. It must dismiss loadingDialog on every outcome,
     * including cancellation.
     */
    ResultCallback sendCallback = new ResultCallback() {

        @Override
        public void onResult(BaseRequest request, BaseResponse response) {
            // Responses to any other request type only dismiss the loading dialog.
            if (request instanceof FeedCommentRequest) {
                FeedCommentResponse commentResponse = (FeedCommentResponse) response;
                FeedCommentRequest commentRequest = (FeedCommentRequest) request;
                int type = commentRequest.getType();

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // A result code of 0 is success. The code -20000002 shows the resource_deleted
                // toast, and every other code shows a network error, leaving the screen open.
                int resultCode = commentResponse.getResultCode();
                if (resultCode == -20000002) {
                    Toast.makeText(WineEditActivity.this, R.string.resource_deleted, Toast.LENGTH_SHORT).show();
                } else if (resultCode == 0) {
                    if (type == 2) {
                        Toast.makeText(WineEditActivity.this, R.string.wine_pay_successfully, Toast.LENGTH_SHORT).show();
                    } else if (type == 0) {
                        Toast.makeText(WineEditActivity.this, R.string.wine_reply_successfully, Toast.LENGTH_SHORT).show();
                    }
                    // Builds a local copy of the sent comment for listeners. Nickname and portrait
                    // come from the "wine_settings" preferences, with fallbacks to
                    // PersonInfoManager and the default portrait. The content is rebuilt from the
                    // current input text and the activity's amount field, not read back from the
                    // request.
                    WineComment comment = new WineComment();
                    comment.sdid = AccountUtils.getNumAccount();
                    SharedPreferences settings = getSharedPreferences("wine_settings", Context.MODE_PRIVATE);
                    comment.setUserName(settings.getString("nick_name", PersonInfoManager.getNickName(false)));
                    comment.userPicUrl = settings.getString("portrait_path", FileUtils.getDefaultPortraitPath());
                    comment.timestamp = System.currentTimeMillis();
                    comment.sourceId = feedId;
                    comment.content = buildCommentText(type, amount);
                    comment.toSdid = toNode;
                    if (toNode != null) {
                        comment.toUserName = toNodeName;
                    }
                    comment.commentId = commentResponse.getCommentId();
                    comment.type = type;

                    // Local broadcast "action_comment_publish" carries the new comment under
                    // "data_comment" to receivers inside the app.
                    Intent intent = new Intent("action_comment_publish");
                    intent.putExtra("data_comment", comment);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    // finish only schedules the close, so the cache update below still runs in
                    // this call.
                    setResult(RESULT_OK);
                    finish();

                    // replace the oldest of the three cached comments of the resource locally
                    FeedCommentRequest myReq = (FeedCommentRequest) request;
                    ContentResolver mContentResolver = AppContext.getInstance().getContentResolver();
                    Cursor mCursor = null;
                    // Any exception during the cache update is swallowed. The result is already
                    // set, so a failed local write only leaves the cached preview stale, and the
                    // finally block still closes the cursor.
                    try {

                        ContentValues values = new ContentValues();
                        mCursor = mContentResolver.query(WineResourceContracts.WineResourceTable.uri, null, "resource_id=?", new String[]{
                                String.valueOf(myReq.getResourceId())}, null);
                        if (mCursor.moveToFirst()) {
                            int index_k1 = mCursor.getColumnIndex("comment1_date");
                            int index_k2 = mCursor.getColumnIndex("comment2_date");
                            int index_k3 = mCursor.getColumnIndex("comment3_date");
                            long k1 = mCursor.getLong(index_k1);
                            long k2 = mCursor.getLong(index_k2);
                            long k3 = mCursor.getLong(index_k3);
                            // Ties go to the lowest slot number. For example, k1=500, k2=300 and
                            // k3=300 give min 300; k1 does not match, so slot 2 is replaced.
                            long min = Math.min(Math.min(k1, k2), k3);
                            if (min == k1) {
                                values.put("comment1_date", System.currentTimeMillis());
                                values.put("comment1_content", myReq.getContent());
                                values.put("comment1_sdid", myReq.getToSdid());
                                values.put("comment1_type", myReq.getType());
                            } else if (min == k2) {
                                values.put("comment2_date", System.currentTimeMillis());
                                values.put("comment2_content", myReq.getContent());
                                values.put("comment2_sdid", myReq.getToSdid());
                                values.put("comment2_type", myReq.getType());
                            } else if (min == k3) {
                                values.put("comment3_date", System.currentTimeMillis());
                                values.put("comment3_content", myReq.getContent());
                                values.put("comment3_sdid", myReq.getToSdid());
                                values.put("comment3_type", myReq.getType());
                            }
                            // Only the chosen slot's date, content, target and type columns
                            // change, and only for the row with the same resource id.
                            mContentResolver.update(WineResourceContracts.WineResourceTable.uri, values, "resource_id=?", new String[]{
                                    String.valueOf(myReq.getResourceId())});
                        }
                    } catch (Exception e) {
                        // ignored
                    } finally {
                        if (mCursor != null) {
                            mCursor.close();
                            mCursor = null;
                        }
                    }
                } else {
                    Toast.makeText(WineEditActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancelled() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            Toast.makeText(WineEditActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * For example, with max length 1000 and amount 0, 1001 characters or whitespace-only text
     * disable publishing. Any positive amount enables it even with empty text.
     */
    @Override
    public final void onTextChanged() {
        String message = inputView.getInputText();
        // valid text must not be blank
        if ((message.length() <= inputView.getMaxLength() && message.trim().length() > 0) || amount > 0) {
            publishButton.setEnabled(true);
        } else {
            publishButton.setEnabled(false);
        }
    }

    /**
     * Clears the reward amount and its label. Called from PayDialog's delete item.
     */
    protected final void clearReward() {
        amount = 0;
        inputView.resetPayText();
    }

    /**
     * The pay options dialog opens only when a reward amount is set. Returning false leaves the
     * long click unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == inputView.getPayText() && amount > 0) {
            PayDialog.newInstance().show(getSupportFragmentManager(), PayDialog.class.getSimpleName());
        }
        return false;
    }

    /**
     * Offers two actions on the current reward: item 0 reopens the reward chooser and item 1
     * clears the reward. It casts its host to WineEditActivity, so it must only be shown from this
     * activity.
     */
    public static final class PayDialog extends DialogFragment {

        public static PayDialog newInstance() {
            PayDialog fragment = new PayDialog();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
            Resources res = getResources();
            builder.setTitle(res.getString(R.string.wine_feed_op));
            builder.setItems(new String[] {res.getString(R.string.tab_edit),
                    res.getString(R.string.bubble_delete)}, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        ((WineEditActivity) getActivity()).openRewards();
                    } else if (which == 1) {
                        ((WineEditActivity) getActivity()).clearReward();
                    }
                }
            });
            return builder.create();
        }
    }
}
