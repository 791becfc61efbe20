/*
 * Builds a reward comment request for one wine resource, sends it, and handles the server's reply.
 * It also offers static helpers that render a WineComment as styled display text.
 * buildCommentRequest stores the reward text, target sdid, reply name and parameter in fields that
 * the shared callback reads on success, so it must run on the same instance before submit for the
 * broadcast comment to carry them. On result code 0 the callback shows a toast, broadcasts a
 * WineComment built from those fields and local preferences, and overwrites the oldest of three
 * cached comment slots in the matching provider row. buildCommentText and
 * buildCommentTextClickable both delegate to buildSpannable and differ only in the clickable flag.
 */
package com.quararex.youni.wine.modules.publish;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.quararex.qp.modules.sendmoney.GiftUtil;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.providers.WineResourceContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.wine.api.FeedCommentRequest;
import com.quararex.youni.wine.api.FeedCommentResponse;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.SdidNameCache;

import org.json.JSONObject;

public class WineCommentPublisher {
    private static final String LOG_TAG = WineCommentPublisher.class.getSimpleName();
    
    /**
     * Set from AppContext in the constructor and used for strings, preferences, toasts and the
     * Activity casts in the callback.
     */
    private Context context;
    /**
     * Read only by the callback: when it is non-null and showing, it is dismissed and the context
     * activity is finished with RESULT_OK.
     */
    private LoadingDialog progressDialog;
    /**
     * Set by buildCommentRequest to the reward label, a space and the anchor name, and copied into
     * the broadcast comment's content on success.
     */
    private String rewardText = null;
    /**
     * Holds the replyToUserName argument of buildCommentRequest, which is also sent as the request
     * parameter and later copied into comment.parameter.
     */
    private String toUserName = null;
    /**
     * The toSdid argument of buildCommentRequest; when it is non-null at reply time, the broadcast
     * comment also receives replyToUid as its toUserName.
     */
    private String targetSdid = null;
    /**
     * Holds the toUserName argument of buildCommentRequest.
     */
    private String replyToUid;
    private WineResource wineInfo;

    /**
     * Private, so instances come from create; each instance carries its own request state in the
     * fields above.
     */
    private WineCommentPublisher(WineResource info) {
        context = AppContext.getInstance();
        this.wineInfo = info;
    }
    
    public static WineCommentPublisher create(WineResource info) {
        return new WineCommentPublisher(info);
    }
    
    /**
     * The reply arrives in callback, which reads the fields set by buildCommentRequest, so build
     * the request on this same publisher first.
     */
    public void submit(FeedCommentRequest request) {
        RequestDispatcher.send(request, callback, AppContext.getInstance(), true, false);
    }
    
    private ResultCallback callback = new ResultCallback() {
        @Override
        public void onResult(BaseRequest request, BaseResponse response) {
            // Only FeedCommentRequest replies are handled in full; any other request just closes
            // the dialog and activity in the else branch.
            if (request instanceof FeedCommentRequest) {
                FeedCommentResponse rewardResponse = (FeedCommentResponse)response;
                int code = rewardResponse.getResultCode();
                // This dismissal and finish run before the result code is checked, so they happen
                // on success and failure alike, but only when the dialog was showing.
                if (progressDialog!= null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    if (context != null && !((Activity)context).isFinishing()) {
                        Intent intent = new Intent();
                        ((Activity)context).setResult(Activity.RESULT_OK, intent);
                        ((Activity)context).finish();
                    }
                }
                // Code -20000002 gives the pay-failed toast, 0 is success, and every other code
                // falls through to the network-exception toast.
                if (code == -20000002) {                          
                    Toast.makeText(context, R.string.pay_failed_withpay, Toast.LENGTH_SHORT).show();
                } else if (code == 0) {
                    FeedCommentRequest rewardRequest = (FeedCommentRequest)request;
                    int type = rewardRequest.getType();
                    // Types 2, 3 and 0 show the same success toast; any other type shows no toast
                    // but is still broadcast and cached.
                    if (type == 2 || type == 3) {
                        Toast.makeText(context, R.string.wine_pay_successfully, Toast.LENGTH_SHORT).show();
                    } else if (type == 0) {
                        Toast.makeText(context, R.string.wine_pay_successfully, Toast.LENGTH_SHORT).show();
                    }
                    // Apart from commentId, the comment is assembled locally from the account,
                    // preferences and stored fields rather than taken from the response.
                    WineComment comment = new WineComment();
                    comment.sdid = AccountUtils.getNumAccount();
                    // Values under nick_name and portrait_path in the "wine_settings" preferences
                    // win; PersonInfoManager's nickname and FileUtils' portrait path are only the
                    // defaults.
                    SharedPreferences preferences = context.getSharedPreferences("wine_settings", Context.MODE_PRIVATE);
                    comment.setUserName(preferences.getString("nick_name", PersonInfoManager.getNickName(false)));
                    comment.userPicUrl = preferences.getString("portrait_path", FileUtils.getPortraitPath());
                    comment.timestamp = System.currentTimeMillis();
                    comment.sourceId = wineInfo.resourceId;
                    comment.content = rewardText;
                    comment.toSdid = targetSdid;
                    // Without a target sdid, toUserName keeps whatever value a new WineComment
                    // starts with.
                    if (targetSdid != null) {
                        comment.toUserName = replyToUid;
                    }
                    
                    comment.commentId = rewardResponse.getCommentId();
                    comment.type = type;
                    comment.parameter = toUserName;
                    
                    // Local receivers of "action_comment_publish" get the comment under
                    // "data_comment"; this putExtra compiles only because WineComment is
                    // Serializable or Parcelable.
                    Intent intent = new Intent("action_comment_publish");
                    intent.putExtra("data_comment", comment);
                    LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(intent);

                    final ContentResolver resolver = AppContext.getInstance().getContentResolver();
                    ContentValues values = new ContentValues();
                    Cursor cursor = null;
                    try {
                        // The row is matched by the request's resource id, not wineInfo's, turned
                        // into a string for the selection argument.
                        cursor = resolver.query(WineResourceContracts.WineResourceTable.uri, null, 
                                "resource_id=?", 
                                new String[] {String.valueOf(rewardRequest.getResourceId())}, null);
                        // If no row matches, nothing is cached; any exception here, including a
                        // missing column index of -1 passed to getLong, skips the update via the
                        // catch.
                        if (cursor.moveToFirst()) {
                            int col1 = cursor.getColumnIndex("comment1_date");
                            int col2 = cursor.getColumnIndex("comment2_date");
                            int col3 = cursor.getColumnIndex("comment3_date");
                            
                            long v1 = cursor.getLong(col1);
                            long v2 = cursor.getLong(col2);
                            long v3 = cursor.getLong(col3);
                            // overwrite the oldest of the three cached comment slots
                            long min = Math.min(Math.min(v1, v2), v3);
                            // min always equals one of v1..v3, so exactly one slot group is
                            // written. Example: v1=500, v2=300, v3=900 gives min 300 and slot 2;
                            // on ties the lowest slot wins, so three equal dates fill slot 1.
                            if (min == v1) {
                                values.put("comment1_date", System.currentTimeMillis());
                                values.put("comment1_content", rewardRequest.getContent());
                                values.put("comment1_sdid", rewardRequest.getToSdid());
                                values.put("comment1_type", rewardRequest.getType());
                                values.put("comment1_to_user_name", rewardRequest.getParameter());
                            } else if (min == v2) {
                                values.put("comment2_date", System.currentTimeMillis());
                                values.put("comment2_content", rewardRequest.getContent());
                                values.put("comment2_sdid", rewardRequest.getToSdid());
                                values.put("comment2_type", rewardRequest.getType());
                                values.put("comment2_to_user_name", rewardRequest.getParameter());
                            } else if (min == v3) {
                                values.put("comment3_date", System.currentTimeMillis());
                                values.put("comment3_content", rewardRequest.getContent());
                                values.put("comment3_sdid", rewardRequest.getToSdid());
                                values.put("comment3_type", rewardRequest.getType());
                                values.put("comment3_to_user_name", rewardRequest.getParameter());
                            }
                            // The written date is the current time, which makes this slot the
                            // newest and leaves the other two to be overwritten first next time.
                            resolver.update(WineResourceContracts.WineResourceTable.uri, values,
                                    "resource_id=?", 
                                    new String[] {String.valueOf(rewardRequest.getResourceId())});
                        }
                        
                    } catch (Exception e) {
                        // Exceptions are swallowed here; the toast and broadcast have already
                        // happened, so only the cached slot is missed.
                        e.getMessage();
                        DebugLog.e();
                        
                    } finally {
                        // Runs on every path, including after an exception, so the cursor is
                        // closed once it has been opened.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    
                } else {
                    // Reached for any nonzero code other than -20000002.
                    Toast.makeText(context, R.string.network_exception, Toast.LENGTH_SHORT).show();
                }
                
            } else {
                if (progressDialog!= null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    if (context != null && !((Activity)context).isFinishing()) {
                        Intent intent = new Intent();
                        ((Activity)context).setResult(Activity.RESULT_OK, intent);
                        ((Activity)context).finish();
                    }
                }
            }
        }
        
        @Override
        public void onCancelled() {
            // Same dismiss-and-finish step as in onResult, followed by the network-exception toast
            // whether or not the dialog was showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (context != null && !((Activity)context).isFinishing()) {
                    Intent intent = new Intent();
                    ((Activity)context).setResult(Activity.RESULT_OK, intent);
                    ((Activity)context).finish();
                }
            }
            
            Toast.makeText(context, R.string.network_exception, Toast.LENGTH_SHORT).show();
        }
    };
    
    
    /**
     * The content is the reward label, a space and anchorName, e.g. anchor "Lee" gives "<label>
     * Lee". The request type is fixed at 2, while the type argument becomes the comment content
     * type.
     */
    public FeedCommentRequest buildCommentRequest(String toSdid, String toUserName, String anchorName, String replyToUserName, int type) {
        this.toUserName = replyToUserName;
        FeedCommentRequest request = new FeedCommentRequest();
        // 赏给用户的留言
        rewardText = context.getString(R.string.wine_rewards_anchor) + " " + anchorName;
        request.setContent(rewardText);
        request.setParameter(this.toUserName);
        // An empty resource id leaves the request's resource id unset.
        if (!TextUtils.isEmpty(wineInfo.resourceId)) {
            request.setResourceId(wineInfo.resourceId);
        }
        targetSdid = toSdid;
        replyToUid = toUserName;
        // Long.parseLong throws NumberFormatException for a non-numeric sdid; an empty one leaves
        // toSdid unset.
        if (!TextUtils.isEmpty(targetSdid)) {
            request.setToSdid(Long.parseLong(targetSdid));
        }
        // The forwarder sdid, when present, becomes the timeline sdid and is parsed the same way.
        if (!TextUtils.isEmpty(wineInfo.forwarderSdid)) {
            request.setTimelineSdid(Long.parseLong(wineInfo.forwarderSdid));
        }
        request.setType(2);
        request.setCommentContentType(type);
        
        return request;
    }

    /**
     * Money goes through String.valueOf(double), so 5 becomes "5.0". Example: money 5, content
     * "hi" gives "<label> 5.0<currency>: hi"; an empty or null content gives "<label>
     * 5.0<currency>!".
     */
    public String buildRewardText(double money, String content) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.wine_rewards_anchor));
        sb.append(' ');
        sb.append(String.valueOf(money)).append(context.getText(R.string.qp_rewards_renmingbi));
        
        if (content != null) {
            if (content.length() != 0) {
                sb.append(": ");
            } else {
                sb.append("!");
            }
            sb.append(content);
        } else {
            sb.append("!");
        }

        return sb.toString();
    }

    /**
     * With clickable false the text starts with the commenter's display name and names stay plain;
     * with true the commenter name is left out and names are blue with an optional VIP icon. Type
     * 2 renders a reward, type 3 adds nothing, and any other type renders a reply or plain
     * comment.
     */
    private static SpannableStringBuilder buildSpannable(Context context, WineComment comment, String timelineSdid, String timelineUsername, boolean clickable) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString space = new SpannableString(" ");
        // A size-2 dip space used as a thin separator; append copies its span each time it is
        // added.
        space.setSpan(new AbsoluteSizeSpan(2, true), 0, space.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ImageSpan imageSpan = new ImageSpan(context, R.drawable.icon_wine_v, ImageSpan.ALIGN_BASELINE);
        
        if (!clickable) {
            spannableStringBuilder.append(comment.getDisplayName());
        }
        String spanString = "";

        if (comment.type == 2) {
            // 赏给了主播
            spannableStringBuilder.append(' ');
            // The reward icon replaces the single space just appended, spanning the last
            // character.
            spannableStringBuilder.setSpan(new ImageSpan(context, R.drawable.timeline_comment_shang, ImageSpan.ALIGN_BASELINE), spannableStringBuilder.length() - 1, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 赏给某个用户，如rewarded B的留言
            if (comment.toSdid != null && !"0".equals(comment.toSdid) && !comment.toSdid.equals("null")) {
                if (clickable) {
                    SpannableString displayName = new SpannableString(SdidNameCache.getName(comment.toSdid, comment.toUserName));
                    displayName.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.wine_timeline_base_color_blue)), 0, displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(space).append(displayName);
                    if (WineUser.isVip(comment.toSdid)) {
                        spannableStringBuilder.append(' ');
                        spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - 1, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    String displayName = SdidNameCache.getName(comment.toSdid, comment.toUserName);
                    spannableStringBuilder.append(displayName);
                }
    
            } else {
                if (clickable) {
                    SpannableString displayName = new SpannableString(SdidNameCache.getName(timelineSdid, timelineUsername));
                    displayName.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.wine_timeline_base_color_blue)), 0, displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(space).append(displayName);
                    if (WineUser.isVip(timelineSdid)) {
                        spannableStringBuilder.append(' ');
                        spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - 1, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    String displayName = SdidNameCache.getName(timelineSdid, timelineUsername);
                    spannableStringBuilder.append(displayName);
                }
            }
            // spanString is the text after the localized reward label, falling back to the literal
            // "Rewards". Example: "<label> 5.0<currency>: hi" yields " 5.0<currency>: hi"; if
            // neither marker is followed by text, spanString stays empty.
            String rewardString = context.getString(R.string.wine_rewards_anchor);
            final int anchorLength = rewardString.length();
            if (comment.content.indexOf(rewardString) >= 0
                    && comment.content.length() > anchorLength) {
                int start = comment.content.indexOf(rewardString);
                spanString = comment.content.substring(start + anchorLength);
            } else if (comment.content.indexOf("Rewards") >= 0) {
                int start = comment.content.indexOf("Rewards");
                if (comment.content.length() > start + "Rewards".length()) {
                    spanString = comment.content.substring(start + "Rewards".length());
                }
            }
            
            // When the content lacks the label followed by a space, a thin space is added so the
            // message does not touch the name.
            if (comment.content.indexOf(rewardString + " ") < 0) {
                spannableStringBuilder.append(space);
            }
            
            // Marks where the message snippet begins, so the bracket search below skips the names
            // already in the builder.
            final int start = spannableStringBuilder.length();
            CharSequence formatString = SpanFormatter.buildSnippet(context, spanString, 0);
            spannableStringBuilder.append(formatString);
            // replace the "[...]" gift placeholder with the gift image
            if (!TextUtils.isEmpty(comment.parameter)) {
                // Malformed JSON in parameter just leaves the text without a gift image.
                JSONObject json;
                try {
                    json = new JSONObject(comment.parameter);
                } catch (Exception e) {
                    e.printStackTrace();
                    json = null;
                }
                if (json != null) {
                    // Both keys are required; the gift image replaces the first "[...]" range in
                    // the message snippet.
                    if (json.has("searchKey") && json.has("giftContent")) {
                        String searchKey = json.optString("searchKey");
                        if (!TextUtils.isEmpty(searchKey)) {
                            Bitmap bitmap = GiftUtil.loadGiftBitmap(searchKey);
                            ImageSpan sp = new ImageSpan(AppContext.getInstance(), bitmap, ImageSpan.ALIGN_BASELINE);
                            String giftShow = json.optString("giftContent", "");
                            if (!TextUtils.isEmpty(giftShow)) {
                                String str = spannableStringBuilder.toString();
                                // The first "[" at or after start and the next "]" after it; an
                                // index of -1 fails the checks below.
                                int bracketLeft = str.indexOf("[", start);
                                int braketRight = str.indexOf("]", bracketLeft);
                                if (bracketLeft > 0 && braketRight > 0) {
                                    // The placeholder must end within giftShow.length() characters
                                    // of start. Example: start 10, giftShow "[rose]" (6), brackets
                                    // at 12 and 15: 15 <= 16, so chars 12 to 15 become the image;
                                    // a "]" at 18 would be skipped.
                                    if (braketRight <= giftShow.length() + start) {
                                        spannableStringBuilder.setSpan(sp, bracketLeft, braketRight + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (comment.type != 3) {
            // With no reply target no prefix is added; non-clickable text still gets ": " after
            // the commenter name below.
            if (comment.toSdid == null || "0".equals(comment.toSdid) || comment.toSdid.equals("null")) {
                
            } else if (clickable) {
                SpannableString displayName = new SpannableString(SdidNameCache.getName(comment.toSdid, comment.toUserName));
                displayName.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.wine_timeline_base_color_blue)), 0, displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Clickable reply form: reply label, thin space, blue target name, optional VIP
                // icon, then ": ".
                spannableStringBuilder.append(context.getString(R.string.reply)).append(space).append(displayName);
                if (WineUser.isVip(comment.toSdid)) {
                    spannableStringBuilder.append(' ');
                    spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - 1, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                spannableStringBuilder.append(": ");
                
            } else {
                // Non-clickable reply form: thin space, reply label, thin space and plain target
                // name, with ": " added just below.
                spannableStringBuilder.append(space).append(context.getString(R.string.reply)).append(space).append(SdidNameCache.getName(comment.toSdid, comment.toUserName));
            }
            if (!clickable) {
                spannableStringBuilder.append(": ");
            }
            
            CharSequence str = SpanFormatter.buildSnippet(context, comment.content, 0);
            spannableStringBuilder.append(str);
        }
        
        return spannableStringBuilder;
    }
    
    /**
     * Plain form: starts with the commenter's display name.
     */
    public static SpannableStringBuilder buildCommentText(Context context, WineComment comment, String timelineSdid, String timelineUsername) {
        return buildSpannable(context, comment, timelineSdid, timelineUsername, false);
    }
    
    /**
     * Styled form: omits the commenter's name, colors the target name and adds the VIP icon where
     * it applies.
     */
    public static SpannableStringBuilder buildCommentTextClickable(Context context, WineComment comment, String timelineSdid, String timelineUsername) {
        return buildSpannable(context, comment, timelineSdid, timelineUsername, true);
    }
}
