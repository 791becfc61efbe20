/*
 * Moves the oldest messages of each conversation into an archive provider so that each
 * conversation keeps at most a configured number of messages, working on one background thread.
 * startArchiveWithMode claims the shared archiveState and starts that thread, which runs archive:
 * a storage check, counts for progress, then archiveAllConversations. That method pairs system
 * conversations with Youni threads by recipient key and hands each pair to archiveThreadMessages,
 * which copies rows beyond the limit into the archive in batches and deletes their sources.
 * interruptArchive and interruptArchiveBg change the state that the copy loop polls, and results
 * go out as broadcasts and a notification. Nothing in this class returns the state to idle except
 * resetArchiveState.
 */
package com.quararex.youni.modules.archive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.youni.AppContext;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.modules.chat.MergedCursor;
import com.quararex.youni.inbox.AddressKey;
import com.quararex.youni.inbox.ConversationKey;
import com.quararex.youni.inbox.SortedAddressKey;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.contact.ContactList;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.stats.CrashReporter;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.ViewUtils;

import android.provider.Telephony;

import java.util.ArrayList;
import java.util.HashMap;

// Referenced classes of package com.quararex.youni.modules.archive:
//            ArHelper, ArchiveActivity

public class ArchiveManager {

    private static final String tag;
    /**
     * Only ever cleared, in resetProgress.
     */
    private static long archiveEndTime;
    /**
     * Running count of processed messages across all threads of one run; broadcast as the current
     * progress value.
     */
    private static int archivedCount;
    /**
     * 0 idle, 1 running, 2 cancel requested, 3 move-to-background requested; volatile because the
     * interrupt methods write it from another thread while the archive thread reads it per row.
     */
    private static volatile int archiveState;
    /**
     * Number of newest messages each conversation keeps, read from the preference (default 200) at
     * the start of each run.
     */
    private static int messageLimit = 0;
    /**
     * Time of the last progress broadcast, used to send at most one per 3000 ms.
     */
    private static long lastProgressTime;
    private static long progressInterval;
    /**
     * Progress denominator, set from ArHelper.countOverLimit before archiving starts.
     */
    private static int totalCount;
    /**
     * Positions matter: readMessageRow and archiveAllConversations read these columns by index,
     * with recipient_ids at 2.
     */
    public static final String conversationColumns[] = {
        "_id", "date", "recipient_ids", "snippet", "snippet_cs", "read", "error", "has_attachment", "message_count"
    };
    /**
     * archiveThreadMessages reads by position, so protocol is index 0, _id 1, thread_id 2 and so
     * on through service_center at 10.
     */
    public static final String smsColumns[] = {
        "protocol", "_id", "thread_id", "address", "body", "date", "read", "type", "status", "subject", "service_center"
    };

    static  {
        tag = ArchiveManager.class.getSimpleName();
        progressInterval = 3L;
        archiveState = 0;
    }

    public ArchiveManager() {
    }

    private static void broadcastCancelStatus(Context context, String s, int i, int j) {
        Intent intent = new Intent(s);
        intent.putExtra("count", j);
        intent.putExtra("status", i);
        intent.addCategory("foreground");
        context.sendBroadcast(intent);
    }

    private static void broadcastProgress(Context context, int i, int j) {
        Intent intent = new Intent("action_archive_progress");
        intent.putExtra("curr", i);
        intent.putExtra("total", j);
        intent.addCategory("foreground");
        context.sendBroadcast(intent);
    }

    /**
     * The flag picks the background or foreground category, letting receivers tell a scheduled run
     * from one started in the UI.
     */
    private static void broadcastResult(Context context, String s, int i, String s1, int j, boolean flag) {
        Intent intent = new Intent(s);
        intent.putExtra("status", i);
        intent.putExtra("result", s1);
        intent.putExtra("count", j);
        if (flag) {
            intent.addCategory("background");
        } else {
            intent.addCategory("foreground");
        }
        context.sendBroadcast(intent);
    }

    private static void broadcastState(Context context, String s, int i) {
        Intent intent = new Intent(s);
        intent.putExtra("status", i);
        intent.addCategory("foreground");
        context.sendBroadcast(intent);
    }

    /**
     * Returns the number of messages processed over every conversation; a non-numeric limit
     * preference throws here and archive reports the run as failed.
     */
    private static int archiveAllConversations(Context context) {
        HashMap<ConversationKey, Long> hashmap;
        int j;
        messageLimit = Integer.parseInt(AppContext.getPreference("pref_archive_limit", "200"));
        Uri uri = Uri.parse("content://mms-sms/conversations").buildUpon().appendQueryParameter("simple", "true").build();
        Cursor cursor = context.getContentResolver().query(uri, conversationColumns, "date>0 AND message_count>0", null, "date DESC");
        hashmap = new HashMap<ConversationKey, Long>();
        try {
        // Rewinds before the first row so the loop visits every conversation.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            readMessageRow(cursor);
            long l1 = cursor.getLong(0);
            String as[] = RecipientUtils.getAddresses(cursor.getString(2));
            // System conversations with no resolvable addresses get no key and are never archived.
            if (as != null && as.length != 0) {
                ConversationKey obj = null;
                if (as.length == 1) {
                    obj = new AddressKey(as[0]);
                } else if (as.length > 1) {
                    obj = new SortedAddressKey(as);
                }
                // With date DESC order a later row is older, so when two system conversations
                // share a key the older one's id replaces the newer and only it gets archived.
                hashmap.put(obj, Long.valueOf(l1));
            }
        }
        } finally {
            cursor.close();
        }
        // System threads are matched to Youni threads by their recipients; unmatched ones are archived on their own.
        cursor = context.getContentResolver().query(Threads.ThreadColumns.CONTENT_URI, conversationColumns, "date>0 AND message_count>0", null, "date DESC");
        cursor.moveToPosition(-1);
        j = 0;
        while (cursor.moveToNext()) {
            readMessageRow(cursor);
            long l = cursor.getLong(0);
            String as1[] = cursor.getString(2).split(" ");
            ConversationKey obj = null;
            if (as1.length == 1) {
                obj = new AddressKey(as1[0]);
            } else if (as1.length > 1) {
                obj = new SortedAddressKey(as1);
            }
            long l2 = 0L;
            // Removing a matched key leaves in the map only system conversations that have no
            // Youni thread, which the final loop archives alone.
            if (hashmap.get(obj) != null) {
                l2 = hashmap.get(obj).longValue();
                hashmap.remove(obj);
            }
            // An unmatched Youni thread passes 0 as the system id, so only its own store is
            // queried.
            j += archiveThreadMessages(context, l, l2);
        }
        cursor.close();
        for (Long l : hashmap.values()) {
            j += archiveThreadMessages(context, 0L, l.longValue());
        }
        return j;
    }

    /**
     * A zero id means that source is not queried; the filter skips drafts (type 3), the listed
     * addresses and youni_history rows, and returns how many rows were processed.
     */
    private static int archiveThreadMessages(Context context, long youniThreadId, long smsThreadId) {
        Cursor cursor = null;
        if (smsThreadId != 0L) {
            String s = "date>0 AND type!=3 AND address NOT LIKE '%robot%' AND address!='520007' AND address!='5208890' AND protocol!= 'youni_history' AND thread_id="
                    + smsThreadId;
            cursor = context.getContentResolver().query(Uri.parse("content://sms/"), smsColumns, s, null, "date ASC");
        }
        Cursor cursor1 = null;
        if (youniThreadId != 0L) {
            String s = "date>0 AND type!=3 AND address NOT LIKE '%robot%' AND address!='520007' AND address!='5208890' AND protocol!= 'youni_history' AND thread_id="
                    + youniThreadId;
            cursor1 = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, smsColumns, s, null, "date ASC");
        }
        if (cursor != null && cursor1 != null) {
            // Both cursors are combined with the date column index; the loop below treats the
            // result as one oldest-first list spanning both stores.
            cursor = new MergedCursor(cursor, cursor1, cursor.getColumnIndex("date"));
        } else if (cursor == null) {
            cursor = cursor1;
        }
        int count;
        if (cursor == null) {
            count = 0;
        } else if (cursor.getCount() <= messageLimit) {
            cursor.close();
            count = 0;
        } else {
            // Snapshot so progress accumulates across threads instead of restarting at each one.
            int baseCount = archivedCount;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                cursor.moveToPosition(-1);
                // Only the oldest messages beyond the limit are moved to the archive.
                int overLimit = cursor.getCount() - messageLimit;
                ArrayList<ContentValues> list = new ArrayList<ContentValues>();
                ArrayList<Long> pendingYmsIds = new ArrayList<Long>();
                ArrayList<Long> pendingSmsIds = new ArrayList<Long>();
                count = 0;
                // Interrupts are checked before each row; rows already collected are still flushed
                // after the loop, so a cancel never leaves a batch half handled.
                while (cursor.moveToNext() && !isInterrupted() && !isInterruptedBg() && cursor.getPosition() < overLimit) {
                    cursor.getLong(1);
                    cursor.getLong(2);
                    cursor.getString(3);
                    cursor.getString(4);
                    cursor.getLong(5);
                    cursor.getInt(6);
                    cursor.getInt(7);
                    cursor.getInt(8);
                    cursor.getString(9);
                    cursor.getString(10);
                    cursor.getString(0);
                    long id = cursor.getLong(1);
                    long threadId = cursor.getLong(2);
                    String address = cursor.getString(3);
                    String body = cursor.getString(4);
                    long date = cursor.getLong(5);
                    int read = cursor.getInt(6);
                    int type = cursor.getInt(7);
                    int status = cursor.getInt(8);
                    String subject = cursor.getString(9);
                    String serviceCenter = cursor.getString(10);
                    String protocol = cursor.getString(0);
                    // Null address and body become empty strings so normalizing and the duplicate
                    // lookup get strings.
                    if (address == null) {
                        address = "";
                    }
                    String formattedAddress = NumberFormatUtils.format(PhoneNumberUtils2.normalize(address));
                    if (body == null) {
                        body = "";
                    }
                    // Counted before the duplicate check, so rows dropped as duplicates are
                    // included in the result.
                    count++;
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastProgressTime > 3000L) {
                        archivedCount = baseCount + count;
                        lastProgressTime = currentTimeMillis;
                        broadcastProgress(context, archivedCount, totalCount);
                    }
                    // A matching archive row with the same date, formatted address and body means
                    // the message was already copied, so only its source is deleted.
                    if (messageExists(context, date, formattedAddress, body)) {
                        // A negative thread id marks a row from the Youni store; others come from
                        // the system SMS provider.
                        if (threadId < 0L) {
                            contentResolver.delete(Threads.YmsColumns.CONTENT_URI, "_id=" + id, null);
                            continue;
                        }
                        contentResolver.delete(Telephony.Sms.CONTENT_URI, "_id=" + id, null);
                        continue;
                    }
                    ContactList recipients = Conversation.getById(context, threadId, true).getContacts();
                    String archiveAddress;
                    String chatType;
                    String roomId;
                    String senderAddress;
                    // A single-recipient room conversation is archived under the room's display
                    // name, with the room id as sid and the chat type, room id and sender stored
                    // in the extra columns.
                    if (recipients.size() == 1 && MucHelper.isMucJid(roomId = recipients.get(0).getNumber())) {
                        RoomItem item = RoomCache.getInstance().getRoom(roomId);
                        if (item != null) {
                            archiveAddress = item.getDisplayName(context);
                        } else {
                            archiveAddress = context.getString(R.string.room_name_default);
                        }
                        chatType = "groupchat";
                        senderAddress = formattedAddress;
                    } else {
                        senderAddress = null;
                        roomId = null;
                        archiveAddress = formattedAddress;
                        chatType = null;
                    }
                    ContentValues values = new ContentValues();
                    values.put("sms_id", Long.valueOf(id));
                    values.put("thread_id", Long.valueOf(threadId));
                    values.put("address", archiveAddress);
                    values.put("sid", PhoneNumberUtils2.normalizeNumber(archiveAddress));
                    values.put("subject", subject);
                    values.put("body", body);
                    values.put("date", Long.valueOf(date));
                    values.put("read", Integer.valueOf(read));
                    values.put("type", Integer.valueOf(type));
                    values.put("status", Integer.valueOf(status));
                    values.put("servicecenter", serviceCenter);
                    values.put("protocol", protocol);
                    values.put("device_id", Long.valueOf(ArHelper.getArchiveThreadId(context)));
                    if (chatType != null) {
                        values.put("e_d1", chatType);
                    }
                    if (roomId != null) {
                        values.put("e_d2", roomId);
                    }
                    if (senderAddress != null) {
                        values.put("e_d3", senderAddress);
                    }
                    if ("groupchat".equals(chatType)) {
                        values.put("sid", roomId);
                    }
                    list.add(values);
                    // The source row is only deleted after its batch has been inserted, so a
                    // failure before the insert leaves the message in its source.
                    if (threadId < 0L) {
                        pendingYmsIds.add(Long.valueOf(id));
                    } else {
                        pendingSmsIds.add(Long.valueOf(id));
                    }
                    // Inserts every 10 rows, then deletes exactly those sources.
                    if (list.size() >= 10) {
                        ContentValues[] valuesArray = list.toArray(new ContentValues[list.size()]);
                        contentResolver.bulkInsert(ArchiveDataStructs.Sms.CONTENT_URI, valuesArray);
                        list.clear();
                        deleteSources(contentResolver, pendingYmsIds, pendingSmsIds);
                    }
                }
                // Flushes whatever remains, which may be an empty batch.
                ContentValues[] valuesArray = list.toArray(new ContentValues[list.size()]);
                contentResolver.bulkInsert(ArchiveDataStructs.Sms.CONTENT_URI, valuesArray);
                list.clear();
                deleteSources(contentResolver, pendingYmsIds, pendingSmsIds);
            } finally {
                cursor.close();
                // In finally so conversation lists are told to refresh even when archiving throws.
                context.getContentResolver().notifyChange(Telephony.Threads.CONTENT_URI, null);
            }
            // Not reached when an exception escapes, leaving the count at the last throttled
            // value.
            archivedCount = baseCount + count;
        }
        return count;
    }

    /**
     * Deletes each id from its own provider, then clears both lists so the next batch starts
     * empty.
     */
    private static void deleteSources(ContentResolver contentResolver, ArrayList<Long> ymsIds, ArrayList<Long> smsIds) {
        for (Long id : ymsIds) {
            contentResolver.delete(Threads.YmsColumns.CONTENT_URI, "_id=" + id, null);
        }
        for (Long id : smsIds) {
            contentResolver.delete(Telephony.Sms.CONTENT_URI, "_id=" + id, null);
        }
        ymsIds.clear();
        smsIds.clear();
    }

    /**
     * Only has an effect while a run is active (state 1); the copy loop sees state 2 and stops,
     * and archive then sends the cancel broadcast.
     */
    public static void interruptArchive() {
        String tag = ArchiveManager.tag;
        String s = "interruptArchive() with state:" + archiveState;
        DebugLog.log();
        if (archiveState == 1) {
            archiveState = 2;
        }
    }

    /**
     * Like interruptArchive but sets state 3, after which archive schedules a later run through
     * YouniService.
     */
    public static void interruptArchiveBg() {
        String tag = ArchiveManager.tag;
        String s = "interruptArchiveBg() with state:" + archiveState;
        DebugLog.log();
        if (archiveState == 1) {
            archiveState = 3;
        }
    }

    private static boolean isInterrupted() {
        return archiveState == 2;
    }

    private static boolean isInterruptedBg() {
        return archiveState == 3;
    }

    /**
     * Date must match exactly while address and body are bound as arguments; a null cursor counts
     * as not found.
     */
    private static boolean messageExists(Context context, long l, String s, String s1) {
        boolean flag = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ArchiveDataStructs.Sms.CONTENT_URI, new String[] {
                "_id"
            }, (new StringBuilder("date=")).append(l).append(" AND ").append("address").append("=? AND ").append("body").append("=?").toString(), new String[] {
                s, s1
            }, null);
            if (cursor == null) {
                return flag;
            }
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Reads the conversation columns; the values are not kept.
    private static void readMessageRow(Cursor cursor) {
        cursor.getLong(0);
        cursor.getLong(1);
        MmsUtils.getDecodedText(cursor, 3, 4);
        ContactList.fromEntries(cursor.getString(2));
        cursor.getInt(8);
        cursor.getInt(5);
        cursor.getInt(7);
        cursor.getInt(6);
    }

    /**
     * Without this call startArchiveWithMode refuses every later start, since a finished run
     * leaves the state non-zero.
     */
    public static void resetArchiveState() {
        archiveState = 0;
        AppContext.putPreference("pref_archive_curr_state", String.valueOf(archiveState));
    }

    private static void resetProgress() {
        archivedCount = 0;
        totalCount = 0;
        lastProgressTime = 0L;
        archiveEndTime = 0L;
    }

    /**
     * Uses fixed id 240, so cancel then notify replaces any earlier archive notification.
     */
    private static void showArchiveNotification(Context context, String s, String s1, Intent intent) {
        NotificationManager notificationmanager = (NotificationManager)context.getSystemService("notification");
        long l = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.icn_youni, s, l);
        notification.setLatestEventInfo(context, context.getString(R.string.app_name), s, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The notification clears when tapped.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        // A non-null sound string is parsed as the sound URI; only when it is null does the
        // settings cancel run.
        if (s1 != null) {
            notification.sound = Uri.parse(s1);
        }
        notificationmanager.cancel(240);
        notificationmanager.notify(240, notification);
        if (s1 == null) {
            AppContext.getInstance().getSettingsApi().cancelById(-1L);
        }
    }

    public static void startArchive(Context context) {
        startArchiveWithMode(context, false);
    }

    /**
     * Returns at once unless idle; otherwise marks the state running, persists it and runs archive
     * on a new thread.
     */
    public static void startArchiveWithMode(final Context context, final boolean is_background) {
        if (archiveState != 0) {
            return;
        } else {
            archiveState = 1;
            AppContext.putPreference("pref_archive_curr_state", String.valueOf(archiveState));
            (new Thread() {

                @Override
                public final void run() {
                    setName("archive-thread");
                    try {
                        archive(context, is_background);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        // Runs in finally so YouniService is told the run finished even if archive
                        // throws.
                        Intent intent = new Intent(context, YouniService.class);
                        intent.setAction("action_archive_finished");
                        context.startService(intent);
                    }
                }

            }).start();
            return;
        }
    }

    /**
     * status stays -1 unless storage check fails with its own code or archiving completes with 0.
     */
    private static void archive(Context context, boolean is_background) {
        int status = -1;
        int archived = 0;
        int archivable = 0;
        try {
            int storageStatus = ArHelper.checkArchiveStorage();
            if (storageStatus != 0) {
                status = storageStatus;
                return;
            }
            // The flag stays "1" while archiving and is cleared in finally whatever the outcome.
            AppContext.putPreference("archive_status", "1");
            int overLimit = ArHelper.countOverLimit(context);
            archivable = ArHelper.countArchivable(context);
            totalCount = overLimit;
            archivedCount = 0;
            lastProgressTime = System.currentTimeMillis();
            broadcastProgress(context, 0, overLimit);
            archived = archiveAllConversations(context);
            status = 0;
        } catch (Throwable t) {
            if (t instanceof ContactBackupRestore.BackupException) {
                ((ContactBackupRestore.BackupException) t).printStackTrace();
            }
            CrashReporter reporter = new CrashReporter(context.getApplicationContext());
            reporter.setExitAfterReport(false);
            Throwable report = new Throwable("MobileNumber:" + AccountUtils.getSelfPhoneNumber() + ",NumAccount:" + AccountUtils.getNumAccount()
                    + ",version:" + ContactBackupRestore.getAppVersionName(context), t);
            reporter.uncaughtException(Thread.currentThread(), report);
        } finally {
            AppContext.putPreference("archive_status", "");
            // Only a successful run records its time and writes the device key file.
            if (status == 0) {
                AppContext.putPreference("pref_archive_last_archive_time", String.valueOf(System.currentTimeMillis()));
                FileUtils2.writeFile(context, ArHelper.getDeviceKey(context).getBytes(), ".deviceinfo");
            }
            // Exactly one broadcast is sent: cancel with the count, move-to-background plus a
            // scheduled rerun, or the normal result.
            if (isInterrupted()) {
                broadcastCancelStatus(context, "action_archive_cancel_success", status, archived);
            } else if (isInterruptedBg()) {
                broadcastState(context, "action_archive_cancel_to_bg_success", status);
                Intent intent = new Intent(context, YouniService.class);
                intent.setAction("action_schedule_archive");
                context.startService(intent);
            } else {
                broadcastResult(context, "action_archive_finished", status, "", archived, is_background);
            }
            String s;
            if (status == 0) {
                // For example 3 archived of 1000 archivable gives 0.3, cast to 0, then raised to 1
                // because something was archived; the division is in double, so zero archivable
                // does not throw.
                int percent = (int) (archived * 100.0 / archivable);
                if (archived > 0 && percent == 0) {
                    percent = 1;
                }
                // The percentage is compared with a stored bound (default 50) to choose between
                // the two suffix texts.
                if (percent < ActivityStack.getServicesPreferences(context).getInt("archive_percent_bound", 50)) {
                    s = (new StringBuilder(String.valueOf(context.getString(R.string.archive_success, Integer.valueOf(percent)))))
                            .append(context.getString(R.string.archive_success_less)).toString();
                } else {
                    s = (new StringBuilder(String.valueOf(context.getString(R.string.archive_success, Integer.valueOf(percent)))))
                            .append(context.getString(R.string.archive_success_more)).toString();
                }
                // In background mode the text only reports the archived count.
                if (is_background) {
                    s = context.getString(R.string.ar_success_msg_bg, Integer.valueOf(archived));
                }
            } else {
                s = context.getString(R.string.archive_fail);
            }
            // No notification after an interrupt, nor for a background run that archived nothing.
            if (!isInterrupted() && !isInterruptedBg() && (!is_background || archived != 0)) {
                Intent intent = new Intent(context, ArchiveActivity.class);
                intent.putExtra("notification", 1);
                intent.putExtra("count", archived);
                showArchiveNotification(context, s, "", intent);
            }
            // Clears the counters but not archiveState.
            resetProgress();
        }
    }

}
