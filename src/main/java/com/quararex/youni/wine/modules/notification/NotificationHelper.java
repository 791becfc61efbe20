/*
 * Builds the display text for social notifications and manages the notification rows stored behind
 * WineNotificationTable.uri: counting unread ones, marking them read and deleting them. Methods
 * that change rows send the "action_new_wine_event" broadcast so listeners can refresh;
 * markAllPostNotificationsRead is the exception and only returns its count. It also opens the
 * user-list and detail screens with a shared set of intent extras, and caches one fetched resource
 * under the "key_feed_notification" key. On a read of the notification settings from version 4.5.0
 * on, it turns off the focus notification flag once. All members are static and hold no state
 * beyond stored preferences.
 */
package com.quararex.youni.wine.modules.notification;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.messageitem.WineMessage;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.providers.WineNotificationContracts.WineNotificationTable;
import com.quararex.youni.providers.WineResourceContracts.WineResourceTable;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.activity.WineNotificationDetailActivity;
import com.quararex.youni.wine.activity.WineUserListActivity;
import com.quararex.youni.wine.api.ResourceDetailRequest;
import com.quararex.youni.wine.api.ResourceListResponse;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.storage.ResourceDao;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationHelper {

    public static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Prefers the server-sent template: a Chinese locale uses w.text, and any other locale uses
     * w.textEn, falling back to w.text when it is empty. "{1}" in the template is replaced by
     * actorName, so "{1} liked your photo" with actorName "Ann" gives "Ann liked your photo". The
     * text is built from string resources chosen by eventSource, action and resourceType only when
     * no usable template remains.
     */
    public static String buildNotificationText(Context context, WineMessage w, String eventSource, String actorName,
            String action, String resourceType) {
        String ln = Locale.getDefault().getLanguage();
        String ln2 = ln.equals("zh") ? "zh" : "en";
        String localizedTemplate = ln2.equals("zh") ? w.text : (TextUtils.isEmpty(w.textEn) ? w.text : w.textEn);
        if (!TextUtils.isEmpty(localizedTemplate)) {
            String notificationText;
            String[] arrayOfArg = { localizedTemplate, actorName };
            if (arrayOfArg == null) {
                notificationText = null;
            } else if (arrayOfArg.length == 1) {
                notificationText = arrayOfArg[0];
            } else {
                notificationText = arrayOfArg[0];
                // Starts at 1 because element 0 is the template itself, so placeholder "{i}" takes
                // array element i.
                for (int i = 1; i < arrayOfArg.length; i++) {
                    // The placeholder is replaced literally; a null actorName becomes empty text.
                    notificationText = notificationText.replace("{" + i + "}", arrayOfArg[i] == null ? "" : arrayOfArg[i]);
                }
            }

            // An empty result also falls through to the resource-based text; for example, the
            // template "{1}" with an empty actorName gives "", which is not returned.
            if (!TextUtils.isEmpty(notificationText)) {
                return notificationText;
            }
        }

        // The parts usually combine as actor + role + what + targetType. For example, eventSource
        // "friend", action "like" and resourceType "image" give actorName followed by the like,
        // new-resource and image strings. An action or type matched by none of the branches leaves
        // its part empty.
        String what = "";
        String role = "";
        String targetType = "";

        //先对条目的what进行赋值
        if ("friend".equals(eventSource)) {
            what = context.getResources().getString(R.string.wine_notification_resource_new);
        } else if ("focus-post".equals(eventSource)) {
            what = context.getResources().getString(R.string.wine_notification_resource_your_focus);
        } else {
            what = context.getResources().getString(R.string.wine_notification_resource_yours);
        }

        //对action进行赋值
        if ("post".equals(action)) {
            role = context.getResources().getString(R.string.wine_notification_action_post);
        } else if ("forward".equals(action)) {
            role = context.getResources().getString(R.string.wine_notification_action_repost);
        } else if ("like".equals(action)) {
            role = context.getResources().getString(R.string.wine_notification_action_like);
        } else if ("comment".equals(action)) {
            if ("self-comment".equals(eventSource)) {
                role = context.getResources().getString(R.string.wine_notification_action_reply);
            } else {
                role = context.getResources().getString(R.string.wine_notification_action_comment);
            }
        } else if ("follow".equals(action)) {
            role = context.getResources().getString(R.string.wine_notification_action_follow);
        } else if ("rewards".equals(action)) {
            role = context.getResources().getString(R.string.wine_notification_action_award);
            // For rewards, what switches to the "you" string, but the rewards return below uses
            // only actorName and role, so what only shows up here when eventSource is
            // "focus-post".
            what = context.getResources().getString(R.string.wine_notification_resource_you);
        }

        // "self-comment" forces the comment type whatever resourceType says.
        if ("self-comment".equals(eventSource)) {
            targetType = context.getResources().getString(R.string.wine_notification_resource_type_comment);
        } else if ("text".equals(resourceType)) {
            targetType = context.getResources().getString(R.string.wine_notification_resource_type_text);
        } else if ("image".equals(resourceType)) {
            targetType = context.getResources().getString(R.string.wine_notification_resource_type_image);
        } else if ("video".equals(resourceType)) {
            targetType = context.getResources().getString(R.string.wine_notification_resource_type_video);
        } else if ("user".equals(resourceType)) {
            targetType = context.getResources().getString(R.string.wine_notification_resource_type_user);
        }

        // Checked before any action test, so a focus-post event never includes the actor name.
        if ("focus-post".equals(eventSource)) {
            what = what + targetType + context.getResources().getString(R.string.wine_notification_focus_post_has_new);
            return what;
        }

        // The order of these returns matters: a post action returns here even when resourceType is
        // "user", and only after that do follow actions or user resources use the formatted
        // new-follow string with actorName as its argument.
        if ("post".equals(action)) {
            return actorName + role + what + targetType;
        }
        if ("follow".equals(action) || "user".equals(resourceType)) {
            return context.getResources().getString(R.string.wine_notification_new_follow, actorName);
        }

        if ("rewards".equals(action)) {
            return actorName + role;
        } else {
            String result = actorName + role + what + targetType;
            return result;
        }
    }

    /**
     * The application context must be an AppContext, since it is cast directly.
     */
    public static void resetNotificationCache(Context context) {
        ((AppContext) context.getApplicationContext()).getSettingsApi().flushPending();
    }

    public static void resetUnreadPostCount() {
        // The count is stored as the text "0".
        AppContext.putPreference("wine_notification_unread_post_count", "0");
    }

    public static void clearAllNotifications(Context context) {
        // A null selection deletes every row; the unread id list is emptied to match, and the
        // broadcast tells listeners to refresh.
        context.getContentResolver().delete(WineNotificationTable.uri, null, null);
        AppContext.putPreference("wine_notification_unread_noti_ids", "");
        context.sendBroadcast(new Intent("action_new_wine_event"));
    }

    /**
     * Uses the same extras as openNotificationDetail, plus the current account number under
     * "user_sdid".
     */
    public static void openUserList(Context context, String resourceId, String action, String resourceName, String notiId) {
        Intent intent = new Intent(context, WineUserListActivity.class);
        intent.putExtra("user_sdid", AccountUtils.getNumAccount());
        intent.putExtra("wine_resource_id", resourceId);
        intent.putExtra("wine_action", action);
        intent.putExtra("wine_resource_name", resourceName);
        intent.putExtra("wine_noti_id", notiId);
        context.startActivity(intent);
    }

    public static void openNotificationDetail(Context context, String resourceId, String action, String resourceName,
            String notiId) {
        Intent intent = new Intent(context, WineNotificationDetailActivity.class);
        intent.putExtra("wine_resource_id", resourceId);
        intent.putExtra("wine_action", action);
        intent.putExtra("wine_resource_name", resourceName);
        intent.putExtra("wine_noti_id", notiId);
        context.startActivity(intent);
    }

    /**
     * Sends a detail request for one id through RequestDispatcher.sendSync and uses its return
     * value directly. Only a zero result code with exactly one resource counts as success. An
     * empty, multi-item or failed response gives null and leaves the cache untouched.
     */
    public static WineResource fetchFeedNotification(Context context, String resourceId) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<String> ids = new ArrayList<String>();
        ResourceListResponse response = (ResourceListResponse) RequestDispatcher.sendSync(ResourceDetailRequest
                .newResourceDetail(new String[] { resourceId }), context);
        if (response.getResultCode() == 0) {
            ArrayList<WineResource> resources = response.getResults();
            if (resources != null && resources.size() == 1) {
                WineResource resource = resources.get(0);
                // Deleting any existing row for this id and key before the insert keeps a single
                // cached copy per resource.
                context.getContentResolver().delete(WineResourceTable.uri, "resource_id=? AND key =?",
                        new String[] { resourceId, "key_feed_notification" });
                ResourceDao.bulkInsertResources(context, "key_feed_notification", resources);
                return resource;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Counts rows that are unread and whose action is not post or forward, the same action filter
     * the notification list uses. A null cursor or any exception gives 0, and the cursor is closed
     * on every path.
     */
    public static int countUnreadNotifications(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(WineNotificationTable.uri,
                    new String[] { "event_resource_id" }, "read != 1 and event_action not in('post','forward')",
                    null, null);
            if (cursor != null)
                return cursor.getCount();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A notiId of "-1" is ignored. A null or empty notiId leaves the where clause null, which
     * marks every notification read; the fragment's set-all-read item relies on this. The
     * broadcast is sent only when at least one row was updated.
     */
    public static void markNotificationRead(Context context, String notiId) {
        if (context == null) {
            return;
        }
        if ("-1".equals(notiId)) {
            return;
        }

        // mark notification as read
        ContentValues values = new ContentValues();
        values.put("read", 1);
        String whereClause = null;
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(notiId)) {
            whereClause = "_id=?";
            whereArgs = new String[] { notiId };
        }
        int count = context.getContentResolver().update(WineNotificationTable.uri, values, whereClause, whereArgs);
        if (count > 0) {
            context.sendBroadcast(new Intent("action_new_wine_event"));
        }
    }

    /**
     * Marks every notification about one resource as read; a null context or an empty id does
     * nothing, and the broadcast is sent only when rows changed.
     */
    public static void markResourceNotificationsRead(Context context, String resourceId) {
        if (context == null || TextUtils.isEmpty(resourceId)) {
            return;
        }

        // mark notification as read
        ContentValues values = new ContentValues();
        values.put("read", 1);
        String whereClause = null;
        whereClause = "event_resource_id=?";

        int count = context.getContentResolver().update(WineNotificationTable.uri, values, whereClause,
                new String[] { resourceId });
        if (count > 0) {
            context.sendBroadcast(new Intent("action_new_wine_event"));
        }

    }

    /**
     * Marks unread post notifications read and returns how many rows changed, without sending a
     * broadcast. The selection compares read with the text '0'.
     */
    public static int markAllPostNotificationsRead(Context context) {
        Uri uri = WineNotificationTable.uri;
        ContentValues cv = new ContentValues();
        cv.put("read", "1");
        return context.getContentResolver().update(
                uri,
                cv,
                "event_action ='post' and read ='0'", null);
    }

    /**
     * Returns the stored settings JSON. While the flag "tag_change_notication_default" (default
     * true) is set and the app version is at least 4.5.0, it turns off wineEnableFocusNotify,
     * saves the JSON, clears the flag and returns the rewritten JSON. Below 4.5.0 the flag stays
     * set, so the change still runs after an upgrade.
     */
    public static String getNotificationSettings() {

        //从4.5.0开始，关注的通知默认不要打开
        String value = AppContext.getPreference("wine_notification_settings", "");
        SharedPreferences sharedPreferences = AppContext.getInstance().getSharedPreferences("wine_settings",
                Context.MODE_PRIVATE);
        boolean tag = sharedPreferences.getBoolean("tag_change_notication_default", true);
        if (tag) {
            String versionNow = UserAgentUtils.versionName;
            // Each dot-separated part is compared as a number, so "10.0.0" sorts after "4.5.0".
            if (compareVersion(versionNow, "4.5.0") >= 0) {
                try {
                    JSONObject jSONObject = new JSONObject(value);
                    boolean enableWineFocusNotify = jSONObject.optBoolean("wineEnableFocusNotify", false);
                    if (enableWineFocusNotify) {
                        // The changed JSON is also written back to the stored preference.
                        jSONObject.putOpt("wineEnableFocusNotify", false);
                        AppContext.putPreference("wine_notification_settings", jSONObject.toString());
                    }
                    // The flag is cleared even when focus notify was already off, so this rewrite
                    // path runs only once.
                    sharedPreferences.edit().putBoolean("tag_change_notication_default", false).commit();
                    return jSONObject.toString();
                } catch (JSONException e) {
                    String tagName = TAG;
                    String msg = "getWineNoticationSetting error:" + e.getMessage();
                    DebugLog.log();
                    new JSONObject();
                }

            }
        }

        return value;
    }

    /**
     * Returns the difference of the first unequal numeric part, so only its sign means anything:
     * compareVersion("4.10", "4.5.0") is 10 - 5 = 5. Missing parts count as 0, so "4.5" equals
     * "4.5.0".
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = versionPart(pa, i) - versionPart(pb, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        // Keeps only the leading digits, so "3rc1" gives 3 and a part with no leading digit counts
        // as 0; a digit run too large for int makes parseInt throw.
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

}
