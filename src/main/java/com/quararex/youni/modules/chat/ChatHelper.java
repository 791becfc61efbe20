/*
 * Static helpers that chat screens share: they send messages, save and delete drafts, update
 * message rows, launch pickers, and keep small pieces of UI state in the default shared
 * preferences. Database and send work runs off the main thread, on a new Thread, on one of two
 * lazily created single-thread executors, or in an AsyncTask. UI work goes back through the
 * current activity from ActivityStack, or through the main-looper chatHandler. Many methods find
 * the front screen with ActivityStack.getCurrentActivity and act only when it has a given type.
 * Picker launchers cast the Context to Activity and start with fixed request codes, and
 * handleMediaRequest maps codes 15 and 60 back to their launchers.
 */
package com.quararex.youni.modules.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sd.android.mms.data.DraftCache;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.activities.BaseGestureActivity;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ChatHistoryActivity;
import com.quararex.youni.activities.FavoriteActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.PickDateAndTimeActivity;
import com.quararex.youni.activities.RecordAudioActivity;
import com.quararex.youni.activities.SelectPhotoSourceActivity;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.inbox.StrangerMessageBoxActivity;
import com.quararex.youni.messageitem.ContactGroupMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.multiimage.MultiImageSelectActivity;
import com.quararex.youni.modules.playimage.NewPlayImageActivity;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.providers.MessageTableUpgrader;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.MsgTransactionClient;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.wine.model.WineResource;

import java.io.File;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class has only static members, so the executors and the handler below are process-wide and
 * shared by every caller.
 */
public final class ChatHelper {

    /**
     * Only saveGlobalThreadId uses this executor. It is created on first use and created again if
     * it was shut down.
     */
    private static ExecutorService backgroundExecutor;
    /**
     * Only runOnSingleThread uses this executor. Because it has one thread, the tasks it is given
     * run one at a time in the order they were submitted.
     */
    private static ExecutorService singleThreadExecutor;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sent the
     * message. That makes the direct calls into ChatActivity below allowed.
     */
    private static final Handler chatHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Activity activity;
            switch (msg.what) {

                // What 0 refreshes the conversation, but only when the front activity is a
                // ChatActivity. In any other case the message is dropped without effect.
                case 0:
                    activity = ActivityStack.getCurrentActivity();
                    if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).refreshConversation();
                    }
                    break;

                // What 1 calls updateConversation under the same front-screen check. Any other
                // what value falls out of the switch and is ignored.
                case 1:
                    activity = ActivityStack.getCurrentActivity();
                    if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).updateConversation();
                    }
                    break;
            }
        }
    };

    /**
     * Lazily creates the shared single-thread executor and queues the runnable on it. If the
     * executor was shut down, a new one replaces it, so later calls still run.
     */
    public static void runOnSingleThread(Runnable runnable) {
        if (singleThreadExecutor == null || singleThreadExecutor.isShutdown()) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        singleThreadExecutor.execute(runnable);
    }

    // =========================================================================
    // MARK: - LOCATION
    // ==========================================================================

    private static final LocationListener emptyLocationListener = new LocationListener() {
        // All four callbacks of this listener are empty, so any location events delivered to it
        // are discarded.
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // =========================================================================
    // MARK: - PREFERENCES
    // ==========================================================================

    public static int getAdShowTime() {
        // Reads the count of ad shows stored under youni_ad_show_time. It is 0 until
        // incrementAdShowTime has run.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());
        return sp.getInt("youni_ad_show_time", 0);
    }

    public static void incrementAdShowTime() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());
        // Read, add one, write: a stored 2 becomes 3. commit writes synchronously before the
        // method returns.
        int time = sp.getInt("youni_ad_show_time", 0);
        Editor edit = sp.edit();
        edit.putInt("youni_ad_show_time", time + 1);
        edit.commit();
    }

    /**
     * Stores the flag that isChatSwitchYouni reads back. When the flag was never stored, that
     * method returns false.
     */
    public static void setChatSwitchYouni(boolean youni) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("chat_switch_youni", youni);
        editor.commit();
    }

    public static boolean isChatSwitchYouni() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());
        return sharedPreferences.getBoolean("chat_switch_youni", false);
    }

    public static void saveGlobalThreadId(final String str,
            final String globalThreadId) {
        // The value is stored as the two arguments joined by one space, for example "5 77".
        // isGlobalThreadId later splits it on spaces and matches either part.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppContext
                        .putPreference("global_thread_id", str + " " + globalThreadId);
            }
        };
        // The preference write runs on the lazily created background executor, so the caller never
        // blocks on it. Two writes run in the order they were queued, and the last one wins.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        backgroundExecutor.execute(runnable);
    }

    /**
     * Returns the system thread id for the set of recipients, or -1 when getOrCreateThreadId
     * throws. The caller's array is changed in place.
     */
    public static long getThreadIdForRecipients(String[] recipients) {
        HashSet<String> hashSet = new HashSet<String>();
        AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Prefixing applies only when PhoneUtils reports a non-international setup and
        // NetworkHelper reports a non-zero network type. Otherwise the numbers are used as given.
        if (!PhoneUtils.isInternational(AppContext.getInstance())
                && NetworkHelper.getNetworkType(AppContext.getInstance()) != 0) {
            for (int i = 0; i < recipients.length; i++) {

                // Each non-null number without a leading plus gets "+", the network type and the
                // number: with type 3, "5551234" becomes "+35551234". Numbers that already start
                // with "+" are left as they are.
                if (recipients[i] != null && !recipients[i].startsWith("+")) {
                    recipients[i] = (new StringBuilder()).append("+")
                            .append(NetworkHelper
                                    .getNetworkType(AppContext.getInstance()))
                            .append(recipients[i]).toString();
                }
            }

        }
        // The HashSet collapses duplicate recipients, so ["a","a","b"] resolves to the thread for
        // {a, b}.
        hashSet.addAll(Arrays.asList(recipients));
        long threadId = -1;
        try {
            // Any exception is printed and leaves threadId at -1, which callers see as failure.
            threadId = Telephony.Threads.getOrCreateThreadId(AppContext.getInstance(), hashSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return threadId;
    }

    // =========================================================================
    // MARK: - MESSAGE LOGIC
    // ==========================================================================

    /**
     * Saves the message as draft if text is non-empty. Deletes the draft if
     * text and subject are empty.
     */
    public static void saveDraft(Context yc, MessageObject mo) {
        // Either deletes the draft row or hands the object to MessageSender.saveDraft; nothing is
        // returned.
        MessageSender smd = MessageSender.getInstance();
        long threadId;
        int drafts;
        int ret;
        // A null object or a null address does nothing at all.
        if (mo == null || mo.getAddress() == null) {
            return;
        }
        // The delete path needs the body to equal "" and the subject to be null or "". A null body
        // fails the first test and goes to the save branch.
        if ("".equalsIgnoreCase(mo.getBody())
                && (mo.getSubject() == null || "".equalsIgnoreCase(mo.getSubject()))) {
            threadId = mo.getThreadId();
            drafts = 0;
            // A thread id of 0 means there is no stored draft to remove, so ret stays 0 and the
            // recount below runs.
            if (threadId == 0) {
                ret = drafts;
            } else {
                drafts = 0;
                // The draft row is located by message id through SmsHelper's SMS uri. delete
                // returns how many rows were removed.
                Uri newUri = SmsHelper.getSmsUri(mo.getMessageId());
                drafts = yc.getContentResolver()
                        .delete(newUri, null, null);
                ret = drafts;
                // Only after a real delete are the DraftCache flag and the cached Conversation
                // reset, so the thread list stops showing a draft marker.
                if (drafts > 0) {
                    DraftCache.getInstance().setHasDraft(threadId, false);
                    Conversation.getById(yc, threadId, false)
                            .invalidate();
                    ret = drafts;
                }
            }
            // When nothing was deleted, countMessagesFor recounts the address. Its exceptions are
            // printed, not thrown.
            if (ret <= 0) {
                try {
                    smd.countMessagesFor(mo.getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // A non-empty body, or an empty body with a subject, is saved as a draft.
            smd.saveDraft(mo);

        }
    }

    /**
     * Saves composed messages (helper for lifecycle related events).
     */
    public static void saveComposedMessage(final String last_draft,
            final MessageObject mo, final String draft) {
        // Runs on a new thread because saveDraft deletes from a content resolver or writes to the
        // message store.
        new Thread(new Runnable() {
            public void run() {
                String mms_subject = mo.getSubject();
                // The caller's object is changed: its body becomes last_draft, even when
                // last_draft is null.
                mo.setBody(last_draft);
                // A null last_draft does nothing further, so neither a save nor a delete happens.
                if (last_draft != null) {
                    MessageObject n = new MessageObject();
                    n.setMessageId(mo.getMessageId());
                    n.setBody(last_draft);
                    // Type "4" matches the type sendToRecipients gives outgoing messages. The
                    // message type set to "sms" is overwritten with "youni" a few lines down.
                    n.setType("4");
                    n.setDate(Long.valueOf(System.currentTimeMillis()));
                    n.setMessageType("sms");
                    n.setAddress(mo.getAddress());
                    n.setSubject(mo.getSubject());
                    n.setThreadId(mo.getThreadId());
                    n.setMessageType("youni");
                    // Three cases. Empty text with no subject deletes the draft. Non-empty text is
                    // saved only when draft is null or differs ignoring case, so "Hi" against "hi"
                    // saves nothing.
                    if ("".equalsIgnoreCase(last_draft) && (mms_subject == null
                            || "".equalsIgnoreCase(mms_subject))) {
                        // Delete draft
                        saveDraft(AppContext.getInstance(), n);
                    } else if (last_draft.length() > 0) {
                        if (draft == null
                                || !last_draft.equalsIgnoreCase(draft)) {
                            // Only save when changed
                            saveDraft(AppContext.getInstance(), n);
                        }
                    } else if (last_draft.length() == 0 && draft != null) {
                        // Empty text with a subject and a non-null previous draft still saves:
                        // saveDraft sees the subject and takes its save branch.
                        saveDraft(AppContext.getInstance(), n);
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the comma-terminated list of numbers, or "" when none was stored.
     */
    public static String getClosedFriendInviteList() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());
        return sp.getString("close_friend_invite_tip_closed_list", "");
    }

    public static void addClosedFriendInvite(String number) {
        // Null or empty numbers are skipped, so no bare "," is appended.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());

        String str = sp.getString("close_friend_invite_tip_closed_list", "");
        // Appends the number and a comma: "" then "123" gives "123,", then "456" gives "123,456,".
        // The same number can be appended twice.
        str += number + ",";
        Editor edit = sp.edit();
        edit.putString("close_friend_invite_tip_closed_list", str);
        edit.commit();
    }

    /**
     * Reloads the stored message by id. A Toast is shown only when its subject marks a file-id
     * message and some activity is in front; nothing else happens here.
     */
    public static void resendMessage(MessageObject _msg) {

        MessageObject msg = MessageSender.getInstance().loadCleanMessage(_msg.getMessageId()
                + "");
        if (msg != null) {
            if (AttachmentHelper.isFileIdMessage(msg.getSubject())
                    && ActivityStack.getCurrentActivity() != null) {
                Toast.makeText(AppContext.getInstance(), R.string.file_upload_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * When the reloaded message is a file-id message, the outcome depends on whether an activity
     * is in front: a Toast when there is one, otherwise a settings API call.
     */
    public static void onThumbnailDownloaded(long _msgId) {

        MessageObject msg = MessageSender.getInstance().loadCleanMessage(_msgId
                + "");

        if (msg != null) {
            if (AttachmentHelper.isFileIdMessage(msg.getSubject())) {
                if (ActivityStack.getCurrentActivity() != null) {

                    Toast.makeText(AppContext.getInstance(),
                            R.string.file_download_success, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // With no activity in front, queryStatus(true, threadId, messageId) is called
                    // instead of showing a Toast.
                    AppContext.getInstance().getSettingsApi()
                            .queryStatus(true, msg.getThreadId(), msg.getMessageId());
                }
            }

        }
    }

    /**
     * Same foreground rule as onThumbnailDownloaded, but for failures.
     */
    public static void onSendError(long _msgId) {

        MessageObject msg = MessageSender.getInstance().loadCleanMessage(_msgId
                + "");

        if (msg != null) {
            if (AttachmentHelper.isFileIdMessage(msg.getSubject())) {
                if (ActivityStack.getCurrentActivity() != null) {

                    Toast.makeText(AppContext.getInstance(),
                            R.string.file_download_fail, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // In the background case the call is queryFlag(false, threadId, messageId),
                    // where onThumbnailDownloaded uses queryStatus(true, ...).
                    AppContext.getInstance().getSettingsApi()
                            .queryFlag(false, msg.getThreadId(), msg.getMessageId());
                }
            }

        }
    }

    /**
     * Writes the status of every id into the static rowStates map shared by all MessageListAdapter
     * instances, then redraws the front list once. An empty array still triggers the redraw.
     */
    public static void setMessagesStatus(long[] messageIdentities, int status) {
        for (int i = 0; i < messageIdentities.length; ++i) {
            MessageListAdapter.rowStates.put(messageIdentities[i],
                    status);
        }
        Activity activity = ActivityStack.getCurrentActivity();
        // The redraw happens only when the front activity implements ChatListCallback. Its adapter
        // is cast to MessageListAdapter, so it must be of that type.
        if (activity != null && activity instanceof ChatListCallback) {
            ListAdapter adapter = ((ChatListCallback) activity).getListAdapter();
            if (adapter != null) {
                ((MessageListAdapter) adapter)
                        .notifyDataSetChanged();
            }
        }
    }

    /**
     * Single-id form of setMessagesStatus: it writes the same map and redraws the front list in
     * the same way.
     */
    public static void setMessageStatus(long messageIdentity, int status) {

        MessageListAdapter.rowStates.put(messageIdentity, status);
        Activity activity = ActivityStack.getCurrentActivity();
        if (activity != null && activity instanceof ChatListCallback) {
            ListAdapter adapter = ((ChatListCallback) activity).getListAdapter();
            if (adapter != null) {
                ((MessageListAdapter) adapter)
                        .notifyDataSetChanged();
            }
        }
    }

    /**
     * On a new thread, reloads each affected message from the store and writes it back through
     * updateMessage with fields copied from the given object.
     */
    public static void deleteMessage(final MessageObject _msgObj) {
        new Thread(new Runnable() {
            public void run() {
                // A group member stands for several stored rows, one per id from getGroupIds, so
                // all of them are updated.
                if (_msgObj.isGroupMember()) {
                    long[] groupIds = _msgObj.getGroupIds();
                    MsgTransactionClient msgTransactionController = AppContext
                            .getInstance().getMsgTransactionClient();
                    // begin returns the transaction id that addMessage and complete need. Each
                    // message id is added to it before its update, and complete closes the batch
                    // after the loop.
                    long groupId = msgTransactionController.begin();
                    for (int i = 0; i < groupIds.length; i++) {
                        final long msgId = groupIds[i];
                        msgTransactionController.addMessage(groupId, msgId);
                        MessageObject mo = MessageSender.getInstance()
                                .loadCleanMessage(msgId + "");
                        if (mo != null) {
                            // Each group row takes the given object's sortKey and a freshly
                            // looked-up attachment record, which may be null. Ids that no longer
                            // load are skipped.
                            mo.sortKey = _msgObj.sortKey;
                            mo.setAttachmentRefreshed(true);
                            mo.setAttachment(
                                    AttachmentDao.findByMessageId(
                                            AppContext.getInstance(), mo.getMessageId()
                                                    + ""));
                            MessageSender.getInstance().updateMessage(mo);
                        }
                    }
                    msgTransactionController.complete(groupId);
                } else {
                    final long msgId = _msgObj.getMessageId();
                    MessageObject mo = MessageSender.getInstance()
                            .loadCleanMessage(msgId + "");
                    if (mo != null) {
                        mo.sortKey = _msgObj.sortKey;
                        // A single message takes sortKey, subject and the flagged state from the
                        // given object.
                        mo.setSubject(_msgObj.getSubject());
                        mo.flagged = _msgObj.flagged;
                    }
                    if (mo != null) {
                        AttachmentRecord ar = AttachmentDao.findByMessageId(
                                AppContext.getInstance(), mo.getMessageId() + "");
                        // Unlike the group path, an attachment is set only when a record exists,
                        // so an existing attachment is not replaced with null.
                        if (ar != null) {
                            mo.setAttachment(ar);
                        }
                        MessageSender.getInstance().updateMessage(mo);
                    }
                }
            }
        }).start();
    }

    public static Handler getGestureHandler() {
        // Returns the static handler held by BaseGestureActivity. getSecondaryGestureHandler
        // returns its downloadHandler.
        return BaseGestureActivity.messageHandler;
    }

    public static Handler getSecondaryGestureHandler() {
        return BaseGestureActivity.downloadHandler;
    }

    /**
     * Only ChatActivity and NewMucChatActivity have a list to save. With any other front screen,
     * or with no list, nothing is written.
     */
    public static void saveChatListPosition() {
        Activity activity = ActivityStack.getCurrentActivity();
        if (activity != null) {
            ListView lv = null;
            if (activity instanceof ChatActivity) {
                lv = ((ChatActivity) activity).getMessageList();
            } else if (activity instanceof NewMucChatActivity) {
                lv = ((NewMucChatActivity) activity).getMessageList();
            }
            if (lv != null) {
                int pos = lv.getFirstVisiblePosition();
                View topView = lv.getChildAt(0);
                // y is the pixel offset of the first visible child's top and is negative when that
                // row is partly scrolled off. With no children it is 0.
                int y = topView == null ? 0 : topView.getTop();
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(AppContext.getInstance());
                Editor editor = sp.edit();
                editor.putInt("chat_list_top_pos", pos);
                editor.putInt("chat_list_top_y", y);
                editor.commit();
            }
        }
    }

    public static void restoreChatListPosition() {
        Activity activity = ActivityStack.getCurrentActivity();
        if (activity != null) {
            ListView lv = null;
            if (activity instanceof ChatActivity) {
                lv = ((ChatActivity) activity).getMessageList();
            } else if (activity instanceof NewMucChatActivity) {
                lv = ((NewMucChatActivity) activity).getMessageList();
            }
            if (lv != null) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(AppContext.getInstance());
                // -1 marks that no position was saved, from a fresh install or
                // clearChatListPosition, and in that case the list is left where it is.
                int pos = sp.getInt("chat_list_top_pos", -1);
                int y = sp.getInt("chat_list_top_y", 0);
                if (pos != -1) {
                    // setSelectionFromTop puts row pos at offset y: a saved pos 12 and y -30 shows
                    // row 12 with 30 pixels hidden above.
                    lv.setSelectionFromTop(pos, y);
                }
            }
        }
    }

    /**
     * Writes the -1 marker, but only while a chat list is in front; on other screens the stored
     * position stays.
     */
    public static void clearChatListPosition() {
        Activity activity = ActivityStack.getCurrentActivity();
        if (activity != null) {
            ListView lv = null;
            if (activity instanceof ChatActivity) {
                lv = ((ChatActivity) activity).getMessageList();
            } else if (activity instanceof NewMucChatActivity) {
                lv = ((NewMucChatActivity) activity).getMessageList();
            }
            if (lv != null) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(AppContext.getInstance());
                Editor editor = sp.edit();
                editor.putInt("chat_list_top_pos", -1);
                editor.putInt("chat_list_top_y", 0);
                editor.commit();
            }
        }
    }

    // =========================================================================
    // MARK: - SEND MESSAGE
    // ==========================================================================

    public static void sendMessage(MessageObject msg) {
        // Sends to the message's recipients and echoes the first copy into the visible list.
        ChatHelper.sendToRecipients(msg, true);
    }

    public static void sendToRecipients(final MessageObject messageObject,
            final boolean notifyUi) {
        // The copy is taken on the caller's thread, so later changes to the caller's object don't
        // reach the sender. The attachment is set on the copy explicitly.
        final MessageObject copy = messageObject.copy();
        copy.setAttachment(messageObject.getAttachment());
        new Thread(new Runnable() {

            @Override
            public void run() {
                Context activityContext = AppContext.getInstance();
                String[] targetAddresses = { copy.getAddress() };
                String[] youniNumbers = { copy.getYouniNumber() };
                // For group members the target arrays come from the group. youniNumbers is read at
                // the same index as targetAddresses, so it must be at least as long.
                if (copy.isGroupMember()) {
                    // A group message is sent to each recipient separately.
                    targetAddresses = copy.getGroupAddresses();
                    youniNumbers = copy.getGroupYouniNumbers();
                    // When the subject flag is set, GroupRecipients resolves the group's
                    // recipients before sending.
                    if (copy.checkSubjectFlag()) {
                        GroupRecipients.resolveGroupRecipients(activityContext, copy);
                    }
                }
                if (targetAddresses.length > 1) {
                    EventLogger.logEvent(activityContext, "group_message", null);
                }
                // With several recipients all copies are saved in one transaction.
                long threadId = -1;
                // With more than one target, all copies share one transaction opened here. The
                // returned id is also put into each message's lastSyncTime.
                if (targetAddresses.length > 1) {
                    threadId = ((AppContext) activityContext).getMsgTransactionClient()
                            .begin();
                }
                for (int i = 0; i < targetAddresses.length; i++) {
                    String num = targetAddresses[i];
                    if (num != null) {
                        MessageObject newMsg = copy.copy();
                        newMsg.setAttachment(copy.getAttachment());
                        String youniNumber = youniNumbers[i];
                        // Null or empty addresses are skipped, so a group of three with one empty
                        // address sends two messages.
                        if (!TextUtils.isEmpty(num)) {
                            newMsg.setAddress(num);
                            newMsg.setYouniNumber(youniNumber);
                            newMsg.setType("4");
                            // A preset date is kept, and only a missing date is filled with the
                            // current time.
                            if (newMsg.getDate() == null)
                                newMsg.setDate(Long.valueOf(System.currentTimeMillis()));
                            if (threadId > 0) {
                                newMsg.lastSyncTime = threadId;
                            }

                            // Only the first recipient (i == 0) is echoed into the UI, so a group
                            // send adds one row, not one per member.
                            if (notifyUi && i == 0) {
                                final MessageObject newMsg2 = newMsg;
                                final Activity activity = ActivityStack
                                        .getCurrentActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            long otherThreadId = newMsg2
                                                    .getThreadId();
                                            if (activity instanceof ChatListCallback) {
                                                ChatListCallback callback = (ChatListCallback) activity;
                                                // The row is added only when the front activity
                                                // implements ChatListCallback, has an adapter, and
                                                // is showing the message's thread. Otherwise the
                                                // screen picks up the message in some other way.
                                                if (((ChatListCallback) activity)
                                                        .getListAdapter() != null
                                                        && callback
                                                                .isShowingThread(otherThreadId)) {
                                                    final MessageListAdapter adapter = (MessageListAdapter) callback
                                                            .getListAdapter();
                                                    if (adapter != null) {
                                                        adapter.addItem(newMsg2);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            // The send call runs on this worker thread for every recipient, after
                            // the optional UI post.
                            MessageSender.getInstance().sendMessage(newMsg);
                        }
                    }
                }
                // The transaction is completed after the last send. threadId stays -1 for single
                // sends, so nothing is completed then.
                if (threadId > 0) {
                    ((AppContext) activityContext).getMsgTransactionClient()
                            .complete(threadId);
                }

                // Only named multi-recipient sends add a group notice message to the conversation.
                if (targetAddresses.length > 1 && copy.getName() != null) {
                    // add into conversation
                    BitSet bs = new BitSet(1);
                    // The BitSet is passed to getOrCreateThreadId, and its bit 0 is then checked
                    // to decide whether to insert.
                    long ypthreadid = Threads.getOrCreateThreadId(
                            activityContext, copy.getGroupAddresses(), bs);

                    // The stored list looks like "12,34,". Putting a comma in front gives
                    // ",12,34,", so a search for ",34," matches only whole ids and 4 does not
                    // match 34.
                    if (bs.get(0)
                            || !(("," + ActivityStack
                                    .getUiPreferences(activityContext)
                                    .getString("fill_group_threadid_list", ""))
                                    .contains("," + ypthreadid + ","))) {
                        ContactGroupMessage msg = new ContactGroupMessage(
                                activityContext, copy.getName());
                        msg.setAddress(TextUtils.join(" ", copy.getGroupAddresses()));
                        msg.setThreadId(ypthreadid);

                        NotificationHelper.insertMessage(activityContext,
                                msg);
                        // The id is appended to the list after the insert, so a later send to the
                        // same group finds it and inserts no second notice unless bit 0 is set.
                        ActivityStack
                                .getUiPreferences(activityContext)
                                .edit()
                                .putString("fill_group_threadid_list",
                                        ActivityStack
                                                .getUiPreferences(activityContext)
                                                .getString("fill_group_threadid_list", "")
                                                + ypthreadid + ",").commit();
                    }
                }
            }
        }).start();
    }

    public static void openPhotoSourcePicker(Context context,
            boolean isMucConversation) {
        // Without mounted external storage the picker is not opened and a long Toast explains why.
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Toast.makeText(context, R.string.sdcard_not_working,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(context, SelectPhotoSourceActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The activity is started with request code 15, which handleMediaRequest maps back to this
        // method. The context must be an Activity, because of the cast.
        i.putExtra("muc_mode", isMucConversation);
        ((Activity) context).startActivityForResult(i, 15);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    public static void openCameraCapture(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output file has a fixed name under the attachment root, so each capture overwrites
        // the previous one.
        File temp = new File(AttachmentPaths.attachmentRoot, "youni_camera.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
        // The preference is set before the capture app is looked up, so it is written even when no
        // app is found.
        AppContext.putPreference("temp_youni_call_activity",
                String.valueOf(1));
        List<ResolveInfo> list = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        // The capture is started only when some installed app handles ACTION_IMAGE_CAPTURE.
        // Otherwise a Toast is shown.
        if (list == null || list.size() == 0) {
            Toast.makeText(context, R.string.no_available_app,
                    Toast.LENGTH_SHORT).show();
        } else {
            ((Activity) context).startActivityForResult(intent, 15);
        }
    }

    /**
     * Launches the multi-image selector with request code 15 and selected_image_count 0. It sets
     * the same temporary preference as the camera path.
     */
    public static void openMultiImagePicker(Context context, int image_num) {
        Intent intent = new Intent(context, MultiImageSelectActivity.class);
        intent.putExtra("selected_image_count", 0);
        AppContext.putPreference("temp_youni_call_activity",
                String.valueOf(1));
        ((Activity) context).startActivityForResult(intent, 15);
    }

    public static void openImagePicker(final Context context,
            final int image_num) {
        Intent tempIntent = new Intent(Intent.ACTION_PICK);
        tempIntent.setType("image/*");
        AppContext.putPreference("temp_youni_call_activity",
                String.valueOf(1));
        // The selector is passed image_num as the selected count and is started with request code
        // 17.
        Intent intent = new Intent(context, MultiImageSelectActivity.class);
        intent.putExtra("selected_image_count", image_num);
        ((Activity) context).startActivityForResult(intent, 17);

    }

    /**
     * Returns true only when the recorder was started with request code 14. A false return means
     * the gesture activity refused it.
     */
    public static boolean startRecordAudio(Context context,
            boolean isMucConversation, boolean isLongPress) {
        final Activity activity = (Activity) context;
        final Intent i = new Intent(activity, RecordAudioActivity.class);
        i.putExtra("muc_mode", isMucConversation);
        i.putExtra("long_press", isLongPress);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (activity instanceof BaseGestureActivity) {
            // For gesture activities, dispatchLocked set by an earlier launch blocks a second
            // recorder start.
            if (((BaseGestureActivity) activity).dispatchLocked) {
                return false;
            }
            // A long press also needs endBroadcastTouch(true) to succeed. If it fails, the block
            // is logged and nothing is locked or launched.
            if (isLongPress
                    && !((BaseGestureActivity) activity)
                            .endBroadcastTouch(true)) {
                DebugLog.logRecordBlocked();
                return false;
            }
            ((BaseGestureActivity) activity).dispatchLocked = true;
        }
        // The lock is set before launching, so a quick second tap is refused. The recorder fades
        // in and the calling screen fades out.
        activity.startActivityForResult(i, 14);
        activity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        return true;
    }

    public static void openFilePicker(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Toast.makeText(context, R.string.sdcard_not_working,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Same storage check as the photo picker, then FileUtils starts file selection with
        // request code 60.
        FileUtils.launchFileSelect((Activity) context, 60);
    }

    /**
     * set_at_time of -1 means no preset. Any other value is passed unchanged as set_at_time_data.
     */
    public static void openDateTimePicker(Context context, long set_at_time) {
        final Intent i = new Intent(context, PickDateAndTimeActivity.class);
        if (set_at_time != -1) {
            i.putExtra("set_at_time_data", set_at_time);
        } else {
            Calendar cal = Calendar.getInstance();

            // twelve hours before now
            long time = (System.currentTimeMillis() - 43200000);
            // The time is shifted back 12 hours (43200000 ms), and a default is computed only when
            // that time's local hour is from 10 to 19.
            cal.setTimeInMillis(time);
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            if (hourOfDay >= 10 && hourOfDay < 20) {
                // Hours are counted since the epoch by dividing by 3600000, the number of
                // milliseconds in an hour.
                int tempHour1 = (int) (time / 3600000);
                int tempHou = tempHour1 + 12;

                if (hourOfDay < 8) {
                    tempHou += (8 - hourOfDay);
                } else {
                    tempHou += (32 - hourOfDay);
                }
                // Example for a shifted local hour of 15: the hour count gets 12 plus (32 - 15) =
                // 17 added, and the total is converted back to ms as a long to avoid int overflow.
                i.putExtra("set_at_time_data", tempHou * 3600000L);
            }
        }

        ((Activity) context).startActivityForResult(i, 53);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * Starts the picker with request code 54. Each extra is added only when its argument is not
     * -1, so the picker can tell that a value is absent.
     */
    public static void openDateTimePickerForMessage(Context context,
            long messageId, long set_at_time) {
        final Intent i = new Intent(context, PickDateAndTimeActivity.class);
        if (set_at_time != -1) {
            i.putExtra("set_at_time_data", set_at_time);
        }
        if (messageId != -1) {
            i.putExtra("set_at_time_message", messageId);
        }
        ((Activity) context).startActivityForResult(i, 54);
    }

    /**
     * Opens contact selection in single-choice mode with request code 20 and a localized title.
     */
    public static void openContactSelect(Context context) {
        final Intent i = new Intent(context, ContactSelectActivity.class);
        i.putExtra("is_single", true);
        i.putExtra("title", context.getString(R.string.select_contact_title));
        ((Activity) context).startActivityForResult(i, 20);
    }

    public static void handleMediaRequest(final Context context,
            final int requestCode, boolean isMucConversation) {
        // Only codes 15 and 60 map to a launcher, and every other code is ignored. These are the
        // codes the photo-source and file pickers start with.
        switch (requestCode) {
            case 15:
                ChatHelper.openPhotoSourcePicker(context, isMucConversation);
                break;
            case 60:
                ChatHelper.openFilePicker(context);
                break;
            default:
                break;
        }
    }

    public static void copyMessageText(Context context, MessageItem item) {
        // A null context does nothing. The body comes from the stored message, not from the list
        // item, so edits written to the store are included.
        if (context != null) {
            MessageObject msg = MessageSender.getInstance()
                    .loadCleanMessage("" + item.getMessageId());
            if (msg != null) {
                String text = msg.getBody();
                // Any exception from getting the service or setting the text ends in the copy_fail
                // Toast instead of being thrown.
                try {
                    @SuppressWarnings("deprecation")
                    android.text.ClipboardManager cm = (android.text.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(text);
                    Toast.makeText(context, R.string.copy_success,
                            Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(context, R.string.copy_fail,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.copy_fail, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    public static void addToFavorites(Context context, MessageItem item) {

        // 判断是否已经收藏过
        Cursor cursor = null;
        try {
            // The lookup uses the message id in message_id=<id> on the favorites table.
            cursor = context.getContentResolver().query(
                    MessageTableUpgrader.MessageTable.uri,
                    null,
                    "message_id=" + Long.toString(item.getMessageId()),
                    null,
                    null);
            if (cursor.getCount() > 0) { // 收藏过，不再收藏
                Toast.makeText(context, R.string.duplicate_favorite_message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } finally {
            // The cursor is closed in finally, so the early return for a duplicate still closes
            // it.
            if (cursor != null)
                cursor.close();
        }

        // The box id and the SMS uri of the message go to FavoriteActivity, with a back button
        // label that names the chat.
        int boxType = item.getBoxId();
        Intent intent = new Intent(context, FavoriteActivity.class);
        intent.putExtra("btn_back_name",
                context.getString(R.string.btn_back_chat));
        intent.putExtra("box_type", boxType);

        Uri newUri = SmsHelper.getSmsUri(item.getMessageId());
        intent.setData(newUri);

        context.startActivity(intent);
    }

    /**
     * Matches either part of the stored "a b" pair as a string. When nothing was stored, the
     * default "0 0" makes an id of 0 count as global.
     */
    public static boolean isGlobalThreadId(long global_threadId) {
        String result = String.valueOf(global_threadId);
        String temp = AppContext.getPreference("global_thread_id", "0 0");
        if (TextUtils.isEmpty(temp)) {
            temp = "0 0";
        }
        // After the fallback above, temp is never empty, so this check always passes and every
        // part is compared.
        if (!TextUtils.isEmpty(temp)) {
            String[] temps = temp.split(" ");
            for (String tp : temps) {
                if (tp.equalsIgnoreCase(result)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getPosition() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());
        // Returns the string stored under the key postion, or "" when nothing was stored.
        return sp.getString("postion", "");
    }

    public static void updateThreadIfEmpty(final String threadId,
            final String address) {
        // On a new thread, recounts the address's messages when the thread has no unread ones.
        // Exceptions are printed, not thrown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = MessageSender.getInstance()
                            .countUnread(threadId);
                    if (count == 0) {
                        MessageSender.getInstance()
                                .countMessagesFor(address);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void bindAttachment(AttachmentRecord ar,
            MessageObject msg) {

        // Only mime types containing "wine/" are changed. The prefix is removed and a JSON description
        // becomes the subject; empty JSON leaves the subject as it was.
        if (ar != null && ar.getMimeType().contains("wine/")) {
            // Example: a mime type of "wine/abc" gives remoteUri "abc". replace removes every
            // "wine/" in the string, not only the first.
            String remoteUri = ar.getMimeType().replace("wine/", "");
            String text = com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils
                    .buildFileJson(ar.getFilename(), remoteUri, ar.getResourceId());
            if (!TextUtils.isEmpty(text)) {
                msg.setSubject(text);
            }
        }
    }

    /**
     * Builds an unknown-file attachment for the message and name. It returns null when
     * AttachmentException is thrown.
     */
    public static AttachmentRecord loadAttachmentById(int messageid, String uri) {
        AttachmentRecord attachmentRecord = null;
        try {
            attachmentRecord = AttachmentHelper.createUnknownFileAttachmentByName(
                    AppContext.getInstance(), messageid, uri);
        } catch (AttachmentException ex) {
            ex.printStackTrace();
        }
        return attachmentRecord;
    }

    /**
     * Builds an image attachment from a file uri. It returns null on AttachmentException.
     */
    public static AttachmentRecord loadAttachmentFromPath(String filePath) {
        AttachmentRecord attachmentRecord = null;
        try {
            attachmentRecord = AttachmentHelper.createImageAttachmentFromUri(
                    AppContext.getInstance(), Uri.fromFile(new File(filePath)));
        } catch (AttachmentException ex) {
            ex.printStackTrace();
        }
        return attachmentRecord;
    }

    /**
     * Always builds an audio attachment from the path, whatever the file is. It returns null on
     * AttachmentException.
     */
    public static AttachmentRecord loadAttachmentByType(int messageId,
            String filePath) {
        AttachmentRecord attachmentRecord = null;
        try {
            attachmentRecord = AttachmentHelper.createAudioAttachmentFromSource(
                    AppContext.getInstance(), messageId, filePath);
        } catch (AttachmentException ex) {
            ex.printStackTrace();
        }
        return attachmentRecord;
    }

    /**
     * Unlike the loaders above, this catches nothing, so the helper's result is returned as it is.
     */
    public static AttachmentRecord loadAttachmentFromWine(WineResource wine) {
        return AttachmentHelper.createWineAttachment(
                AppContext.getInstance(), wine);
    }

    /**
     * Posts with what 0 or 1 reach the main-thread handler above; other values do nothing.
     */
    public static Handler getChatHandler() {
        return chatHandler;
    }

    /**
     * ensureSubject runs in an AsyncTask, with the application context captured so no activity is
     * held.
     */
    public static void renameTopic(final long threadId,
            final String recipientName) {
        final Context context = AppContext.getInstance();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MessageExtension.ensureSubject(context, threadId,
                        recipientName);
                return null;
            }
        };
        // From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR is called explicitly. Before
        // it, plain execute is used.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Chat screens handle the image themselves and then save the list position. The inbox screens
     * open NewPlayImageActivity and return without saving.
     */
    public static void openImageViewer(Context context, MessageItem msgitem,
            ConversationInfo inboxitem, View v, boolean broadcast) {
        if (ChatActivity.class.isInstance(context)) {
            ((ChatActivity) context).openImage(
                    v, msgitem.getSubject(), msgitem.getAttachmentLabel(), broadcast);
        } else if (NewMucChatActivity.class.isInstance(context)) {
            ((NewMucChatActivity) context).openImageWithAnimation(
                    v, msgitem.getSubject(), msgitem.getAttachmentLabel(), broadcast);
        } else if (GroupChatActivity.class.isInstance(context)) {
            ((GroupChatActivity) context).showImage(
                    v, msgitem.getSubject(), msgitem.getAttachmentLabel(), broadcast);
        } else if (ChatHistoryActivity.class.isInstance(context)) {
            ((ChatHistoryActivity) context).openImageDetail(
                    v, msgitem.getSubject(), msgitem.getAttachmentLabel(), broadcast);
        } else if (YouniActivity.class.isInstance(context)) {
            // status and lastTime of the inbox item are parsed as longs for threadId and
            // ythreadId. parseLong throws NumberFormatException for text that is not a number.
            Intent intent = new Intent(context,
                    NewPlayImageActivity.class);
            intent.putExtra("short_url", msgitem.getAttachmentLabel());
            intent.putExtra("filename", msgitem.getSubject());
            intent.putExtra("animation", broadcast);
            intent.putExtra("threadId",
                    Long.parseLong(inboxitem.status));
            intent.putExtra("ythreadId",
                    Long.parseLong(inboxitem.lastTime));
            intent.putExtra("inboxItem", inboxitem);
            context.startActivity(intent);
            ((YouniActivity) context).overridePendingTransition(
                    R.anim.play_image_open_enter,
                    R.anim.play_image_open_enter);
            return;
        } else if (StrangerMessageBoxActivity.class.isInstance(context)) {
            // The stranger box passes no ythreadId extra. In other respects it matches the
            // YouniActivity branch, including the same enter and exit animation.
            Intent intent = new Intent(context,
                    NewPlayImageActivity.class);
            intent.putExtra("short_url", msgitem.getAttachmentLabel());
            intent.putExtra("filename", msgitem.getSubject());
            intent.putExtra("animation", broadcast);
            intent.putExtra("threadId",
                    Long.parseLong(inboxitem.status));
            intent.putExtra("inboxItem", inboxitem);
            context.startActivity(intent);
            ((StrangerMessageBoxActivity) context).overridePendingTransition(
                    R.anim.play_image_open_enter,
                    R.anim.play_image_open_enter);
            return;
        }
        // Reached after the four chat-screen branches and for unmatched contexts.
        // saveChatListPosition itself writes only when a ChatActivity or NewMucChatActivity is in
        // front.
        saveChatListPosition();
    }

    /**
     * Asks the assistant robot (krobot_001): its answer text goes into the robot's thread once
     * for each tag (an answer already given is not repeated), then the chat with the robot opens,
     * at threadId when that is known (else -1).
     */
    public static void consultAssistant(Activity activity, String text, String tag, Long threadId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The tag is a boolean preference key, so each distinct tag inserts the robot answer once
        // and the same tag never inserts it again.
        if (!sp.getBoolean(tag, false)) {
            NotificationHelper.insertMessage(activity, new RobotMessage(text, new org.json.JSONObject()));
            sp.edit().putBoolean(tag, true).commit();
        }
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("number", "krobot_001");
        // A null or non-positive threadId leaves thread_id out, so ChatActivity opens by number
        // alone.
        if (threadId != null && threadId.longValue() > 0) {
            intent.putExtra("thread_id", threadId.longValue());
        }
        activity.startActivity(intent);
    }
}
