/*
 * Runs the startup sequence for the main activity and returns a map of string flags that tell the
 * activity which follow-up UI to show. `initialize()` does one-time setup first: a launcher
 * shortcut and the registration routing. It then picks at most one redirect (splash, desktop guide
 * or the wine screens), and only if none of them fires does it run a long list of maintenance
 * jobs, each throttled by a timestamp or version code kept in shared preferences. Two instance
 * fields carry the backup-reminder state from `initialize()` into the dialog Runnable it posts to
 * the UI thread. The two dialog fragments are standalone and read only preferences and app version
 * data.
 */
package com.quararex.youni.main;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.api3.QpPrefs;
import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.SharedPreferencesDatabaseImpl;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.InviteHelper;
import com.quararex.youni.modules.LocationReporter;
import com.quararex.youni.modules.archive.ArHelper;
import com.quararex.youni.modules.backup.BackUpContactSelectActivity;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.minipage.MiniPageManager;
import com.quararex.youni.modules.plugin.PluginAdHandler;
import com.quararex.youni.modules.settings.NotificationSoundDefaults;
import com.quararex.youni.modules.splash.SplashActivity;
import com.quararex.youni.modules.sprite.setting.DesktopYouniGuideActivity;
import com.quararex.youni.modules.sprite.setting.SpriteSettings;
import com.quararex.youni.net.AccountKeyRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.DeviceInfoRequest;
import com.quararex.youni.net.ObjectResultResponse;
import com.quararex.youni.net.DeviceInfoResponse;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.stats.DataCollector;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.update.UpdateInfo;
import com.quararex.youni.update.UpdateManager2;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.modules.guide.WineGuideActivity;
import com.quararex.youni.wine.modules.publish.PublishManager;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each delegate is bound to one activity for its whole life. Every redirect, UI-thread post and
 * dialog it produces goes through that activity.
 */
public final class YouniInitializeDelegate {

    /**
     * Used as the Context for dialogs, toasts, broadcasts and backup preferences, and as the
     * target that is finished when a redirect fires.
     */
    YouniActivity activity;

    public YouniInitializeDelegate(YouniActivity activity) {
        this.activity = activity;
    }

    /**
     * All navigation in this class goes through here, including the backup dialog's positive
     * button. The new screen is started from the bound activity, not from the application context.
     */
    final void startIntent(Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Returns an empty map when registration routing or a redirect takes over. Otherwise it may
     * hold "show_readme" and "sms_backup" set to "true", and it always holds
     * "more_fragment_update" set to "0" or "1". The maintenance steps run only on the path where
     * no redirect fired.
     */
    public final HashMap<String, String> initialize() {
        HashMap <String, String>   extras = new HashMap<String, String>();
        // `StartupHelper` runs before anything else, so every later step sees whatever state it
        // sets up.
        StartupHelper startupHelper = new StartupHelper();
        startupHelper.run();

        // The "is_create_short_cut" flag in the "ui" preferences makes the shortcut block run at
        // most once per preferences store.
        SharedPreferences ui = PreferencesHelper.getPreferencesNamed(AppContextHolder.getContext(), "ui");
        if (!ui.getBoolean("is_create_short_cut", false)) {
            String i = Build.DISPLAY;
            // `z` is false only when `Build.DISPLAY` contains either of the two marker strings. A
            // null display string leaves `z` true, so the shortcut is still attempted.
            boolean z = i != null && (i.contains("MIUI") || i.contains("libra_mione")) ? false : true;
            // No broadcast is sent when `ConversationRefresher` reports that a launcher shortcut
            // already exists.
            if (z && !ConversationRefresher.hasLauncherShortcut()) {
                Context context = AppContextHolder.getContext();
                // This inner intent is what the shortcut launches. It is a MAIN/LAUNCHER intent
                // for `YouniActivity` in a new task, reset if needed, so tapping the shortcut
                // behaves like the app icon.
                Intent intent_tmp = new Intent();
                intent_tmp.addCategory("android.intent.category.LAUNCHER");
                intent_tmp.setAction("android.intent.action.MAIN");
                intent_tmp.setComponent(new ComponentName(AppContextHolder.getContext(), YouniActivity.class.getName()));
                intent_tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_tmp.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The outer intent is the launcher install request. It carries the inner intent,
                // the app name and the icon resource, and "duplicate" false asks the launcher not
                // to add a second copy.
                Intent intent = new Intent();
                intent.putExtra("android.intent.extra.shortcut.INTENT", intent_tmp);
                intent.putExtra("android.intent.extra.shortcut.NAME", AppContextHolder.getContext().getString(R.string.app_name));
                intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(AppContextHolder.getContext(), R.drawable.icn_youni));
                intent.putExtra("duplicate", false);
                if (!TextUtils.isEmpty("com.android.launcher.action.INSTALL_SHORTCUT"))
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(intent);
            }
            // The flag is written even when the broadcast was skipped, so devices that match the
            // marker check are not asked again on later launches.
            SharedPreferences.Editor edit = ui.edit();
            edit.putBoolean("is_create_short_cut", true);
            edit.commit();
        }
        // Defaults to true when the key has never been written, so a fresh install is treated as a
        // first open.
        boolean isFirstOpen = SharedPreferencesDatabaseImpl.getInstance().getBoolean("first_open", true);
        // When `checkAndRoute` returns true, registration has taken over navigation and the whole
        // block is skipped, so the method returns the empty map.
        if (!RegisterManager.getInstance().checkAndRoute(activity, isFirstOpen)) {
            Intent intent = activity.getIntent();
            // The splash screen is considered only for a plain ACTION_MAIN launch. Shortcut,
            // notification and wine intents skip it.
            boolean isMainIntent = intent != null && Intent.ACTION_MAIN.equals(intent.getAction());
            boolean showSplash = false;
            if (isMainIntent) {
                SharedPreferences sp = AppContextHolder.getContext().getSharedPreferences("splash_setting", Context.MODE_PRIVATE);
                long currentTime = System.currentTimeMillis();
                long startTime = sp.getLong("start_time", 0);
                long endTime = sp.getLong("end_time", 0);
                // The window is inclusive at both ends. With nothing stored, start and end are
                // both 0, so any real current time fails the upper bound and no splash is shown.
                boolean isInTimeRange = currentTime >= startTime && currentTime <= endTime;
                // A positive "leave_count" is required, but nothing here decrements it.
                boolean hasRemainingLeaveCount = sp.getInt("leave_count", 0) > 0;
                if (isInTimeRange && hasRemainingLeaveCount) {
                    String imagePath = sp.getString("splash_image_path", null);
                    if (!TextUtils.isEmpty(imagePath)) {
                        File localFile= new File(imagePath);
                        // The stored path must point to an existing, readable file. An empty or
                        // missing path leaves `showSplash` false.
                        showSplash = localFile.exists() && localFile.canRead();
                    }
                }
            }
            // `handled` chains the redirects in order: splash, then the desktop guide, then the
            // wine intent. The first one that fires stops the others and all maintenance below.
            boolean handled;
            if (showSplash){
                startIntent(new Intent(activity, SplashActivity.class));
                // The activity finishes after handing off to the splash, so pressing back does not
                // return to it.
                activity.finish();
                handled = true;
            }else {
                handled = false;
            }

            if (!handled) {
                // Only a returned launch count of exactly 1 opens the desktop guide. Any other
                // value falls through to the next check.
                int launchCount = SpriteSettings.advanceOpenTimes(SpriteSettings.getSettingsPrefs(AppContextHolder.getContext()));
                if (launchCount == 1) {
                    startIntent(new Intent(activity, DesktopYouniGuideActivity.class));
                    activity.finish();
                    handled = true;
                } else {
                    handled = false;
                }
            }

            // `handleWineIntent` is evaluated only when no earlier redirect fired. If it returns
            // true, all remaining maintenance is skipped for this launch.
            if (!handled && !handleWineIntent(activity.getIntent())) {
                // The pending flag is cleared before the extra is set, so the readme is requested
                // only once per pending state.
                if (RegisterManager.getInstance().getReadMePending()) {
                    RegisterManager.getInstance().clearReadMePending();
                    extras.put("show_readme", "true");

                }
                // `runOnUiThread` runs the Runnable at once when already on the UI thread and
                // posts it otherwise, so the location request is always made on the UI thread.
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                new LocationReporter(activity.getApplicationContext()).requestLocationUpdate();
                            }
                        }
                );
                // This resets the "temp_youni_call_activity" preference to "0" on every normal
                // launch.
                AppContext.putPreference("temp_youni_call_activity", "0");
                activity.setVolumeControlStream(2);
                ArHelper.checkArchiveReminder(AppContextHolder.getContext());
                // The flag is stored as the string "true" or "false". `restoreAll` runs only while
                // it parses as false, and the flag is set to true right after.
                if (!Boolean.parseBoolean(AppContext.getPreference("local_storage_restored", "false"))) {
                    BackupRestoreHelper.restoreAll(AppContextHolder.getContext());
                    AppContext.putPreference("local_storage_restored", String.valueOf(true));
                }
                // The invite-tip bookkeeping runs once per normal launch. See `checkInviteTip` for
                // how days are counted.
                checkInviteTip();
                Intent broadcastIntent = new Intent("com.quararex.youni.action.INIT_LAST_BACKUP_INFO");
                AppContextHolder.getContext().sendBroadcast(broadcastIntent);
                // The flag is reset on every pass, so it is true only when this launch decided
                // that a backup reminder was due.
                backupCheckPending = false;
                // All contact-backup logic needs a known self phone number. Without one, neither
                // auto backup nor the reminder runs.
                if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                    if (ContactBackupRestore.getAutoSync() != 0) {
                        // automatic backup at most once a week
                        long now = System.currentTimeMillis();
                        // 604800000 ms is 7 days. The timestamp is stored as a string and defaults
                        // to "0", so the first launch with auto sync on always qualifies because
                        // now minus 0 exceeds a week.
                        if (now - Long.parseLong(AppContext.getPreference("auto_backup_timestamp", "0")) >= 604800000L) {
                            // The timestamp is written before the broadcast, so a launch within
                            // the next 7 days will not trigger another backup even if this one
                            // fails.
                            AppContext.putPreference("auto_backup_timestamp", String.valueOf(now));
                            if (ContactBackupRestore.getAutoSync() != 0) {
                                // The auto-backing-up flag is set before the broadcast, so
                                // whatever receives BACKUP_CONTACTS can see it.
                                ContactBackupRestore.setAutoBackingUp(1);
                                Intent backupContactsIntent = new Intent("com.quararex.youni.action.BACKUP_CONTACTS");
                                activity.sendBroadcast(backupContactsIntent);
                            }
                        }
                    } else {
                        // `activityTime` is measured from the last backup timestamp. If that
                        // timestamp is 0, `activityTime` equals now and always passes the
                        // threshold below.
                        long activityStart = ContactBackupRestore.getBackupTimestamp(activity);
                        long lastCheckTime = ContactBackupRestore.getLongPref(activity, "last_check_time", 0l);
                        long now = System.currentTimeMillis();
                        long activityTime = now - activityStart;
                        long timeSinceLastCheck = now - lastCheckTime;
                        // On the first check, the time is seeded to 19 days ago (1641600000 ms),
                        // one day short of the 20-day threshold (1728000000 ms). So the first
                        // reminder can come about one day later: now minus (now minus 19d) becomes
                        // 20d after one more day.
                        if (lastCheckTime == 0l) {
                            saveLastCheckTime(now - 1641600000L);
                        } else if (timeSinceLastCheck >= 1728000000L
                                && activityTime >= 1728000000L) {
                            // The check time is saved before counting contacts, so the reminder is
                            // not re-evaluated for another 20 days even when the count turns out
                            // to be zero.
                            saveLastCheckTime(now);
                            backupCheckPending = true;
                            // The count is kept in a field because the anonymous Runnable below
                            // reads it later on the UI thread.
                            backupContactCount = ContactBackupRestore.countContacts(activity);
                            // With no contacts there is nothing to back up, so no dialog is
                            // posted.
                            if (backupContactCount > 0) {
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // If the activity is finishing by the time the
                                                // Runnable runs, no dialog is built, because showing
                                                // it on a finishing activity would fail.
                                                if (!activity.isFinishing()) {
                                                    long lastTime = ContactBackupRestore.getBackupTimestamp(activity);
                                                    String msg = null;
                                                    // A backup timestamp of 0 means no previous backup,
                                                    // so the message variant without a date is used.
                                                    if (lastTime != 0) {
                                                        msg = ContactBackupRestore.format(
                                                                activity.getString(R.string.check_backup_msg_with_time),
                                                                ContactBackupRestore.formatDate(lastTime),
                                                                backupContactCount);
                                                    } else {
                                                        msg = activity.getString(R.string.check_backup_msg, backupContactCount);
                                                    }
                                                    YNAlertDialog.Builder b = new YNAlertDialog.Builder(activity);
                                                    b.setIcon(R.drawable.ic_dialog_info);
                                                    b.setMessage(R.string.check_backup_title);
                                                    b.setTitle(msg);
                                                    b.setPositiveButton(R.string.check_backup_btn_go_backup,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    Intent backupintent = new Intent(activity, BackupActivity.class);
                                                                    // The "backup_now" extra is set so `BackupActivity`
                                                                    // knows the user asked for an immediate backup from
                                                                    // this reminder.
                                                                    backupintent.putExtra("backup_now", true);
                                                                    startIntent(backupintent);
                                                                }
                                                            });
                                                    b.setNegativeButton(R.string.check_backup_btn_later, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            // Choosing "later" only shows a toast. The next
                                                            // reminder still waits for the saved 20-day
                                                            // interval.
                                                            Toast.makeText(activity, R.string.check_backup_later_msg,
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    b.show();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                // The server-side SMS backup notice is handled only for accounts with a phone
                // number.
                if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                    String objectId = AppContext.getPreference("key_sms_bs_last_backup_info_in_server", null);
                    boolean shown = SharedPreferencesDatabaseImpl.getInstance().getBoolean("key_sms_bs_last_backup_info_in_server_already_shown", false);
                    // This branch runs only when an object id is stored and the notice was never
                    // shown. It marks the notice as shown, sets the "sms_backup" extra and blanks
                    // the id, so the prompt appears once.
                    if (!TextUtils.isEmpty(objectId) && !shown) {
                        SharedPreferencesDatabaseImpl
                                .getInstance()
                                .edit()
                                .putBoolean("key_sms_bs_last_backup_info_in_server_already_shown",
                                        true).commit();
                        extras.put("sms_backup", "true");
                        AppContext.putPreference("key_sms_bs_last_backup_info_in_server", "");
                    } else {
                        // When there is no unshown object id, an init broadcast is sent instead so
                        // the SMS backup state can be loaded elsewhere.
                        Intent broadcastIntent2 = new Intent("com.quararex.youni.action_sms_bs_init");
                        AppContextHolder.getContext().sendBroadcast(broadcastIntent2);
                    }
                }
                // The mini page is fetched only when no cached profile info is stored in the UI
                // preferences. The completion callback recomputes the profile percentage.
                if (TextUtils.isEmpty(PreferencesHelper.getUiPreferences(AppContextHolder.getContext())
                        .getString("minipage_my_profile_info", ""))) {
                    MiniPageManager.fetchMiniPage(AppContextHolder.getContext(), AccountUtils.getSelfPhoneNumber(),
                            true, new Runnable() {
                                @Override
                                public void run() {
                                    MyProfileActivity.savePercentage(AppContextHolder.getContext());
                                }
                            });
                }
                // `refreshFriendsList` is a no-op without a phone number, so it is safe to call
                // here unconditionally.
                refreshFriendsList();
                // Module initialization and notification sound defaults run on every normal
                // launch, after the friends refresh has been requested.
                ConversationRefresher.initModules(AppContextHolder.getContext());
                NotificationSoundDefaults.initNotificationDefaults(AppContextHolder.getContext());

                // The switch list is requested at most once per calendar day, and again whenever
                // the app version changes. See `shouldFetchSwitchList`.
                if (shouldFetchSwitchList()) {
                    // Both query keys are hex digests of the app label bytes combined with an
                    // account string. One uses the account number and the other the self phone
                    // number.
                    byte[] keypart = AppInfo.getAppLabel(AppContext.getInstance());
                    String key1 = CryptoUtils.toHex(CryptoUtils.digest(keypart, AccountUtils.getNumAccount().getBytes()));
                    String key2 = CryptoUtils.toHex(CryptoUtils.digest(keypart, AccountUtils.getSelfPhoneNumber().getBytes()));
                    AccountKeyRequest request = new AccountKeyRequest(key1, key2);
                    // The callback acts only on HTTP 200 with result code 0 and a non-null result
                    // object. Any other response is silently ignored.
                    HttpCallback<AccountKeyRequest, ObjectResultResponse> callback = new HttpCallback<AccountKeyRequest, ObjectResultResponse>() {
                        @Override
                        public void onResponse(HttpRequest<AccountKeyRequest> request,
                                               HttpResponse<ObjectResultResponse> response) {
                            ObjectResultResponse resp = response.getMessage();
                            if (resp != null) {
                                try {
                                    if (response.getStatusCode() == 200
                                            && resp.getResultCode() == 0) {
                                        JSONObject result = resp.getResult();
                                        if (result != null) {
                                            // "update_time" is added to the saved JSON because
                                            // `shouldFetchSwitchList` reads it to limit fetches to
                                            // one per day.
                                            result.put("update_time", System.currentTimeMillis());
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("SWITCH_LIST", result.toString());
                                            try {
                                                // The app version code is saved with the list, so
                                                // installing a new version forces a refetch even on
                                                // the same day.
                                                editor.putInt("SWITCH_LIST_VERSION_CODE",
                                                        AppContextHolder
                                                                .getContext()
                                                                .getPackageManager()
                                                                .getPackageInfo(
                                                                        AppContextHolder.getContext().getPackageName(), 0).versionCode);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            // The raw list is committed before any of the per-key
                                            // handling below. A later JSONException stops the key
                                            // handling, but the list stays saved.
                                            editor.commit();
                                            if (result.has("intercept_system_sms")) {
                                                // `getJSONObject` throws if the value is not an
                                                // object. The outer catch then skips every key
                                                // handled after this one.
                                                JSONObject obj = result.getJSONObject("intercept_system_sms");
                                                if (obj != null) {
                                                    String interceptJsonString = obj.toString();
                                                    Intent broadcastIntent = new Intent("action_update_intercept_setting");
                                                    broadcastIntent.putExtra("intercept_system_sms", interceptJsonString);
                                                    AppContextHolder.getContext().sendBroadcast(broadcastIntent);
                                                }
                                            }
                                            if (result.has("disable_intercept_device")) {
                                                String disableDevices = result.optString("disable_intercept_device");
                                                if (!TextUtils.isEmpty(disableDevices)) {
                                                    Intent broadcastIntent = new Intent("action_disable_intercept_device_updated");
                                                    broadcastIntent.putExtra("disable_devices", disableDevices);
                                                    AppContextHolder.getContext().sendBroadcast(broadcastIntent);
                                                }
                                            }
                                            if (result.has("network_monitor_count")) {
                                                // `getInt` throws on a non-numeric value, which
                                                // aborts all following key handling through the
                                                // outer catch.
                                                int monitorCount = result.getInt("network_monitor_count");
                                                // Stored as "<current millis>|<count>". For example,
                                                // a count of 3 saved at time T becomes "T|3".
                                                AppContext.putPreference("network_monitor_time_count", System.currentTimeMillis() + "|" + monitorCount);
                                            }
                                            if (result.has("show_sharedfriends")) {
                                                int show = result.getInt("show_sharedfriends");
                                                SharedPreferences newuiPrefs = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());
                                                SharedPreferences.Editor newuiEditor = newuiPrefs.edit();
                                                // Only 1 or 0 changes the stored value. Any other
                                                // number leaves the previous setting, and the commit
                                                // then writes nothing new.
                                                if (show == 1) {
                                                    newuiEditor.putBoolean("show_sharedfriends", true);
                                                } else if (show == 0) {
                                                    newuiEditor.putBoolean("show_sharedfriends", false);
                                                }
                                                newuiEditor.commit();
                                            }
                                            if (result.has("news_menu")) {
                                                // The news menu has its own try block, so a
                                                // malformed value here does not stop the keys
                                                // handled after it. An empty array is not stored.
                                                try {
                                                    JSONArray jsonArray = result.getJSONArray("news_menu");
                                                    if (jsonArray != null) {
                                                        if (jsonArray.length() > 0) {
                                                            SharedPreferences newsPrefs = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());
                                                            SharedPreferences.Editor newsEditor = newsPrefs.edit();
                                                            newsEditor.putString("news_menu", jsonArray.toString());
                                                            newsEditor.commit();
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (result.has("weibo_server")) {
                                                // `optString` returns an empty string for a null or
                                                // missing value, and an empty value is never
                                                // written.
                                                String weiboServer = result.optString("weibo_server");
                                                if (!TextUtils.isEmpty(weiboServer)) {
                                                    SharedPreferences weiboPrefs = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());
                                                    SharedPreferences.Editor weiboEditor = weiboPrefs.edit();
                                                    weiboEditor.putString("weibo_server", weiboServer);
                                                    weiboEditor.commit();
                                                }

                                            }
                                            if (result.has("rewards_comment_min_count")) {
                                                // `optInt` yields 0 when the value is not numeric,
                                                // and that 0 is stored.
                                                int commentMinCount = result.optInt("rewards_comment_min_count");
                                                SharedPreferences wrapperPrefs = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());
                                                SharedPreferences.Editor wrapperEditor = wrapperPrefs.edit();
                                                wrapperEditor.putInt("rewards_comment_min_count", commentMinCount);
                                                wrapperEditor.commit();
                                            }

                                            if (result.has("url_for_feed")) {
                                                String urlForFeed = result.optString("url_for_feed");
                                                if (!TextUtils.isEmpty(urlForFeed)) {
                                                    SharedPreferences wrapperPrefs = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());
                                                    SharedPreferences.Editor wrapperEditor = wrapperPrefs.edit();
                                                    wrapperEditor.putString("url_for_feed", urlForFeed);
                                                    wrapperEditor.commit();
                                                }
                                            }
                                            // The whole result object is passed to the invite,
                                            // data-collection and private-feed helpers, which pick
                                            // out their own keys.
                                            InviteHelper.saveInviteConfig(AppContextHolder.getContext(), result);
                                            DataCollector.applyConfig(AppContextHolder.getContext(), result);
                                            SharedPreferences newuiPrefs = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());

                                            // If the server sends the key, it is stored. If the
                                            // key is absent, any old stored value is removed, so
                                            // the server can switch the setting off by omitting
                                            // it.
                                            if (result.has("deposit_banklist_single_switch")) {
                                                try {
                                                    int bankSwitch = result.getInt("deposit_banklist_single_switch");
                                                    newuiPrefs.edit()
                                                            .putInt("deposit_banklist_single_switch", bankSwitch)
                                                            .commit();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (newuiPrefs.contains("deposit_banklist_single_switch")) {
                                                newuiPrefs.edit().remove("deposit_banklist_single_switch").commit();
                                            }

                                            PublishManager.applyPrivateFeedConfig(AppContextHolder.getContext(), result);

                                            SharedPreferences newSharedPreferences = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());

                                            // Same pattern: a present key is stored as a long, and
                                            // an absent key clears any previously stored range.
                                            if (result.has("reward_near_visible_range")) {
                                                try {
                                                    long rangeMeters = result.getLong("reward_near_visible_range");
                                                    newSharedPreferences.edit()
                                                            .putLong("reward_near_visible_range", rangeMeters)
                                                            .commit();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (newSharedPreferences.contains("reward_near_visible_range")) {

                                                newSharedPreferences.edit().remove("reward_near_visible_range").commit();

                                            }

                                            // Both cash limits go into `QpPrefs` and are written
                                            // only when they are non-empty strings.
                                            if (result.has("cash_limit_of_forward_reward")) {
                                                String limitTransfer = result.optString("cash_limit_of_forward_reward");
                                                if (!TextUtils.isEmpty(limitTransfer)) {
                                                    AppContextHolder.getContext();
                                                    QpPrefs.putString("cash_limit_of_forward_reward", limitTransfer);
                                                }
                                            }
                                            if (result.has("cash_limit_of_help_reward")) {

                                                String limitHelp = result.optString("cash_limit_of_help_reward");
                                                if (!TextUtils.isEmpty(limitHelp)) {
                                                    AppContextHolder.getContext();
                                                    QpPrefs.putString("cash_limit_of_help_reward", limitHelp);
                                                }
                                            }
                                            if (result.has("is_show_share_for_weibo_weixin")) {
                                                // `optInt` defaults to 1 when the value is not
                                                // numeric. Only a value of 1 makes the flag true.
                                                boolean isShareVisible = result.optInt("is_show_share_for_weibo_weixin", 1) == 1;
                                                AppContextHolder.getContext();
                                                QpPrefs.putBoolean("publish_rewards_weibo_plus", isShareVisible);
                                            }
                                            if (result.has("gift_update_check_interval")) {
                                                // The fallback is 3 * 3600 * 1000 = 10800000 ms,
                                                // used when the value is not numeric. It is stored
                                                // under a different key, "gift_update_min_interval".
                                                long intervalMillis = result.optLong("gift_update_check_interval", 3 * 3600 * 1000);
                                                AppContextHolder.getContext();
                                                QpPrefs.putLong("gift_update_min_interval", intervalMillis);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e, String msg) {
                            e.printStackTrace();
                        }
                    };
                    Context context = AppContextHolder.getContext();
                    // A GET URL is built with the request's query string, and the content type is
                    // set to form-encoded.
                    String url = "http://switch.apps.example/services/switch/list?" + request.buildQuery();
                    HttpRequest<AccountKeyRequest> httpRequest = new HttpRequest<AccountKeyRequest>(url);
                    httpRequest.setParams((Object[]) null);
                    httpRequest.setMessage(request);
                    httpRequest.setContentType("application/x-www-form-urlencoded");
                    httpRequest.setMethod("GET");
                    HttpAsyncTask task = new HttpAsyncTask(context);
                    task.setListener(callback);
                    // The request runs asynchronously, so the callback above fires after
                    // `initialize()` has returned.
                    task.execute(new HttpRequest[]{httpRequest});
                    // The banner broadcast is sent right after the fetch starts. It does not wait
                    // for the switch list response.
                    Intent broadcastIntent3 = new Intent("com.quararex.youni.getBanner");
                    AppContextHolder.getContext().sendBroadcast(broadcastIntent3);
                }
                DeviceInfo info = new DeviceInfo(AppContextHolder.getContext());

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
                // `lastVersion` is read before it is updated further down. The market and update
                // checks depend on seeing the previous launch's version.
                int lastVersion = prefs.getInt("youni_last_version", 0);
                int updateVersionCode = prefs.getInt("update_versioncode", 0);
                boolean call_market_success = prefs.getBoolean("update_notification_after_market", false);
                // This flag marks that the user was sent to the app market for an update, and it
                // is checked on the next launch.
                if (call_market_success) {
                    // A changed version, or no recorded version, means the update went through, so
                    // success is recorded and the flags stay set.
                    if (lastVersion == 0 || info.appVersion.versionCode != lastVersion) {
                        prefs.edit().putBoolean("update_call_market_success", true)
                                .commit();
                    } else {
                        long updateCallMarketTimestamp = prefs.getLong("update_call_market", 0);
                        // 86400000 ms is one day. If more than a day has passed since the market
                        // call and the installed version is still below the known update version,
                        // the update check runs again.
                        if (System.currentTimeMillis() - updateCallMarketTimestamp > 86400000L
                                && info.appVersion.versionCode < updateVersionCode) {
                            UpdateInfo updateInfo = UpdateManager2.getInstance().getUpdateInfo();
                            UpdateManager2.getInstance().checkUpdate(updateInfo, !updateInfo.forced);
                        }
                        // On the same-version path, both market flags are cleared whether or not
                        // the update check ran.
                        prefs.edit().putBoolean("update_call_market_success", false)
                                .putBoolean("update_notification_after_market", false)
                                .commit();
                    }
                }

                long lastTime = prefs.getLong("last_get_enterprise_list", 0);
                // The enterprise list is requested at most every 7 days. The timestamp is saved
                // when the broadcast is sent, not when the list arrives.
                if (System.currentTimeMillis() - lastTime > 604800000L) {
                    Intent enterpriseIntent = new Intent("com.quararex.youni.GET_ENTERPRISE_LIST");
                    AppContextHolder.getContext().sendBroadcast(enterpriseIntent);
                    prefs.edit().putLong("last_get_enterprise_list", System.currentTimeMillis()).commit();
                }

                long lastTime2 = prefs.getLong("last_get_emotion_list", 0);
                // The emotion list uses the same pattern with a one-day interval.
                if (System.currentTimeMillis() - lastTime2 > 86400000L) {
                    Intent emotionIntent = new Intent("com.quararex.youni.GET_EMOTION_LIST");
                    AppContextHolder.getContext().sendBroadcast(emotionIntent);
                    prefs.edit().putLong("last_get_emotion_list", System.currentTimeMillis()).commit();
                }

                // The current version is recorded only after the comparisons above have used the
                // old value.
                if (info.appVersion.versionCode != lastVersion) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("youni_last_version", info.appVersion.versionCode);
                    ed.commit();
                }
                if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                    // Extra device info is uploaded once per app version. The callback stores the
                    // version code only on a successful reply, so a failed upload is retried on
                    // the next launch.
                    int commitCode = prefs.getInt("user_extrainfo_commit_code", 0);
                    if (commitCode != info.appVersion.versionCode) {
                        final Context context = AppContextHolder.getContext();
                        HttpCallback<DeviceInfoRequest, DeviceInfoResponse> callback = new HttpCallback<DeviceInfoRequest, DeviceInfoResponse>() {

                            @Override
                            public void onResponse(
                                    HttpRequest<DeviceInfoRequest> request,
                                    HttpResponse<DeviceInfoResponse> response) {
                                DeviceInfoResponse resp = response.getMessage();
                                if (response.getBodyLength() == 0 && resp.getResultCode() == 0) {
                                    SharedPreferences prefs =
                                            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                                    prefs.edit().putInt("user_extrainfo_commit_code", DeviceInfo.getVersionCode(context)).commit();
                                }
                            }

                            @Override
                            public void onError(Exception e, String msg) {
                                e.printStackTrace();
                            }

                        };
                        DeviceInfoRequest deviceInfo = new DeviceInfoRequest(context);
                        ApiRequests.fetchExtraUserInfo(deviceInfo, callback, null, context);
                    }
                    // The update manager is refreshed only for accounts with a phone number.
                    UpdateManager2 inst = UpdateManager2.getInstance();
                    inst.refresh();
                }
                // "more_fragment_update" is always present: "0" by default and "1" when a stored
                // update version code exceeds the installed one.
                extras.put("more_fragment_update", "0");
                prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                int versionCode = prefs.getInt("update_versioncode", 0);
                if (DeviceInfo.getVersionCode(activity) < versionCode) {
                    extras.put("more_fragment_update", "1");
                }
                // Mini page defaults are initialized and the emotion list is loaded asynchronously
                // at the very end of the normal path.
                MiniPageManager.initDefaultData(activity);
                //初始化更新情感列表
                EmotionCache.initEmotionListAsync();
            }
        }
        // The caller receives only the flags gathered on the path that ran. On the registration or
        // redirect paths the map is empty.
        return extras;
    }


    /**
     * Asks whether to restore backed-up data. OK opens `BackUpContactSelectActivity`, and cancel
     * has no listener, so it only dismisses.
     */
    public static final class BackupDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            WineAlertDialog.Builder alertDialogBuilder = new WineAlertDialog.Builder(getActivity());
            // 设置对话框标题
            alertDialogBuilder.setTitleResId(R.string.sms_bs_dlg_title);
            // 设置对话框消息
            alertDialogBuilder.setMessageResId(R.string.sms_bs_dlg_prompt_restore_msg);
            // 添加选择按钮并注册监听
            alertDialogBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                    null);
            alertDialogBuilder.setPositiveButton(
                    R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            Intent intent = new Intent(getActivity(),
                                    BackUpContactSelectActivity.class);
                            startActivity(intent);
                        }
                    });
            // The dialog is built fresh in each `onCreateDialog` call, so `DialogFragment` can
            // recreate it after a configuration change.
            return alertDialogBuilder.create();
        }
    }


    /**
     * Shows the installed version name followed by the release notes text, with a checkbox that
     * controls the "show_read_me" preference.
     */
    public static class ReadmeDialogFramgent extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_privacy, null);
            TextView textView = (TextView) view.findViewById(R.id.privacy_text);
            DeviceInfo info = new DeviceInfo(AppContextHolder.getContext());
            // The text is the version label plus `versionName`, a newline, then the notes string.
            textView.setText(getString(R.string.update_version) + info.appVersion.versionName +
                    "\n" + getString(R.string.settings_version_4_7_0));
            textView.setMinHeight(300);

            WineAlertDialog dialog = new WineAlertDialog.Builder(getActivity())
                    .setTitleResId(R.string.update_read_me_dialog_title)
                    .setCustomView(view)
                    .setPositiveButtonText(
                            getString(R.string.alert_dialog_ok), null).create();
            // The link view is hidden after the dialog is created. This works because the dialog
            // holds the same inflated view instance.
            view.findViewById(R.id.link).setVisibility(View.GONE);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.check);
            // The checkbox starts unchecked, and nothing is written until the user toggles it.
            checkbox.setChecked(false);
            checkbox.setText(R.string.update_read_me_dialog_checkbox);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
                    // The stored value is the inverse of the checkbox. Checking it saves
                    // "show_read_me" as false.
                    prefs.edit().putBoolean("show_read_me", !isChecked).commit();

                }

            });
            return dialog;
        }
    }

    /**
     * Set only by `initialize()`, and reset to false on each normal-path run.
     */
    private boolean backupCheckPending = false;
    /**
     * Written before the reminder Runnable is posted and read inside it, so the dialog shows the
     * count taken at check time.
     */
    int backupContactCount = 0;


    /**
     * Returns true only for the wine action, and in that case the caller skips the rest of
     * startup. The ad handling runs independently and never affects the return value.
     */
    public boolean handleWineIntent(Intent intent) {
        final String adId = intent.getStringExtra("adId");
        // The ad id is acted on only when it is non-empty and consists only of digits, so
        // `parseInt` sees no signs or letters.
        if (!TextUtils.isEmpty(adId) && TextUtils.isDigitsOnly(adId)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ad click is handled on the UI thread because `PluginAdHandler` is built
                    // with the activity.
                    PluginAdHandler handler = new PluginAdHandler(activity);
                    handler.onClick(Integer.parseInt(adId));
                }

            });
        }
        if ("com.quararex.youni.wine".equals(intent.getAction())) {

            SharedPreferences wineSettings = AppContextHolder.getContext().getSharedPreferences("wine_settings", Context.MODE_PRIVATE);
            // Until "is_setup" is true in "wine_settings", the wine action opens the guide instead
            // of the timeline.
            if (!wineSettings.getBoolean("is_setup", false)) {
                startIntent(new Intent(activity, WineGuideActivity.class));
            } else {
                Intent wineIntent = new Intent(activity, WineMainActivity.class);
                // Each boolean extra is copied only when it is true, so the target sees a missing
                // extra rather than an explicit false.
                if (intent.getBooleanExtra("ENTER_NOTIFICATION", false)) {
                    wineIntent.putExtra("ENTER_NOTIFICATION", true);
                }
                if (intent.getBooleanExtra("UPDATE_IMMEDIATELY", false)) {
                    wineIntent.putExtra("UPDATE_IMMEDIATELY", true);
                }
                // Opening a feed detail also forwards five string notification extras unchanged.
                // Any of them may be null if the sender left it out.
                if (intent.getBooleanExtra("ENTER_FEED_DETAIL", false)) {
                    wineIntent.putExtra("ENTER_FEED_DETAIL", true);
                    wineIntent.putExtra("NOTIFICATION_RESOURCE_ID", intent.getStringExtra("NOTIFICATION_RESOURCE_ID"));
                    wineIntent.putExtra("NOTIFICATION_TARGET", intent.getStringExtra("NOTIFICATION_TARGET"));
                    wineIntent.putExtra("NOTIFICATION_SOURCE_NAME", intent.getStringExtra("NOTIFICATION_SOURCE_NAME"));
                    wineIntent.putExtra("NOTIFICATION_ACTION", intent.getStringExtra("NOTIFICATION_ACTION"));
                    wineIntent.putExtra("NOTIFICATION_ID", intent.getStringExtra("NOTIFICATION_ID"));
                }
                startIntent(wineIntent);
            }
            // Returning true tells `initialize()` that navigation was handled, even when only the
            // guide was opened.
            return true;
        }
        return false;
    }

    /**
     * Does nothing without a self phone number. Otherwise it broadcasts the friends-list load and,
     * when `getStoredDes` is empty, starts `asyncGetDes`.
     */
    public static void refreshFriendsList() {

        if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
            Intent intent = new Intent("com.quararex.youni.ACTION_LOAD_FRIENDS_LIST");
            AppContextHolder.getContext().sendBroadcast(intent);
            if (TextUtils.isEmpty(SecurityManager.getStoredDes())) {
                SecurityManager.getInstance().asyncGetDes();
            }
        }
    }


    /**
     * Counts days as epoch millis divided by 86400000, which gives UTC day numbers. It keeps up to
     * the last three distinct launch days, and three consecutive days record a tip day that
     * suppresses further checks for 90 days. Example: stored "100,101" and today 102 saves
     * "100,101,102" and sets the tip day to 102.
     */
    private static void checkInviteTip() {
        SharedPreferences prefs = PreferencesHelper.getUiPreferences(AppContextHolder.getContext());
        long today = System.currentTimeMillis() / 86400000L;
        long lastTipTime = prefs.getLong("key_invite_last_tip_day", 0);
        boolean neverTipped = (lastTipTime == 0);
        // Once a tip day is recorded, the method returns early until 90 days have passed. For
        // example, with a tip day of 102 it does nothing until day 192.
        if (!neverTipped && today - lastTipTime < 90) return;
        String lastCheckOnDateStr = prefs.getString("key_invite_last_check_day", "");
        // With no history, today becomes the first entry and nothing else happens.
        if (lastCheckOnDateStr.equals("")) {
            prefs.edit().putString("key_invite_last_check_day", String.valueOf(today)).commit();
        } else {
            String[] dateStrings = lastCheckOnDateStr.split(",");
            List<Long> dates = new ArrayList<Long>();
            for (int i = 0; i < dateStrings.length; ++i) {
                dates.add(Long.parseLong(dateStrings[i]));
            }
            // The stored Long is unboxed for this comparison. A second launch on the same day
            // changes nothing.
            if (dates.get(dates.size() - 1) != today) {
                dates.add(today);
                // With fewer than three days after adding today, the list is saved and no tip is
                // considered.
                if (dates.size() < 3) {
                    String newDateStr = TextUtils.join(",", dates.toArray());
                    prefs.edit().putString("key_invite_last_check_day", newDateStr).commit();
                    return;
                }
                // Only the last three days are kept, so the stored list never grows past three
                // entries.
                Long last3Dates[] = {dates.get(dates.size() - 3), dates.get(dates.size() -2), dates.get(dates.size() - 1)};

                String newDateStr = TextUtils.join(",", last3Dates);
                prefs.edit().putString("key_invite_last_check_day", newDateStr).commit();
                // Tips only for three consecutive days ending today. For example, "98,101,102" is
                // saved but does not qualify.
                if (last3Dates[0].longValue() == (today - 2) && last3Dates[1].longValue() == (today - 1)) {
                    prefs.edit().putLong("key_invite_last_tip_day", today).commit();
                    return;
                }
                return;
            }
        }
    }


    /**
     * Returns true when the saved version differs from the installed one, which includes
     * never-saved 0, or when no list is stored, or when its update time is not today, or when it
     * cannot be parsed. A failed package lookup falls through to the date check.
     */
    private static boolean shouldFetchSwitchList() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        String json = sp.getString("SWITCH_LIST", "");
        int versionCode = sp.getInt("SWITCH_LIST_VERSION_CODE", 0);
        try {
            int appVersionCode = AppContextHolder.getContext().getPackageManager().getPackageInfo(AppContextHolder.getContext().getPackageName(), 0).versionCode;
            if (versionCode != appVersionCode) return true;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // `getLong` throws if "update_time" is missing, and the catch then lets the method
                // return true, forcing a refetch.
                long updateTime = jsonObject.getLong("update_time");
                if (TimeFormatter.isSameDay(updateTime)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The reminder check time is stored through `ContactBackupRestore` with the activity as
     * Context, the same place `initialize()` reads it from.
     */
    private void saveLastCheckTime(long time) {
        ContactBackupRestore.putLongPref(activity, "last_check_time", time);
    }
}
