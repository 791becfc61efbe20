/*
 * Drives SMS archiving from the UI side. It decides when to remind the user, counts how many
 * messages could be archived, shows the range and progress dialogs, and reacts to broadcasts from
 * the background service. A typical run starts in showRangeDialog, which stores the chosen range
 * and calls showArchivingDialog. That call starts the service with action_archive_start, and
 * ArchiveBroadcastReceiver turns the service's progress, finished and cancel broadcasts into
 * dialog updates, alerts and logged events. The static fields carry state across these steps, and
 * resetState clears them when a run ends or a reminder check begins.
 */
package com.quararex.youni.modules.archive;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.inbox.AddressKey;
import com.quararex.youni.inbox.ConversationKey;
import com.quararex.youni.inbox.SortedAddressKey;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.dialog.YNAlertDialog.Builder;
import com.quararex.youni.modules.minipage.MenuActivity;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class ArHelper {
    
    /**
     * The single progress dialog; showArchivingDialog dismisses any previous one before replacing
     * it, and the receiver updates and dismisses it.
     */
    private static Dialog progressDialog;
    /**
     * Messages above the per-conversation limit, filled in during the reminder check.
     */
    private static int excessCount;
    /**
     * Archivable message count, shown in the reminder text and used in the success events to log
     * how many remain.
     */
    private static int totalCount;
    /**
     * Chosen range code: -1 for all, or 0 to 3 for 7, 15, 30 and 90 days. The range dialog's list
     * position is always this value plus one.
     */
    private static int rangeIndex;
    /**
     * Time the progress dialog opened, used for the total-time event.
     */
    private static long startTime;
    private static final String logTag = ArHelper.class.getSimpleName();
    
    /**
     * Clears the counters and range for a new run; progressDialog is left untouched.
     */
    private static void resetState() {
        excessCount = 0;
        totalCount = 0;
        rangeIndex = 0;
        startTime = 0;
    }

    /**
     * Range code to day count: 0 gives 7, 1 gives 15, 2 gives 30, 3 gives 90, -1 gives 0, and any
     * other value 9999.
     */
    public static int getDaysForRange(int range) {
        return range == 0 ? 7 : range == 1 ? 15 : range == 2 ? 30 : range == 3 ? 90 : range == -1 ? 0 : 9999;
    }

    /**
     * Label for the same codes, e.g. 2 gives "1" followed by the month unit string; -1 gives the
     * all label and an unknown code an empty string.
     */
    public static String getRangeLabel(Context context, int range) {
        return range == 0 ? "7" + context.getString(R.string.archive_range_unit_days) : range == 1 ? "15" + context
                .getString(R.string.archive_range_unit_days) : range == 2 ? "1"
                + context.getString(R.string.archive_range_unit_month) : range == 3 ? "3"
                + context.getString(R.string.archive_range_unit_months) : range == -1 ? context
                .getString(R.string.archive_range_unit_all) : "";
    }
    
    /**
     * Shows the archive reminder menu at most once per check period, and only when auto archiving
     * is off. The last check time and the repeat counter live in the ui preferences.
     */
    public static void checkArchiveReminder(Context context) {
    	if (!isSupportedSdk(context))
    		return;
    	
    	if (Boolean.parseBoolean(AppContext.getPreference("pref_archive_auto", "false"))) {
    		return;
    	} else {
            SharedPreferences prefs = PreferencesHelper.getPreferencesNamed(context, "ui");
            Long.parseLong(AppContext.getPreference("pref_archive_last_archive_time", "0"));
            long now = System.currentTimeMillis();
            long chktime = prefs.getLong("pref_archive_last_check_time", 0);
            long diff = now - chktime;
            if (chktime == 0) {
        		// 首次：记为29天前，一天后再检查
        		SharedPreferences.Editor edit = prefs.edit();
        		edit.putLong("pref_archive_last_check_time", now - 29 * 86400000L);
                edit.commit();
        	} else if (diff < 30 * 86400000L) // 必须隔30天以上才检查一次
        		return;
        	else {
        		// The counts run only after the interval has passed, because each one issues four
        		// content provider queries.
        		resetState();
        		totalCount = countArchivable(context);
        		excessCount = countOverLimit(context);
        		// The reminder needs more than 1500 messages and more than 200 over the limit. If
        		// either test fails, the check time is not stored, so the next call counts again.
        		if (totalCount > 1500 && excessCount > 200) {
                    SharedPreferences.Editor edit = prefs.edit();
                    int check_repeat_count = prefs.getInt("pref_archive_check_repeat_count", 0) + 1;
                    // Worked case: on the first two hits the counter becomes 1 and then 2, and the
                    // stored time is moved 29 days back so the reminder returns a day later. On
                    // the third hit the counter returns to 0 and the real time is kept, so a full
                    // 30 days pass before the next reminder.
                    if (check_repeat_count < 3) {
                        now -= 29 * 86400000L; // 改为29天，隔一天再提示；三次后取消间隔，次月提示
                    } else {
                        check_repeat_count = 0; // 即从下次开始，每月提示一次
                    }
                    edit.putLong("pref_archive_last_check_time", now);
                    edit.putInt("pref_archive_check_repeat_count", check_repeat_count);
                    edit.commit();
        			// Only an Activity can host the menu; with another context the preferences are
        			// still updated, but nothing is shown.
        			if (context instanceof Activity) {
        			    ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posting to the UI thread lets this check run from any thread; an
                                // activity that is already finishing is skipped.
                                if (!((Activity) context).isFinishing()) {
                                    // Item 0 is the recommend button and item 1 the details
                                    // button; handleMenuResult reads the chosen index from
                                    // menu_id.
                                    Intent intent = new Intent(context, MenuActivity.class);
                                    intent.putExtra("menu_items", new String[] {
                                            context.getString(R.string.archive_btn_recommend),
                                            context.getString(R.string.ar_btn_detail) });
                                    intent.putExtra("menu_msg", context.getString(
                                            R.string.archive_dlg_remind_msg, totalCount));
                                    intent.putExtra("menu_btn_cancel_text", context.getString(R.string.not_now));
                                    ((Activity) context).startActivityForResult(intent, 1200);
                                }
                            }
                        });
        			}
        			
        		}
        	}
    	}
    }

    /**
     * Any chosen item opens the archive description screen, and menu_id 0 (recommend) also adds
     * start_now. A cancel or a null result does nothing.
     */
    public static void handleMenuResult(Context context, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED || data == null)
            return;
        
        Intent intent = new Intent(context, ArchiveDescActivity.class);
        if (data.getIntExtra("menu_id", -1) == 0) {
            intent.putExtra("start_now", 1);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the non-cancelable progress dialog and then asks the service to start archiving.
     * startTime is set first, so the logged total time covers the whole run.
     */
    public static void showArchivingDialog(final Context context) {
        startTime = System.currentTimeMillis();
        // Only one progress dialog may exist, because the receiver tracks a single field.
        ArchiveHelper.dismissDialog(progressDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.archive_dlg_archiving, null);
        Builder builder = new Builder(context);
        builder.setIcon(R.drawable.ic_dialog_info);
        builder.setMessage(R.string.archive_dlg_title_archiving);
        builder.setView(view);
        
        // Both buttons only send a request to the service. The dialog closes when the matching
        // cancel broadcast reaches the receiver.
        View bg = view.findViewById(R.id.btn_bg);
        bg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, YouniService.class);
                intent.setAction("action_archive_cancel_to_bg");
                context.startService(intent);
                EventLogger.logEvent(context, "archive_cancel_to_bg", null);
            }
        });
        View cancel = view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, YouniService.class);
                intent.setAction("action_archive_cancel");
                context.startService(intent);
                EventLogger.logEvent(context, "archive_cancel", null);
            }
        });
        builder.setCancelable(false);
        // Returning true consumes the search key; every other key returns false and keeps its
        // default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                    int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        // Stored before the service is started, so progress broadcasts find a dialog to update.
        progressDialog = builder.show();

        Intent intent = new Intent(context, YouniService.class);
        intent.setAction("action_archive_start");
        context.startService(intent);
    }
    
    /**
     * Lists five range choices with message counts and starts archiving with the chosen one. Each
     * count comes from countExcessMessages with limit 0, and totalCount takes the first.
     */
    public static void showRangeDialog(final Context context) {
        final int sums[] = {
                countExcessMessages(context, 0),
                countExcessMessages(context, 0),
                countExcessMessages(context, 0),
                countExcessMessages(context, 0),
                countExcessMessages(context, 0)
        };
        totalCount = sums[0];
        Builder builder = new Builder(context);
        builder.setIcon(R.drawable.ic_dialog_info);
        builder.setMessage(R.string.ar_fix_sms_range);
        CharSequence[] items = new CharSequence[] {
                context.getString(R.string.archive_range_all, sums[0]),
                context.getString(R.string.archive_range_with_arg, sums[1], getRangeLabel(context, 0)),
                context.getString(R.string.archive_range_with_arg, sums[2], getRangeLabel(context, 1)),
                context.getString(R.string.archive_range_with_arg, sums[3], getRangeLabel(context, 2)),
                context.getString(R.string.archive_range_with_arg, sums[4], getRangeLabel(context, 3))
        };

        rangeIndex = -1;
        // The preselection comes from the settings range, default 2 (30 days). It appears at list
        // position 3, because position 0 is the all entry.
        rangeIndex = Integer.parseInt(AppContext.getPreference("pref_archive_range_from_settings", "2"));
        builder.setSingleChoiceItems(items, rangeIndex + 1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // List position to range code, e.g. position 0 becomes -1 (all) and
                        // position 4 becomes 3.
                        rangeIndex = which - 1;
                    }
                });
        builder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        DebugLog.log();
                        // Converts back to a list position to read the count, e.g. rangeIndex 1
                        // reads sums[2]. Any out-of-bounds value makes OK do nothing.
                        int txtIndex = rangeIndex + 1;
                        if (txtIndex >= 0 && txtIndex < sums.length) {
                            // A zero count shows a nothing-to-archive alert instead of starting a
                            // run.
                            if (sums[txtIndex] == 0) {
                                Builder alertDlg = new Builder(context);
                                alertDlg.setIcon(R.drawable.ic_dialog_info);
                                alertDlg.setMessage(R.string.archive_dlg_title);
                                alertDlg.setTitle(context.getString(R.string.archive_no_need_to_archive,
                                        getRangeLabel(context, rangeIndex)));
                                alertDlg.setPositiveButton(R.string.alert_dialog_ok, null);
                                alertDlg.show();
                            } else {
                                // pref_archive_range holds the range for this run. Only a specific
                                // range is written back as the settings default, so choosing all
                                // never becomes the preselection.
                                AppContext.putPreference("pref_archive_range",
                                        String.valueOf(rangeIndex));

                                if (rangeIndex != -1) {
                                    AppContext.putPreference("pref_archive_range_from_settings",
                                            String.valueOf(rangeIndex));
                                }
                                showArchivingDialog(context);
                                EventLogger.logEvent(context, "archive_activity_dialog_archive", null);
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        EventLogger.logEvent(context, "archive_activity_dialog_cancel", null);
                    }
                });

        builder.show();
    }
    
    protected static void showLaterHint(Context context) {
        ArchiveHelper.showToast(context, R.string.archive_later_desc);
    }
    
    /**
     * Handles the service's archive broadcasts for the foreground UI. Each terminal action
     * dismisses the progress dialog, unregisters the receiver when its flag is set, and resets the
     * shared state.
     */
    public static class ArchiveBroadcastReceiver extends BroadcastReceiver {
        /**
         * Checked before every unregisterReceiver call; while it is 0 the receiver never
         * unregisters itself.
         */
        private int receiverRegistered;

        public ArchiveBroadcastReceiver() {
            receiverRegistered = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                DebugLog.log();
            } else {
                return;
            }

            // Broadcasts without the foreground category are ignored.
            if (!intent.hasCategory("foreground")) {
                DebugLog.log();
                return;
            }
            String action = intent.getAction();
            if ("action_archive_finished".equals(action)) {
                ArchiveHelper.dismissDialog(progressDialog);
                // Status 0 means success. The values -10, -11 and -12 match checkArchiveStorage's
                // codes for unmounted, unwritable and low-space storage, and any other value gets
                // the generic storage alert.
                int status = intent.getIntExtra("status", -1);
                intent.getStringExtra("result");
                
                if (status == 0) {
                    int count = intent.getIntExtra("count", 0);
                    EventLogger.logEvent(context, "archive_success_total_time", (System.currentTimeMillis() - startTime) + "");
                    EventLogger.logEvent(context, "archive_success_range", getRangeLabel(context, rangeIndex));
                    EventLogger.logEvent(context, "archive_success_count", count + "");
                    EventLogger.logEvent(context, "archive_success_total", totalCount + "");
                    // Remaining is totalCount minus the archived count, e.g. 1800 total and 600
                    // archived logs 1200.
                    EventLogger.logEvent(context, "archive_success_remain", (totalCount - count) + "");
                } else {
                    if (status == -10) {
                    	ArchiveHelper.showAlertDialog(context, context.getString(R.string.operation_title), context
                                .getString(R.string.archive_fail_sdcard_not_available), context
                                .getString(R.string.alert_dialog_ok), null);
                    } else if (status == -11) {
                    	ArchiveHelper.showAlertDialog(context, context.getString(R.string.operation_title), context
                                .getString(R.string.archive_fail_sdcard_not_writable), context
                                .getString(R.string.alert_dialog_ok), null);
                    } else if (status == -12) {
                    	ArchiveHelper.showAlertDialog(context, context.getString(R.string.operation_title), context
                                .getString(R.string.archive_fail_sdcard_no_space), context
                                .getString(R.string.alert_dialog_ok), null);
                    } else {
                    	ArchiveHelper.showAlertDialog(context, context.getString(R.string.operation_title), context
                                .getString(R.string.archive_fail_sdcard), context
                                .getString(R.string.alert_dialog_ok), null);
                    }
                }
                // An open archive list screen is refreshed to show the result.
                if (context instanceof ArchiveActivity) {
                    ((ArchiveActivity) context).refreshArchive();
                }

                if (receiverRegistered != 0) {
                    context.unregisterReceiver(this);
                }
                resetState();
            } else {
                if ("action_archive_progress".equals(action)) {
                    int curr = intent.getIntExtra("curr", 0);
                    int total = intent.getIntExtra("total", 0);
                    long time = intent.getLongExtra("time_used", 0);
                    // Progress fraction, e.g. curr 30 of total 120 gives 0.25, displayed as 25%.
                    double rate = (double) curr / total;
                    if (progressDialog != null) {
                        ((TextView) progressDialog.findViewById(R.id.curr)).setText(new StringBuilder(String.valueOf(String.valueOf((int) (100D * rate)))).append("%").toString());
                    }
                    
                    if (time != 0 && progressDialog != null) {
                        progressDialog.findViewById(R.id.time_left).setVisibility(View.VISIBLE);
                        // Scales the elapsed milliseconds by remaining items over done items, then
                        // converts to seconds. For 30 of 120 done in 60000 ms: 90 / 30 * 60000 /
                        // 1000 = 180 s, which is 3 minutes. One is added to the seconds, so this
                        // displays as 3 minutes 1 second.
                        long time_left = (long) ((double) (total - curr) / curr * time) / 1000;
                        int minutes = (int) (time_left / 60);
                        int seconds = (int) (time_left % 60) + 1;
                        if (minutes != 0) {
                            ((TextView) progressDialog.findViewById(R.id.time_left))
                                    .setText(context.getString(R.string.archive_dlg_archiving_time_left_ms,
                                            minutes, seconds));
                        } else {
                            ((TextView) progressDialog.findViewById(R.id.time_left)).setText(context.getString(
                                    R.string.archive_dlg_archiving_time_left_s, seconds));
                        }
                    }
                } else {
                    // A user cancel logs the same success events as a finished run, using the
                    // count archived before stopping.
                    if ("action_archive_cancel_success".equals(action)) {
                    	ArchiveHelper.dismissDialog(progressDialog);
                        int count = intent.getIntExtra("count", 0);
                        ArchiveHelper.showToast(context, context.getString(R.string.archive_cancel_success));
                        if (receiverRegistered != 0) {
                            context.unregisterReceiver(this);
                        }
                        
                        EventLogger.logEvent(context, "archive_success_total_time", (System.currentTimeMillis() - startTime) + "");
                        EventLogger.logEvent(context, "archive_success_range", getRangeLabel(context, rangeIndex));
                        EventLogger.logEvent(context, "archive_success_count", count + "");
                        EventLogger.logEvent(context, "archive_success_total", totalCount + "");
                        EventLogger.logEvent(context, "archive_success_remain", (totalCount - count) + "");
                    } else {
                        // Moving to the background closes the dialog and shows the later hint
                        // without logging events. Unknown actions return before resetState.
                        if ("action_archive_cancel_to_bg_success".equals(action)) {
                        	ArchiveHelper.dismissDialog(progressDialog);
                            ArHelper.showLaterHint(context);
                            if (receiverRegistered != 0) {
                                context.unregisterReceiver(this);
                            }
                        } else {
                            return;
                        }
                    }
                    resetState();
                }
            }
        }
    }
    
    private static String deviceKey = null;
    /**
     * Builds the device name used to find this device's archive row. It joins maker, model, OS
     * version, app version, own phone number and build display with slashes. The result is
     * computed once and kept in a static field.
     */
    public static String getDeviceKey(Context context) {
        if (deviceKey == null) {
            String pn = String.valueOf(AccountUtils.getSelfPhoneNumber());
            deviceKey = UserAgentUtils.manufacturer + "/"
                    + UserAgentUtils.model + "/"
                    + UserAgentUtils.osVersion + "/"
                    + UserAgentUtils.appVersion + "/"
                    + pn + "/"
                    + Build.DISPLAY;
        }
        return deviceKey;
    }
    
    /**
     * -1 means not looked up yet; clearCachedThreadId restores it.
     */
    private static long cachedThreadId = -1;
    
    /**
     * Returns this device's archive row id, inserting a row named by getDeviceKey if none exists.
     * It returns -1 when checkArchiveStorage fails and 0 when the query yields no cursor. Neither
     * value is cached, so the next call tries again.
     */
    public static long getArchiveThreadId(Context context) {
        if (cachedThreadId == -1) {
            int errorCode = checkArchiveStorage();
            if (errorCode != 0) {
                return -1;
            }
    
            ContentResolver resolver = context.getContentResolver();
    
            String deviceKey = getDeviceKey(context);
    
            long threadId;
            Cursor cursor = resolver.query(ArchiveDataStructs.Device.CONTENT_URI, new String[] {
                "_id"
            }, "name=?", new String[] {
                deviceKey
            }, null);
            if (cursor == null)
                return 0;
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                } else {
                    // No row for this device yet: register it
                    ContentValues values = new ContentValues();
                    values.put("name", deviceKey);
                    Uri deviceUri = resolver.insert(ArchiveDataStructs.Device.CONTENT_URI, values);
                    // The new id is taken from the last path segment of the inserted row's URI.
                    threadId = Long.parseLong(deviceUri.getLastPathSegment());
                }
                
                cachedThreadId = threadId;
            } finally {
                cursor.close();
            }
        }
        return cachedThreadId;
    }
    
    public static void clearCachedThreadId() {
        cachedThreadId = -1;
    }
    
    /**
     * Counts archived SMS for a sid. An empty sid gives 0, an unsupported SDK -1, a storage
     * problem its negative checkArchiveStorage code, and a query error 0.
     */
    public static int countMessagesBySid(Context context, String sid) {
        if (TextUtils.isEmpty(sid)) {
            return 0;
        }
        
        if (!isSupportedSdk(context)) {
            return -1;
        }
        
        int errorCode = checkArchiveStorage();
        if (errorCode != 0) {
            return errorCode;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ArchiveDataStructs.Sms.CONTENT_URI, new String[] {
                "_id"
            }, "sid=?", new String[] {
                sid
            }, null);
            if (cursor != null) {
                try {
                    return cursor.getCount();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } 
        return 0;
    }
    
    /**
     * Limit 0 makes every counted message archivable.
     */
    public static int countArchivable(Context context) {
        return countExcessMessages(context, 0);
    }
    
    /**
     * Counts messages beyond the per-conversation limit setting, default 200.
     */
    public static int countOverLimit(Context context) {
        return countExcessMessages(context,
                Integer.parseInt(AppContext.getPreference("pref_archive_limit", "200")));
    }
    
    // Sums, over all conversations, the messages beyond the given limit
    private static int countExcessMessages(Context context, int limit) {
        HashMap<Long, Integer> messageCountMap = new HashMap<Long, Integer>();
        String projection[] = new String[] {
                "thread_id",
                "count(*) AS count"
        };
        
        // The selection ends with a closing parenthesis and GROUP BY. Once the provider wraps the
        // selection in parentheses, rows are grouped by thread_id, so count(*) gives a count per
        // thread. Drafts (type 3), robot addresses, two fixed numbers and youni_history rows are
        // excluded.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/"), projection,
        		"date>0 AND type!=3 AND address NOT LIKE '%robot%' AND address!='520007' AND address!='5208890' AND protocol!= 'youni_history') GROUP BY (thread_id",
                null, "date DESC");
        
        if (cursor != null) {
            long threadId;
            for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                threadId = cursor.getLong(0);
                int count = cursor.getInt(1);
                messageCountMap.put(Long.valueOf(threadId), Integer.valueOf(count));
            }
            cursor.close();
        }
        
        // Counts from the app's own message table go into the same map; a thread id already
        // present is overwritten, not added to.
        cursor = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, projection,
        		"date>0 AND type!=3 AND address NOT LIKE '%robot%' AND address!='520007' AND address!='5208890' AND protocol!= 'youni_history') GROUP BY (thread_id",
                null, "date DESC");
        if (cursor != null) {
            long threadId;
            for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                threadId = cursor.getLong(0);
                int count = cursor.getInt(1);
                messageCountMap.put(Long.valueOf(threadId), Integer.valueOf(count));
            }
            cursor.close();
        }
        
        // Thread ids become recipient keys: one address gives an AddressKey and several give a
        // SortedAddressKey. This lets system and app threads with the same recipients merge.
        cursor = context.getContentResolver().query(Uri.parse("content://mms-sms/conversations").buildUpon()
                .appendQueryParameter("simple", "true").build(),
                new String[] { "_id", "recipient_ids" },
                "date>0 AND message_count>0", null, "date DESC");
        
        ConversationKey key1 = null;
        long threadId1;
        HashMap<ConversationKey, Integer> keyMessageCountMap = new HashMap<ConversationKey, Integer>();
        for (; cursor != null && cursor.moveToNext();) {
            threadId1 = cursor.getLong(0);
            String[] recs = RecipientUtils.getAddresses(cursor.getString(1));
            if (recs == null || recs.length == 0)
                continue;
            
            if (recs.length == 1)
                key1 = new AddressKey(recs[0]);
            else if (recs.length > 1)
                key1 = new SortedAddressKey(recs);
            
            // Only threads with counted messages are kept; a later thread with the same key
            // replaces the earlier value.
            if (messageCountMap.containsKey(Long.valueOf(threadId1))) {
                int num = messageCountMap.get(Long.valueOf(threadId1));
                keyMessageCountMap.put(key1, Integer.valueOf(num));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        
        // App threads split their recipient ids on spaces and add their count to any count already
        // stored under the same key. For example, 120 system and 80 app messages for one contact
        // make 200.
        cursor = context.getContentResolver().query(Threads.ThreadColumns.CONTENT_URI, new String[] {
            "_id", "recipient_ids"
        }, "date>0 AND message_count>0",
        		null, "date DESC");
        
        if (cursor != null) {
            for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                threadId1 = cursor.getLong(0);
                String[] recs = cursor.getString(1).split(" ");

                if (recs.length == 1)
                    key1 = new AddressKey(recs[0]);
                else if (recs.length > 1)
                    key1 = new SortedAddressKey(recs);
                else
                    key1 = null;

                if (messageCountMap.containsKey(Long.valueOf(threadId1))) {
                    int num = messageCountMap.get(Long.valueOf(threadId1));
                    num += keyMessageCountMap.get(key1) != null ? keyMessageCountMap.get(key1) : 0;
                    keyMessageCountMap.put(key1, Integer.valueOf(num));
                }
            }
            cursor.close();
        }
        
        int sum = 0;
        // Each conversation adds only its messages above the limit, e.g. counts 250 and 150 with
        // limit 200 sum to 50.
        for (Iterator<Integer> it = keyMessageCountMap.values().iterator(); it.hasNext();) {
            int count = it.next().intValue();
            if (count > limit) {
                sum += count - limit;
            }
        }
        
        return sum;
    }
    
    /**
     * Returns 0 when storage is ready, -10 when it is not mounted, -11 when its directory cannot
     * be written, and -12 when less than 500 KB is free.
     */
    public static int checkArchiveStorage() {
        int error = 0;
        if (!ArchiveHelper.isExternalStorageMounted()) {
            error = -10;
        } else {
            if (!(new File(ArchiveHelper.getExternalStorageDir().getPath())).canWrite()) {
                error = -11;
            } else {
                long availbyte = StorageSpace.availableBytes();
                if (availbyte / 1024 < 500) {
                    error = -12;
                }
            }
        }
        
        return error;
    }
    
    /**
     * Returns false whatever the preferences hold.
     */
    public static boolean isAutoArchiveEnabled() {
        return false;
    }
    
    // Archiving needs Android 2.2 (API 8) or later
    public static boolean isSupportedSdk(Context context) {
        int osVerion = Build.VERSION.SDK_INT;
        if (osVerion < Build.VERSION_CODES.FROYO) {
            return false;
        }
        return true;
    }
}
