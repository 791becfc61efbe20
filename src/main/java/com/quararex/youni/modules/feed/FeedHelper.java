/*
 * Static helpers for the feed module, with no shared state. They open the ZiyanZiyu view, or send
 * the user to registration when no own phone number is stored, and reset a stored pull key. They
 * remove SMS rows tagged youni_comment or youni_feed in the thread for address "zrobot_100", start
 * the comment editor, post a feed notification and rewrite thumbnail URLs. Both delete helpers
 * find rows by thread id, with the tag in both the protocol and service_center columns. They act
 * only on the newest match.
 */
package com.quararex.youni.modules.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.activities.ZyzyEditActivity;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.utils.AccountUtils;

public class FeedHelper {
    private final static String TAG = FeedHelper.class.getSimpleName();

    /**
     * Returns true on both branches. With no own phone number it opens YouniActivity with the
     * registration-forward extra and index 3. Otherwise it fires the VIEW_ZIYANZIYU action with
     * extra "type" fixed at 0 and with myPhone, falling back to the own number when myPhone is
     * null.
     */
    public static boolean viewZiyanZiyu(Context context, int type, String myPhone) {
        if (TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
            Intent intent = new Intent(context, YouniActivity.class);
            intent.putExtra("extra_forward_to_regist", true);
            intent.putExtra("param_youni_index", 3);
            // If YouniActivity is already in the task, the activities above it are finished
            // instead of a new copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } else {
            Intent myIntent = new Intent("com.quararex.youni.action.VIEW_ZIYANZIYU");
            myIntent.putExtra("type", 0);
            if (myPhone != null) {
                myIntent.putExtra("phone", myPhone);
            } else {
                myIntent.putExtra("phone", AccountUtils.getSelfPhoneNumber());
            }
            context.startActivity(myIntent);
            return true;
        }
    }

    /**
     * Stores -1 under "feed_comment_pull_key" in the UI preferences. commit() writes
     * synchronously, so the value is persisted when this method returns.
     */
    public static void resetCommentPullKey(Context context) {
        SharedPreferences prefs = PreferencesHelper.getUiPreferences(context);
        Editor editor = prefs.edit();
        editor.putLong("feed_comment_pull_key", -1);
        editor.commit();
    }

    public static int deleteCommentSms(Context context) {
        // getOrCreateThreadId creates a thread for the address when none exists, so the query
        // always has a thread id to filter on.
        long threadId = Telephony.Threads.getOrCreateThreadId(context, "zrobot_100");
        Uri deleteUri;
        int deleteCount = 0;
        Cursor mCursor = null;
        try {
            mCursor = context.getContentResolver().query(Uri.parse("content://sms/"), new String[] { "_id" },
                    "thread_id=? AND protocol=? AND service_center=?", new String[] {
                            threadId + "", "youni_comment", "youni_comment" }, "date desc");
            // Only the first row, the newest by "date desc", is deleted; older matching rows
            // remain. The result is 0 when nothing matched or the delete failed, otherwise the
            // provider's delete count.
            if (mCursor != null && mCursor.moveToNext()) {
                int smsId = mCursor.getInt(0);
                try {
                    deleteUri = Uri.withAppendedPath(Uri.parse("content://sms/"), smsId + "");
                    deleteCount = context.getContentResolver().delete(deleteUri, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return deleteCount;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. picId is sent as
     * "messageId" and messageId as "feedId". The editor's result comes back through
     * onActivityResult with request code 70.
     */
    public static void startCommentEdit(Context context, String picId, String messageId) {
        Intent i = new Intent(AppContext.getInstance(), ZyzyEditActivity.class);
        i.putExtra("action", 1);
        i.putExtra("messageId", picId);
        i.putExtra("feedId", messageId);
        ((Activity) context).startActivityForResult(i, 70);
    }

    /**
     * Same lookup as deleteCommentSms, with the youni_feed tag. When a row matches, it first
     * deletes the whole conversation for the thread, then the found SMS row. No outer catch here,
     * so a query exception reaches the caller; the finally block still closes the cursor.
     */
    public static void deleteFeedConversation(Context context) {
        long threadId = Telephony.Threads.getOrCreateThreadId(context, "zrobot_100");
        Cursor mCursor = null;
        try {
            Uri deleteUri;
            mCursor = context.getContentResolver().query(Uri.parse("content://sms/"), new String[] { "_id" },
                    "thread_id=? AND protocol=? AND service_center=?", new String[] { threadId + "",
                            "youni_feed", "youni_feed" }, "date desc");
            if (mCursor != null && mCursor.moveToNext()) {
                int smsId = mCursor.getInt(0);
                try {
                    deleteUri = Uri.withAppendedPath(Uri.parse("content://mms-sms/conversations"), threadId + "");
                    context.getContentResolver().delete(deleteUri, null, null);
                    deleteUri = Uri.withAppendedPath(Uri.parse("content://sms/"), smsId + "");
                    context.getContentResolver().delete(deleteUri, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    /**
     * An empty type with a positive count becomes a formatted description: type "" with
     * commentCount 3 gives isay_only_images_description formatted with 3. With an empty type and a
     * count of 0 or less, nothing is inserted.
     */
    public static void notifyFeed(String notificationText, String type, int commentCount, long timeStamp) {
        if (TextUtils.isEmpty(type) && commentCount > 0) {
            type = AppContext.getInstance().getResources()
                    .getString(R.string.isay_only_images_description, commentCount);
        }
        if (!TextUtils.isEmpty(type)) {
            FeedMessage mFeedMessage = new FeedMessage(AppContext.getInstance(), notificationText, type, timeStamp);
            NotificationHelper.insertFeedMessage(AppContext.getInstance(), mFeedMessage, false);
        }
    }

    /**
     * Replaces only the first "/thumbnail/" segment: "a/thumbnail/b.jpg" becomes
     * "a/original/b.jpg". A URL without that segment comes back unchanged, and a null url throws
     * NullPointerException at indexOf.
     */
    public static String toOriginalUrl(String url) {
        String remoteUrl = url;
        final String THUMBNAIL = "/thumbnail/";
        final String ORIGINAL = "/original/";
        final int THUMBNAIL_LENGTH = THUMBNAIL.length();
        int index = remoteUrl.indexOf(THUMBNAIL);
        if (index != -1) {
            StringBuilder sb = new StringBuilder(remoteUrl.substring(0, index));
            sb.append(ORIGINAL);
            sb.append(remoteUrl.substring(index + THUMBNAIL_LENGTH));
            remoteUrl = sb.toString();
        }
        return remoteUrl;
    }
}
