/*
 * Shows a list of conversation threads with named contacts, blacklisted numbers and user-excluded
 * numbers filtered out, and lets the user open, call, blacklist, add, delete or move entries out
 * of this box. Rows come either from the support Loader with id 0, whose cursor lands in
 * onLoadFinished, or from ThreadCursorLoader, a plain thread that builds its own SQL filter and
 * posts cursors to uiHandler. Deleting goes through ConversationQueryHandler: a TOKEN_CHECK_DATA
 * query opens a confirmation dialog, and its DeleteConfirmListener starts a DeleteQueue that
 * removes one thread per delete callback. Ids of threads being deleted are kept in the
 * "DeletingThreadIds" preferences so list queries skip them until their own delete completes.
 * Broadcasts received while the activity lives trigger either a plain redraw or a full reload.
 */
package com.quararex.youni.inbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityTracker;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.SharedPreferencesDatabaseImpl;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.SettingsBlackListActivity;
import com.quararex.youni.activities.SettingsStrangerMergerActivity;
import com.quararex.youni.attachment.AudioPlayer;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.archive.ArHelper;
import com.quararex.youni.modules.archive.ArchiveActivity;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.minipage.MenuActivity;
import com.quararex.youni.modules.minipage.MinipageEditPage;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.mms.ui.MessageDetailDialog;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.providers.MessageExContracts;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.ClipboardUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Acts as loader callback, click listener and item click and long-click listener for its own list.
 * Its callbacks run on the UI thread, except ThreadCursorLoader.run, the AsyncTask background
 * bodies and the thread started in onDeleteComplete.
 */
public class StrangerMessageBoxActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set true in onCreate and false in onDestroy, so it reports whether an instance of this box
     * currently exists.
     */
    public static boolean isActive = false;
    /**
     * Projection for the TOKEN_CHECK_DATA queries sent by confirmDeleteThread and deleteThreads;
     * only the row count of their result is used, to decide whether the locked-message checkbox
     * appears in the confirmation dialog.
     */
    private static final String[] threadProjection = {
            "",
            "date",
            "message_count",
            "recipient_ids",
            "snippet",
            "snippet_cs",
            "read",
            "error",
            "has_attachment", };

    /**
     * Registered in onCreate and unregistered in onDestroy; the pairing must stay intact or the
     * activity would leak its receiver.
     */
    private BroadcastReceiver changeReceiver;
    private ListView listView;
    /**
     * Created by whichever result arrives first, uiHandler or onLoadFinished, and set to null in
     * onDestroy, which is why several callbacks test it for null before use.
     */
    StrangerMessageBoxAdapter adapter;
    private View footerView;
    /**
     * Per-thread cache that the conversation_changed broadcast invalidates for each thread id it
     * carries.
     */
    ConversationBinder conversationCache;
    /**
     * Conversation targeted by the latest context-menu or long-press action; the blacklist dialog
     * and onActivityResult read it afterwards, so it must be set before those run.
     */
    private ConversationInfo selectedItem;
    /**
     * Built in onCreate on the UI thread, so its onQueryComplete and onDeleteComplete callbacks
     * also run there; it carries the check queries, thread deletes, archive queries and the
     * contact cache query.
     */
    private ConversationQueryHandler queryHandler;
    /**
     * Time of the last "nothing selected" toast; it starts at 0, so the first toast always shows
     * and a later one needs more than 3000 ms to have passed.
     */
    private long lastToastTime;
    /**
     * Set when a DeleteQueue starts and cleared when the last queued delete finishes or deleteNext
     * finds nothing pending.
     */
    private static boolean sDeleteInProgress = false;
    /**
     * Holds a new queue only for the moment between its creation and its start in
     * DeleteConfirmListener.onClick.
     */
    private DeleteQueue pendingDelete = null;
    /**
     * When true at the end of a delete callback, the adapter's cursor is dropped and the flag
     * cleared; deleteNext also clears it once nothing is pending.
     */
    public static boolean sDeleting;
    /**
     * Filled from the contacts query with phone_number (column 1) as key and display_name (column
     * 0) as value; null until the first TOKEN_CACHE_CONTACT result and again after
     * clearContactCache.
     */
    private static HashMap<String, String> phoneToThreadId;

    /**
     * Created during field initialisation on the UI thread, so messages posted by
     * ThreadCursorLoader are handled there and may touch the adapter and dialogs; only
     * MSG_START_LOADING (0) does anything.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            int i = msg.what;
            switch (i) {
            case 0:
                // The adapter is built here when the loader path has not built it yet, and it also
                // becomes the list's scroll listener.
                if (adapter == null) {
                    adapter = new StrangerMessageBoxAdapter(StrangerMessageBoxActivity.this);
                    listView.setAdapter(adapter);
                    listView.setOnScrollListener(adapter);
                }
                // Any message object that is not a Cursor, null included, is treated as an empty
                // result.
                Cursor cursor;
                if (msg.obj instanceof Cursor) {
                    cursor = (Cursor) msg.obj;
                } else {
                    cursor = null;
                }
                // A null cursor empties the list; a cursor that arrives already closed is not
                // shown, and a new ThreadCursorLoader is started instead so the query runs again.
                if (cursor == null || !cursor.isClosed()) {
                    adapter.changeCursor(cursor);
                    // Only when an archive database is present does TOKEN_QUERY_CLA ask it for SMS
                    // rows, whose count decides whether the archive footer is shown.
                    if (hasArchiveDb()) {
                        queryHandler.startQuery(TOKEN_QUERY_CLA, null, ArchiveDataStructs.Sms.CONTENT_URI,
                                new String[] { "" }, null, null, null);
                    }
                    // The first result of any load dismisses both progress dialogs, the inbox one
                    // from onCreate and the delete one.
                    removeDialog(DIALOG_PROGRESS_INBOX);
                    removeDialog(DIALOG_PROGRESS_DELETE);
                    return;
                }
                new ThreadCursorLoader().start();
                return;
            default:
                return;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stranger_message_box);
        conversationCache = new ConversationBinder(this);
        // Each handled action either redraws the current rows or restarts the loader, depending on
        // whether the set of threads can have changed.
        changeReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.quararex.youni.action.conversation_changed".equals(action)) {
                    // Ids of the changed threads; each is dropped from the conversation cache and
                    // the avatar loader before a single redraw of the list.
                    final long[] tids = intent
                            .getLongArrayExtra("extra_conversation_changed_thread_id");
                    // Nothing is invalidated while the adapter or its avatar loader is missing.
                    if (adapter != null && adapter.avatarLoader != null) {
                        final long[] array = tids;
                        for (int j = 0, arrayLength = array.length; j < arrayLength; j++) {
                            final long k = array[j];
                            conversationCache.invalidate(k);
                            adapter.avatarLoader.invalidate(k);
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else if ("com.youni.muc.MUC_HAS_CHANGE_ACTION".equals(action)) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quararex.youni.action.CONTACT_CACHE_REBUILDED".equals(action)) {
                    refreshList(true);
                } else if ("com.quararex.youni.REFRESH_UI".equals(action)) {
                    refreshList(false);
                } else if ("action_attachment_message_item_changed".equals(action)) {
                    long id = intent.getLongExtra("msg_id", -1L);
                    if (adapter != null) {
                        adapter.getBubbleHelper().onMessageItemChanged(id);
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quararex.youni.action.CONTACTS_CHANGED".equals(action)) {
                    refreshList(true);

                }
            }
        };
        // The filter lists exactly the six actions that onReceive handles.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.quararex.youni.action.conversation_changed");
        filter.addAction("com.youni.muc.MUC_HAS_CHANGE_ACTION");
        filter.addAction("com.quararex.youni.action.CONTACT_CACHE_REBUILDED");
        filter.addAction("com.quararex.youni.REFRESH_UI");
        filter.addAction("action_attachment_message_item_changed");
        filter.addAction("com.quararex.youni.action.CONTACTS_CHANGED");
        registerReceiver(changeReceiver, filter);

        // Set before any list work so other code sees the box as open from creation on.
        isActive = true;
        listView = (ListView) findViewById(R.id.stranger_message_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.batchBtn).setOnClickListener(this);
        findViewById(R.id.batch_delete_thread).setOnClickListener(this);
        // The contacts query runs asynchronously; its result arrives as TOKEN_CACHE_CONTACT in
        // onQueryComplete and fills phoneToThreadId.
        queryHandler = new ConversationQueryHandler(getContentResolver());
        queryHandler.startQuery(TOKEN_CACHE_CONTACT, null,
                YouniContracts.ContactsTable.contactsUri, new String[]{"display_name", "phone_number" }, null, null,
                null);
        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
        // The inbox progress dialog stays up until the first list result removes it in uiHandler
        // or onLoadFinished.
        showDialog(DIALOG_PROGRESS_INBOX);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.pauseImageLoading();
        }
        // Every resume restarts the conversation loader, so the list reflects changes made while
        // the activity was in the background.
        refreshList(true);
        // Obsolete threads are deleted off the UI thread, and any exception is swallowed so the
        // result never reaches the screen.
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object... params) {
                try {
                    getContentResolver().delete(Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
                } catch (Exception e) {
                }
                return null;
            }

        }
                .execute(new Void[0]);
        // The box only stays open while the inbox list is active; otherwise it finishes itself on
        // resume.
        if (!InboxListFragment.isInboxActive) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is released first, then the static flag is cleared
        // and the adapter emptied.
        unregisterReceiver(changeReceiver);
        isActive = false;
        if (adapter != null) {
            adapter.clearAdapter();
            adapter = null;
        }
        // Unread state is cleared for all threads except MessageCountManager.ignoredThreadIds, and
        // the same list is broadcast so the stranger notification can be cancelled for those
        // threads.
        YouniService.clearUnreadExcept(MessageCountManager.ignoredThreadIds);
        Intent intent = new Intent("com.quararex.youni.action_cancel_stranger_message_notification");
        intent.putStringArrayListExtra("thread_id_list", MessageCountManager.ignoredThreadIds);
        sendBroadcast(intent);
        ActivityTracker.remove(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added to ActivityTracker here and removed in onDestroy.
        ActivityTracker.add(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.resumeImageLoading();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.settings:
            startActivity(new Intent(this, SettingsStrangerMergerActivity.class));
            break;
        case R.id.batchBtn:
            // Entering batch mode selects every row at once, so the toggle label changes to the
            // cancel text.
            setBatchMode(true);
            adapter.setSelectAll(true);
            ((TextView) findViewById(R.id.inbox_batch_check)).setText(R.string.tab_select_cancel);
            break;
        // Deletes every row: all rows are selected first, their ids collected and passed to
        // deleteThreads, after which the selection is cleared.
        case R.id.batch_delete_thread:
            if (adapter == null) {
                return;
            }
            adapter.setSelectAll(true);
            long[] mids = adapter.getSelectedMessageIds();
            // With no ids a toast appears at most once per 3000 ms; inside that window the click
            // does nothing.
            if (mids.length == 0) {
                if (System.currentTimeMillis() - lastToastTime > 3000) {
                    Toast.makeText(this, R.string.no_select_notification, Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                    return;
                }
            } else {
                deleteThreads(mids);
                adapter.setSelectAll(false);
                return;
            }
            break;
        case R.id.inbox_batch_check:
            // Toggles between selecting every row and none, keeping the button label in step with
            // the state.
            if (adapter.isSelectAll()) {
                adapter.setSelectAll(false);
                ((TextView) findViewById(R.id.inbox_batch_check)).setText(R.string.tab_select_all);
                return;
            }
            adapter.setSelectAll(true);
            ((TextView) findViewById(R.id.inbox_batch_check)).setText(R.string.tab_select_cancel);
            break;
        case R.id.inbox_batch_operations_cancel:
            exitBatchMode();
            break;
        // Deletes only the rows picked by hand, with the same toast throttle as the delete-all
        // button and without clearing the selection afterwards.
        case R.id.inbox_batch_delete_message:
            long[] ids = adapter.getSelectedMessageIds();
            if (ids.length == 0) {
                if (System.currentTimeMillis() - lastToastTime > 3000) {
                    Toast.makeText(this, R.string.no_select_notification, Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                    return;
                }
            } else {
                deleteThreads(ids);
                return;
            }
            break;
        default:
            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // In selection mode a tap only toggles the row; otherwise the row is opened, with a
        // shortcut for a row whose badge shows exactly one unread message.
        if (!adapter.selectionMode) {
            final ConversationInfo ci = adapter.getInboxEntry(position);
            if (view != null && (view.getTag() instanceof ConversationAdapter.ViewHolder)) {
                ConversationAdapter.ViewHolder holder = (ConversationAdapter.ViewHolder) view
                        .getTag();
                // The shortcut needs the unread badge visible with the text "1"; the message is
                // then looked up in the bubble helper's cache.
                String countNew = holder.unreadCountText.getText().toString();
                if (holder.unreadCountText.getVisibility() == View.VISIBLE && "1".equals(countNew)) {
                    // The conversation's status field is parsed as a long and used both for the
                    // cached message lookup and for MessageSender.clearThread; a non-numeric value
                    // throws NumberFormatException.
                    long mids = Long.parseLong(ci.status);
                    MessageItem mi = adapter.getBubbleHelper().getCachedMessage(mids);
                    if (mi != null) {
                        // Attachment type 11 goes to the image viewer and type 12 with one of the
                        // listed statuses plays on the earpiece; both clear the thread in
                        // MessageSender and return.
                        switch (mi.getAttachmentType()) {
                        case 11:
                            ChatHelper.openImageViewer(StrangerMessageBoxActivity.this, mi, ci, holder.contentImage, false);
                            removeDeletingThreadFromBox(ci.status);
                            MessageSender.getInstance().clearThread(Long.parseLong(ci.status));
                            return;
                        // Type 12 with any other status leaves both switches and reaches the money
                        // check below.
                        case 12:
                            switch (mi.getAttachmentStatus()) {
                            case 0:
                            case 1:
                            case 2:
                            case 16:
                            case 20:
                                holder.nameText.setTag(mi);
                                AudioPlayer.playOnEarpiece(holder.nameText, holder.attachProgress);
                                MessageSender.getInstance().clearThread(Long.parseLong(ci.status));
                                return;
                            }
                        }
                        // Money-related messages open a detail dialog whose reply button opens the
                        // chat and closes the dialog; other messages open the chat directly.
                        if (mi.isComputedMoneyRelated) {
                            final MessageDetailDialog dialog = new MessageDetailDialog(this, mi, ci.displayName);
                            dialog.setReplyListener(new MessageDetailDialog.ReplyListener() {

                                @Override
                                public void onReply() {
                                    openChat(ci);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                            removeDeletingThreadFromBox(ci.status);
                        } else {
                            openChat(ci);
                        }
                    } else {
                        openChat(ci);
                    }
                    // Each branch of the one-unread shortcut ends here, so the thread is cleared
                    // in MessageSender after the dialog, viewer or chat has been started.
                    MessageSender.getInstance().clearThread(Long.parseLong(ci.status));
                    return;
                }
            }
            // Rows without a ViewHolder tag, or whose badge is hidden or shows another count,
            // simply open the chat.
            openChat(ci);
        } else {
            adapter.toggleSelection(position);
        }
    }

    /**
     * Parses the thread id and acts only when the application's settings API exists and is
     * attached: the id is sent as text, clearAll is called and the entry with that id is removed;
     * a non-numeric id is printed and otherwise ignored.
     */
    private void removeDeletingThreadFromBox(String tid) {
        try {
            final long threadId = Long.valueOf(tid);
            if (((AppContext) getApplicationContext()).getSettingsApi() != null &&
                    ((AppContext) getApplicationContext()).getSettingsApi().isAttached()) {
                ((AppContext) getApplicationContext()).getSettingsApi().sendText(threadId + "");
                ((AppContext) getApplicationContext()).getSettingsApi().clearAll();
                ((AppContext) getApplicationContext()).getSettingsApi().removeById(threadId);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves batch mode; only outside it does the activity close.
        if (adapter != null && adapter.selectionMode) {
            exitBatchMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Positive-button listener of the delete confirmation dialog; it holds the ids from the check
     * query and whether locked messages may be deleted, which the dialog's checkbox sets before
     * the click.
     */
    final class DeleteConfirmListener implements DialogInterface.OnClickListener {

        private final AsyncQueryHandler handler;
        private final long[] threadIds;
        private boolean deleteLocked;
        /**
         * True for batch deletes; it chooses the confirmation text only and has no effect on what
         * is deleted.
         */
        private boolean showLocked = false;

        public DeleteConfirmListener(long[] threadIds, AsyncQueryHandler handler, boolean showLocked) {
            this.threadIds = threadIds;
            this.handler = handler;
            this.showLocked = showLocked;
        }

        /**
         * Called with the checkbox state when the dialog is built and again on every checkbox
         * click, so the value at the time of the positive click wins.
         */
        public final void setDeleteLocked(boolean deleteLocked) {
            this.deleteLocked = deleteLocked;
        }

        @Override
        public final void onClick(DialogInterface dialog, int whichButton) {
            // The delete progress dialog appears first and batch mode is left, because the rows
            // are about to change.
            showDialog(DIALOG_PROGRESS_DELETE);
            if (adapter.selectionMode) {
                exitBatchMode();
            }
            // An empty id list deletes over the whole threads URI, limited only by locked=0 unless
            // locked deletion was chosen; completion arrives with TOKEN_MULTI_DELETE.
            if (threadIds == null || threadIds.length == 0) {
                String selection = null;
                if (!deleteLocked) {
                    selection = "locked=0";
                }
                handler.startDelete(TOKEN_MULTI_DELETE, threadIds, Telephony.Threads.CONTENT_URI, selection, null);
            }

            else {
                // The ids are written to the DeletingThreadIds preferences before the queue
                // starts, so any list load meanwhile excludes them until each one's delete
                // completes.
                pendingDelete = new DeleteQueue(threadIds, handler, deleteLocked);
                if (threadIds != null) {
                    saveDeletingThreads(threadIds);

                }
                // The queue starts at once, the in-progress flag is set until its last callback,
                // and the field is cleared because the queue now lives on as the delete cookie.
                if (pendingDelete != null) {
                    pendingDelete.start();
                    sDeleteInProgress = true;
                    pendingDelete = null;
                }

                else if (!sDeleteInProgress) {
                    long[] hts = loadDeletingThreads();
                    if (hts != null && hts.length > 0) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StrangerMessageBoxActivity.this);
                        DeleteQueue dq = new DeleteQueue(hts, queryHandler,
                                prefs.getBoolean("deleteLockedMessage", false));
                        removeDialog(DIALOG_PROGRESS_INBOX);
                        removeDialog(DIALOG_PROGRESS_DELETE);
                        showDialog(DIALOG_PROGRESS_DELETE);
                        dq.start();
                        sDeleteInProgress = true;
                    }
                }
            }

        }

        public boolean isShowLocked() {
            return showLocked;
        }
    }

    /**
     * Background thread that builds the list filter itself and posts the resulting cursors to
     * uiHandler; in the shown code it is started only when uiHandler receives an already closed
     * cursor.
     */
    class ThreadCursorLoader extends Thread {

        @Override
        public final void run() {
            // Counts canonical address ids found for blacklisted numbers; only a positive count
            // adds the blacklist clause to the filter.
            int threadIdCount = 0;
            final ContentResolver resolver = getContentResolver();
            // The conversations URI with simple=true is the one every query at the end of run
            // uses.
            final Uri uri = Uri.parse("content://mms-sms/conversations").buildUpon()
                    .appendQueryParameter("simple", "true").build();
            // numbers on the blacklist
            Cursor c1 = null;
            StringBuilder sb = null;
            String blackPercent = null;
            try {
                // Each blacklist number becomes a PHONE_NUMBERS_EQUAL term against
                // canonical_addresses.address, with its quotes doubled by escapeSqlLiteral so the
                // value stays inside its string literal.
                c1 = resolver.query(BlacklistContract.Blacklist.CONTENT_URI, new String[]{"blacker_phone"},
                        null, null, null);
                // A missing or empty blacklist leaves sb null, which skips the id lookup below
                // entirely.
                if (c1 == null || c1.getCount() == 0) {
                    sb = null;
                } else {
                    sb = new StringBuilder();
                    while (c1.moveToNext()) {
                        blackPercent = c1.getString(0);
                        sb.append("PHONE_NUMBERS_EQUAL(canonical_addresses.address,'")
                                .append(escapeSqlLiteral(blackPercent)).append("");
                    }
                    sb.delete(sb.length() - 4, sb.length());

                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (c1 != null) {
                    c1.close();
                }
            }
            // The blacklist terms are resolved to canonical address ids because threads store
            // recipient ids, not numbers.
            if (sb != null) {
                // the projection selects straight from canonical_addresses, the rest of the
                // provider's statement is commented out by the trailing "--"
                Cursor c2 = null;
                try {
                    c2 = resolver.query(Uri.parse("content://sms/"), new String[]{
                        "canonical_addresses._id from canonical_addresses where " + sb + " --"
                    }, null, null, null);
                    if (c2 == null || c2.getCount() == 0) {
                        threadIdCount = 0;
                    } else {
                        // The matching ids become a quoted list: ids 7 and 12 give recipient_ids
                        // NOT IN ('7','12', and the final comma is then overwritten with the
                        // closing bracket.
                        sb = new StringBuilder("recipient_ids").append(" NOT IN (");
                        while (c2.moveToNext()) {
                            String blackWhere = c2.getString(0);
                            sb.append('\'').append(blackWhere).append("',");
                            threadIdCount++;
                        }
                        sb.setCharAt(sb.length() - 1, ')');
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    if (c2 != null) {
                        c2.close();
                    }
                }
            }

            // threads that are still being deleted
            StringBuilder deleteSb = new StringBuilder();
            int deleteIds = 0;
            // Every key in the DeletingThreadIds preferences is a thread id still being deleted;
            // keys 5 and 9 give _id NOT IN ('5','9') so those rows stay hidden.
            SharedPreferences sp = getSharedPreferences("DeletingThreadIds", Context.MODE_PRIVATE);
            Map<String, ?> map = sp.getAll();
            if (!map.isEmpty()) {
                deleteSb.append("_id NOT IN (");
                Iterator<String> keys = map.keySet().iterator();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    deleteSb.append("'");
                    deleteSb.append(key);
                    deleteSb.append("'");

                    deleteIds++;
                    if (keys != null && keys.hasNext()) {
                        deleteSb.append(",");
                    }

                }
                deleteSb.append(")");
            }
            // An empty filter with null arguments is replaced by one of the branches below before
            // any query runs.
            String filter = "";
            String[] filterArgs = null;
            // Without a filter from ConversationLoader this thread builds its own exclusion of
            // named contacts and special numbers; otherwise it reuses that filter and its
            // arguments.
            if (ConversationLoader.filter == null) {
                ArrayList<String> arrayList = new ArrayList<String>();
                Cursor contactsCursor = null;
                StringBuilder contactsSb = null;
                try {
                    // Only contacts whose display name is non-empty and differs from the phone
                    // number are excluded, so a contact stored under its bare number still shows
                    // here.
                    contactsCursor = resolver
                            .query(
                                    YouniContracts.ContactsTable.contactsUri,
                                    new String[] { "phone_number" },
                                    "phone_number<>display_name AND display_name != \"\"",
                                    null,
                                    null);

                    if (contactsCursor == null || contactsCursor.getCount() == 0) {
                        contactsSb = null;
                    } else {
                        contactsSb = new StringBuilder();
                        int index = 0;
                        while (contactsCursor.moveToNext()) {
                            // Terms are cut into chunks of 300, each resolved by its own SQL
                            // lookup: 650 contacts give chunks of 300, 300 and 50, and the
                            // remainder also takes the special numbers and fixed patterns.
                            if (index > 299) {
                                contactsSb.delete(contactsSb.length() - 4, contactsSb.length());
                                arrayList.add(contactsSb.toString());
                                contactsSb = new StringBuilder();
                                index = 0;
                            }
                            blackPercent = contactsCursor.getString(0);
                            contactsSb.append("PHONE_NUMBERS_EQUAL(canonical_addresses.address,'")
                                    .append(escapeSqlLiteral(blackPercent)).append("");
                            index++;
                        }

                        // These extra terms are added only inside the branch where the contacts
                        // query returned rows.
                        SharedPreferencesDatabaseImpl p = SharedPreferencesDatabaseImpl.getInstance();
                        String value = p.getString("stranger_merger_special_phone", "");
                        // The preference holds numbers separated by spaces, as written by
                        // removeFromBox; each one becomes a term with the same 300-term chunking.
                        String[] sNumbers = value.trim().split(" ");
                        for (int i = 0; i < sNumbers.length; i++) {
                            if (index >= 300) {
                                contactsSb.delete(contactsSb.length() - 4, contactsSb.length());
                                arrayList.add(contactsSb.toString());
                                contactsSb = new StringBuilder();
                                index = 0;
                            }
                            blackPercent = sNumbers[i];
                            contactsSb.append("PHONE_NUMBERS_EQUAL(canonical_addresses.address,'")
                                    .append(escapeSqlLiteral(blackPercent)).append("");
                            index++;
                        }
                        contactsSb.delete(contactsSb.length() - 4, contactsSb.length());
                        // Addresses containing robot or groupchat, the WAPPush address, the user's
                        // own number and one fixed number are also excluded, all in the last
                        // chunk.
                        contactsSb.append(" OR canonical_addresses.address LIKE '%robot%'");
                        //群聊号码过滤
                        contactsSb.append(" OR canonical_addresses.address LIKE '%groupchat%'");
                        contactsSb.append(" OR canonical_addresses.address = 'WAPPush'");
                        //自己的电话号码加入过滤
                        contactsSb.append(" OR canonical_addresses.address = '" + escapeSqlLiteral(AccountUtils.getSelfPhoneNumber()) + "'");
                        contactsSb.append(" OR canonical_addresses.address = '5208890'");
                        // The last chunk is added only here, after the fixed patterns, so every
                        // chunk in arrayList is a complete where clause.
                        arrayList.add(contactsSb.toString());
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    if (contactsCursor != null) {
                        contactsCursor.close();
                    }
                }
                String blackIds = null;
                int recipientIds = 0;

                // Each chunk is resolved to canonical address ids with the same projection query
                // as the blacklist, and all ids from all chunks go into a single NOT IN list.
                int size = arrayList.size();
                if (size > 0) {
                    StringBuilder builder = new StringBuilder("recipient_ids");
                    builder.append(" NOT IN (");
                    for (int m = 0; m < size; m++) {
                        Cursor cursor = null;
                        try {
                            cursor = resolver.query(Uri.parse("content://sms/"), new String[] {
                                "canonical_addresses._id from canonical_addresses where " + arrayList.get(m)
                                        + " --"
                            }, null, null, null);
                            if (cursor != null && cursor.getCount() != 0) {
                                String temp = null;
                                while (cursor.moveToNext()) {
                                    temp = cursor.getString(0);
                                    builder.append('\'').append(temp).append("',");
                                    recipientIds++;
                                }
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();

                            }
                        }

                    }
                    // The last comma is replaced by the closing bracket; blackIds is used only
                    // when recipientIds is positive, so the builder never reaches the filter
                    // without ids in it.
                    builder.setCharAt(builder.length() - 1, ')');
                    blackIds = builder.toString();
                }
                // With nothing to exclude the filter is just date > 0; otherwise each part that
                // found ids is ANDed on in turn.
                if (threadIdCount <= 0 && deleteIds <= 0 && recipientIds <= 0) {
                    filter = "date > 0";
                } else {
                    filter = "(date > 0)";
                    if (recipientIds > 0) {
                        // The contact part also requires recipient_ids without a space; the
                        // threads table separates recipient ids with spaces, so only
                        // single-recipient threads pass.
                        filter = "(date > 0)" + " AND (" + blackIds + " AND recipient_ids" + " NOT LIKE '% %')";
                    }
                    if (threadIdCount > 0) {
                        filter = filter + " AND (" + sb.toString() + ")";
                    }
                    if (deleteIds > 0) {
                        filter = filter + " AND (" + deleteSb.toString() + ")";
                    }
                }
            } else {
                // ConversationLoader's static filter and its arguments are read together under its
                // class lock.
                synchronized (ConversationLoader.class) {
                    filter = "(date > 0) AND (" + ConversationLoader.filter
                            + " AND recipient_ids NOT LIKE '% %')";
                    filterArgs = ConversationLoader.filterArgs;
                }
                // The blacklist and deleting-thread clauses are still added on top of the reused
                // filter.
                if (threadIdCount > 0) {
                    filter = filter + " AND " + "(" + sb.toString() + ")";
                }
                if (deleteIds > 0) {
                    filter = filter + " AND " + "(" + deleteSb.toString() + ")";
                }

            }

            // For an empty list the newest 20 threads are posted first so rows appear quickly,
            // then the full list replaces them; the LIMIT travels in the sort order string.
            if (adapter == null || adapter.getCount() <= 0) {
                final Cursor c = resolver.query(uri, Conversation.PROJECTION, filter, filterArgs, "date DESC LIMIT 20");
                Message msg = uiHandler.obtainMessage(MSG_START_LOADING, c);
                uiHandler.sendMessage(msg);
                Cursor c2 = resolver.query(uri, Conversation.PROJECTION, filter, filterArgs, "date DESC");
                Message msg2 = uiHandler.obtainMessage(MSG_START_LOADING, c2);
                uiHandler.sendMessage(msg2);
            } else {
                // A list that already has rows gets only the full query, so it does not shrink to
                // 20 rows in between.
                final Cursor cursor = resolver.query(uri, Conversation.PROJECTION, filter, filterArgs, "date DESC");
                Message msg = uiHandler.obtainMessage(MSG_START_LOADING, cursor);
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Deletes its thread ids one at a time: start queues them, deleteNext issues one delete with
     * the queue as cookie, and onDeleteComplete calls deleteNext again until nothing is pending.
     */
    private class DeleteQueue {

        private long[] threadIds;
        private AsyncQueryHandler queryHandler;
        private LinkedList<ThreadEntry> deletedEntries;
        private LinkedList<ThreadEntry> pendingEntries;
        private HashMap<Integer, Integer> positionMap;
        private String whereClause;
        /**
         * Stays 0 in the shown code; start and deleteNext act only in state 0.
         */
        private int state;
        private boolean deleteLocked;

        public LinkedList<ThreadEntry> getDeletedEntries() {
            return deletedEntries;
        }

        /**
         * A missing pending list counts as empty, which lets onDeleteComplete go on to the final
         * cleanup.
         */
        public boolean isPendingEmpty() {
            if (pendingEntries == null) {
                return true;
            }
            return pendingEntries.isEmpty();
        }

        public long[] getThreadIds() {
            return threadIds;
        }

        /**
         * The ids array is kept as given and read back by onDeleteComplete for the final
         * message-ex cleanup and the change notification.
         */
        public DeleteQueue(long[] threadIds, AsyncQueryHandler queryHandler, boolean deleteLocked) {
            this.threadIds = threadIds;
            this.queryHandler = queryHandler;
            this.deleteLocked = deleteLocked;
            deletedEntries = new LinkedList<ThreadEntry>();
            pendingEntries = new LinkedList<ThreadEntry>();
            positionMap = new HashMap<Integer, Integer>();

            whereClause = "thread_id IN (";
            for (int index = 0; index < this.threadIds.length; ++index) {
                whereClause = (whereClause + ("'" + threadIds[index] + "'"));
                if (index != threadIds.length - 1) {
                    whereClause += ",";
                } else {
                    whereClause += ")";
                }
            }
            state = 0;
        }

        /**
         * Queues every id as a ThreadEntry and issues the first delete; the rest follow from the
         * delete callbacks.
         */
        public void start() {
            switch (state) {
            case 0:
                for (int i = 0; i < threadIds.length; ++i) {
                    pendingEntries.add(new ThreadEntry(threadIds[i], 0));
                }
                deleteNext();
                break;
            }
        }

        /**
         * Without a query handler nothing happens, and the queue then never advances.
         */
        public void deleteNext() {
            if (queryHandler == null) {
                return;
            }
            // With nothing left the saved deleting ids are cleared, both delete flags reset and
            // the progress dialogs removed.
            if (pendingEntries == null || pendingEntries.isEmpty()) {

                clearDeletingThreads();
                sDeleteInProgress = false;
                sDeleting = false;
                removeDialog(DIALOG_PROGRESS_INBOX);
                removeDialog(DIALOG_PROGRESS_DELETE);
                return;
            }

            switch (state) {
            case 0:
                ThreadEntry ie = pendingEntries.peek();
                long tid = ie.getThreadId();
                Uri deletedUri;
                String selection = null;
                // Positive ids use the telephony thread URI, with locked=0 unless locked deletion
                // was chosen.
                if (tid > 0) {
                    deletedUri = ContentUris.withAppendedId(
                            Telephony.Threads.CONTENT_URI, tid);
                    if (!deleteLocked) {
                        selection = "locked=0";
                    }
                } else {
                    // non-positive ids are removed from the thread table directly
                    deletedUri = ContentUris.withAppendedId(
                            Threads.ThreadColumns.CONTENT_URI, tid);
                }
                // The entry moves from pending to deleted before the call, so the callback knows
                // which id has just finished.
                deletedEntries.add(pendingEntries.poll());
                queryHandler.startDelete(TOKEN_SINGLE_DELETE, this, deletedUri,
                        selection, null);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Pairs a thread id with a type; only the id is read in the shown code.
     */
    private class ThreadEntry {
        public long getThreadId() {
            return threadId;
        }

        private long threadId;

        private int type;

        public ThreadEntry(long threadId, int type) {
            this.threadId = threadId;
            this.type = type;
        }

    }

    /**
     * Routes query results by token to the archive footer, the contact cache or the delete
     * confirmation dialog, and delete results to the DeleteQueue that issued them.
     */
    private final class ConversationQueryHandler extends AsyncQueryHandler {

        public ConversationQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            // Archive check: the footer linking to ArchiveActivity follows whether the archive
            // returned any rows.
            case TOKEN_QUERY_CLA:
                try {
                    if (null == cursor || cursor.getCount() == 0) {
                        // An empty archive removes the footer; a non-empty one adds it only while
                        // the list has no footer, so repeated loads do not stack footers.
                        if (listView.getFooterViewsCount() != 0) {
                            listView.removeFooterView(footerView);
                        }
                    } else if (listView.getFooterViewsCount() == 0) {
                        final View layout = LayoutInflater.from(StrangerMessageBoxActivity.this)
                                .inflate(R.layout.view_tab_inbox_footer, null);
                        layout.findViewById(R.id.check_archive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                Intent intent = new Intent(StrangerMessageBoxActivity.this, ArchiveActivity.class);
                                StrangerMessageBoxActivity.this.startActivity(intent);
                            }
                        });
                        footerView = layout;
                        listView.addFooterView(layout);
                    }
                    return;
                } finally {
                    // The finally block closes the cursor even though the branch returns early.
                    if (cursor == null || cursor.isClosed()) {
                    } else {
                        cursor.close();
                    }
                }
            case TOKEN_CACHE_CONTACT:
                // A map that already exists is cleared and refilled on a background AsyncTask; the
                // very first result builds the map directly on the UI thread.
                if (phoneToThreadId != null) {
                    new AsyncTask() {
                        @Override
                        protected final Object doInBackground(Object... params) {
                            Cursor cursors[] = (Cursor[]) params;
                            Cursor c = cursors[0];
                            try {
                                phoneToThreadId.clear();
                                if (c != null) {
                                    // Reading stops if the cursor gets closed meanwhile, any
                                    // exception ends the task quietly, and the finally block still
                                    // closes the cursor.
                                    while (!c.isClosed() && c.moveToNext()) {
                                        phoneToThreadId.put(c.getString(1), c.getString(0));
                                    }
                                }
                            } catch (Exception localException) {
                                return null;
                            } finally {
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }
                            }
                            return null;
                        }

                        // After the map is filled the rows redraw, so names looked up in it can
                        // appear.
                        @Override
                        protected final void onPostExecute(Object result) {
                            super.onPostExecute((Void) result);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }.execute(new Cursor[] { cursor });
                    return;
                } else {
                    phoneToThreadId = new HashMap<String, String>();
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            phoneToThreadId.put(cursor.getString(1), cursor.getString(0));
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete check: its result decides the dialog's text and whether the locked-message
            // checkbox is shown.
            case TOKEN_CHECK_DATA: {
                long[] threadIds = null;
                ConversationInfo conversationInfo = null;
                boolean showLocked = true;
                // A long[] cookie means a batch delete and gets the multi-conversation text; an
                // Object[] of 2 or 3 elements holds Long values followed by the ConversationInfo.
                // Any other cookie shows no dialog.
                if (cookie instanceof long[]) {
                    threadIds = (long[]) cookie;
                    showLocked = true;
                } else if (cookie instanceof Object[]) {
                    final Object[] params = (Object[]) cookie;
                    if (params.length == 2 || params.length == 3) {
                        threadIds = params.length == 2 ? (new long[] { (Long) params[0] }) : (new long[] { (Long) params[0], (Long) params[1] });
                        conversationInfo = (ConversationInfo) params[params.length - 1];
                        showLocked = false;
                    }
                }

                if (threadIds != null) {
                    final DeleteConfirmListener confirmListener = new DeleteConfirmListener(
                            threadIds, StrangerMessageBoxActivity.this.queryHandler, showLocked);
                    // Any row in the check result shows the locked checkbox; its initial state and
                    // each later click are copied into the listener.
                    boolean hasLockedMessages = cursor != null && cursor.getCount() > 0;
                    View contents = View.inflate(StrangerMessageBoxActivity.this,
                            R.layout.delete_thread_dialog_view, null);
                    TextView msg = (TextView) contents.findViewById(R.id.message);
                    if (confirmListener.isShowLocked()) {
                        msg.setText(R.string.delete_mutil_conversation_confirmation);
                    } else if (conversationInfo == null) {
                        msg.setText(R.string.inbox_delete_item);
                    } else {
                        ConversationInfo ci = conversationInfo;
                        // The subject is used as the name only when both the display name and the
                        // address are empty.
                        CharSequence name = TextUtils.isEmpty(ci.displayName)
                                && TextUtils.isEmpty(ci.address) ? ci.subject : ci.displayName;
                        msg.setText(getString(R.string.inbox_delete_item2, name));
                    }
                    final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked);
                    if (!hasLockedMessages) {
                        checkbox.setVisibility(View.GONE);
                    } else {
                        confirmListener.setDeleteLocked(checkbox.isChecked());
                        checkbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                confirmListener.setDeleteLocked(checkbox.isChecked());
                            }
                        });
                    }

                    // Only the positive button deletes; cancelling just closes the dialog.
                    new YNAlertDialog.Builder(StrangerMessageBoxActivity.this)
                            .setTitle(R.string.inbox_delete_title)
                            .setCancelable(true)
                            .setPositiveButton(R.string.inbox_ok, confirmListener)
                            .setNegativeButton(R.string.inbox_cancel, null).setView(contents)
                            .show();
                }

                // The check cursor is closed whether or not a dialog was shown.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                break;
            }
            default:
                break;
            }
        }

        @Override
        protected final void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            // TOKEN_CHECK_ARCHIVE (2) marks the message-ex cleanup that ends a DeleteQueue; its
            // completion passes the queue's ids to Conversation.notifyChanged.
            if (token == TOKEN_CHECK_ARCHIVE) {
                DeleteQueue dq = (DeleteQueue) cookie;
                Conversation.notifyChanged(AppContext.getInstance(), dq.getThreadIds());
            } else {
                if (cookie instanceof DeleteQueue) {
                    DeleteQueue dq = (DeleteQueue) cookie;
                    final LinkedList<ThreadEntry> entries = dq.getDeletedEntries();
                    ArrayList<String> empty = new ArrayList<String>();
                    // Each finished id is dropped from the saved deleting set and collected, and
                    // its unread state is cleared on a separate thread.
                    while (!entries.isEmpty()) {
                        empty.add(entries.peek().getThreadId() + "");
                        removeDeletingThread(entries.poll().getThreadId());
                    }
                    final ArrayList<String> empty2 = empty;
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            YouniService.removeUnreadThreads(empty2);
                        }
                    }).start();
                    // While entries remain, the next delete is issued and the callback returns, so
                    // the steps below run only after the last thread.
                    if (!dq.isPendingEmpty()) {
                        dq.deleteNext();
                        return;
                    }
                    // The message-ex rows for all of the queue's ids are deleted last: ids 4 and 9
                    // give thread_id in (4,9), while a null or empty id list passes a null
                    // selection.
                    long[] threadIds = dq.getThreadIds();
                    String sql = null;
                    if (threadIds != null && threadIds.length != 0) {
                        int length = threadIds.length;
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < length; i++) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(threadIds[i]);
                        }
                        sql = "thread_id in (" + sb.toString() + ")";
                    }
                    startDelete(TOKEN_CHECK_ARCHIVE, cookie, MessageExContracts.MessageExTable.uri, sql, null);
                }
                // TOKEN_MULTI_DELETE shares the value 0 with TOKEN_SINGLE_DELETE, so this also
                // runs once the last queued thread is deleted, closing the dialogs and reloading
                // the list.
                if (token == TOKEN_MULTI_DELETE) {
                    sDeleteInProgress = false;
                    removeDialog(DIALOG_PROGRESS_INBOX);
                    removeDialog(DIALOG_PROGRESS_DELETE);
                    refreshList(true);
                }
                // Batch mode is left here as well, since the selected rows are gone.
                if ((token == TOKEN_MULTI_DELETE) && (adapter != null) && adapter.selectionMode) {
                    exitBatchMode();
                }
                // The cursor is dropped here so the list does not keep showing rows whose delete
                // has finished.
                if (sDeleting && adapter != null) {
                    adapter.changeCursor(null);
                    sDeleting = false;
                }
            }
        }

    }

    /**
     * Always resets both the mode and the selection together with the label; the adapter must
     * exist when this runs.
     */
    private void exitBatchMode() {
        setBatchMode(false);
        adapter.setSelectAll(false);
        ((TextView) findViewById(R.id.inbox_batch_check)).setText(R.string.tab_select_all);
    }

    /** Delete a thread after confirmation. */
    private void confirmDeleteThread(ConversationInfo conversationInfo) {
        // A null conversation does nothing; otherwise a check query is sent and the confirmation
        // dialog follows from its result.
        if (conversationInfo == null) {
            return;
        }
        if (queryHandler == null) {
            queryHandler = new ConversationQueryHandler(getContentResolver());
        }
        // A check still queued for an earlier item is cancelled so that only the latest one opens
        // a dialog.
        queryHandler.cancelOperation(TOKEN_CHECK_DATA);
        // status holds the thread id and lastTime the message count, both parsed as ints; a
        // non-numeric value throws NumberFormatException, and non-positive ids query conversation
        // 0.
        final int threadId = Integer.valueOf(conversationInfo.status);
        int id = threadId > 0 ? threadId : 0;
        final Uri uri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, id);
        final int message_count = Integer.valueOf(conversationInfo.lastTime);
        // Storage is checked only when there is a real thread or a message count; the method stops
        // if ensureStorage reports a problem.
        if ((threadId > 0 || message_count > 0)
                && !ViewUtils.ensureStorage(this, getSupportFragmentManager())) {
            return;
        }
        // The cookie's shape tells onQueryComplete to show the single-item text naming this
        // conversation.
        Object cookie = (message_count == 0) ? (new Object[] {
            Long.valueOf(threadId), conversationInfo
        }) : (new Object[] {
                Long.valueOf(threadId), Long.valueOf(message_count), conversationInfo
        });
        queryHandler.startQuery(TOKEN_CHECK_DATA, cookie, uri, threadProjection,
                null, null, "date DESC");

    }

    private void deleteThreads(long[] threadIds) {
        // A pending check for earlier rows is cancelled so only this batch gets a dialog.
        queryHandler.cancelOperation(TOKEN_CHECK_DATA);
        final Uri deletedUri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
        StringBuilder sb = new StringBuilder(1024);
        sb.append("thread_id");
        sb.append(" IN (");
        int len = threadIds.length;
        int i;
        for (i = 0; i < len; i++) {
            // Only positive ids go into the IN list; non-positive ids are left out of the check
            // query but stay in the cookie.
            if (threadIds[i] > 0) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(threadIds[i]);
            }
        }
        if (i == 0) { // being 0 length is not examined above
            sb.append('0'); // make it match nothing
        }
        sb.append(')');
        String selection = sb.toString();
        Object cookie = threadIds;
        // With one or two ids and exactly one row selected, the cookie carries that row's
        // ConversationInfo so the dialog can name it; otherwise the plain long[] gets the batch
        // text.
        if (threadIds.length == 1 || threadIds.length == 2) {
            if (adapter.selectedPositions != null && adapter.selectedPositions.size() == 1) {
                int selectIndex = adapter.getSelectedPositions()[0];
                ConversationInfo cInfo = adapter.getInboxEntry(selectIndex);
                cookie = threadIds.length == 1 ? new Object[] {
                        threadIds[0], cInfo
                } : new Object[] {
                        threadIds[0], threadIds[1], cInfo
                };

            }

        }

        // The dialog opens from onQueryComplete once this result arrives as TOKEN_CHECK_DATA.
        queryHandler.startQuery(TOKEN_CHECK_DATA, cookie, deletedUri, threadProjection,
                selection, null, "date DESC");

    }

    /**
     * Called when a DeleteQueue finds nothing pending, so later loads stop excluding any thread.
     */
    public final void clearDeletingThreads() {
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("DeletingThreadIds", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes before returning, so a load started right afterwards already sees the
        // change.
        editor.commit();
    }

    public final void saveDeletingThreads(long[] hts) {
        if (hts != null) {
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences("DeletingThreadIds", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < hts.length; i++) {
                // Each id is stored under its decimal string, the form that loadDeletingThreads
                // and ThreadCursorLoader read back as keys; duplicate ids collapse into one key.
                editor.putLong(String.valueOf(hts[i]), hts[i]);
            }
            editor.commit();
        }
    }

    /**
     * Parses every key back to a long; returns null, not an empty array, when nothing is saved.
     */
    public final long[] loadDeletingThreads() {
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("DeletingThreadIds", Context.MODE_PRIVATE);
        final Map<String, ?> threadids = prefs.getAll();
        if (!threadids.isEmpty()) {
            Object[] ids = threadids.keySet().toArray();
            long[] hts = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                hts[i] = Long.parseLong((String) ids[i]);
            }
            return hts;
        }
        return null;
    }

    /**
     * Uses the application context, so it works without an activity instance; called for each
     * finished delete.
     */
    public static void removeDeletingThread(long threadId) {
        SharedPreferences prefs = AppContext.getInstance().getSharedPreferences("DeletingThreadIds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(threadId));
        editor.commit();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item2) {
        boolean handled = false;
        // Set before the switch so that the blacklist dialog, which reads the field, sees this
        // row.
        this.selectedItem = getSelectedItem(item2.getMenuInfo());
        switch (item2.getItemId()) {
        case R.id.menu_inbox_call:
            handled = true;
            callContact(this.selectedItem);
            break;

        case R.id.menu_inbox_add:
            handled = true;
            addContact(this.selectedItem);
            break;

        case R.id.menu_inbox_black_list:
            handled = true;
            EventLogger.logEventWithLabel(this, "black_list", "add_click", "long click thread in InboxActivity");
            showBlackListDialog();
            break;

        case R.id.remove_from_box:
            removeFromBox(this.selectedItem);
            break;

        case R.id.menu_inbox_delete:
            handled = true;
            ConversationInfo conversationInfo = getSelectedItem(item2.getMenuInfo());
            confirmDeleteThread(conversationInfo);
            break;

        default:
            break;
        }
        return handled;
    }

    /**
     * An empty address does nothing; service numbers dial a number taken from resources instead of
     * their own.
     */
    private void callContact(ConversationInfo ci) {
        String address = ci.address;
        if (!TextUtils.isEmpty(address)) {
            if (!NumberFormatUtils.isServiceNumber(address)) {
                new ContactFinder(this);
                ContactFinder.ContactInfo2 contact = ContactFinder.findContact(address);
                // A matching contact with a non-zero id supplies its stored number for dialling in
                // place of the thread's address.
                if (contact != null && contact.id != 0) {
                    address = contact.phoneNumber;
                }
                if (PhoneUtils.isChineseMobile(address)
                        && PhoneUtils.isOverseasNetwork((AppContext) getApplication())) {
                    address = "" + address;
                } else if (PhoneUtils.isSingaporeNumber(AccountUtils.getSelfPhoneNumber())
                        && PhoneUtils.isChineseMobile(address)) {
                    address = "" + address;
                }
            } else {
                address = getString(R.string.snda_services_phone_number);
            }
            ClipboardUtils.dial(this, address);
        }
    }

    /**
     * A null address does nothing; otherwise the minipage editor opens in add mode with the number
     * as mobile.
     */
    private void addContact(ConversationInfo ci) {
        String address = ci.address;
        if (address != null) {
            String displayName = ci.displayName;
            final Intent intent = new Intent((Context) this, MinipageEditPage.class);
            intent.putExtra("mobile", address);
            intent.putExtra("add_contact", true);
            startActivity(intent);

        }

    }

    /**
     * The managed dialog is removed before being shown so onCreateDialog builds it again with the
     * current selectedItem's name.
     */
    private void showBlackListDialog() {
        removeDialog(DIALOG_BLACK_LIST);
        showDialog(DIALOG_BLACK_LIST);
    }

    /**
     * Adds the number to the user's special list so ThreadCursorLoader excludes it, then reloads
     * the list behind the inbox progress dialog.
     */
    private void removeFromBox(ConversationInfo ci) {
        String phoneNum = PhoneNumberNormalizer.normalize(ci.address, AccountUtils.getSelfPhoneNumber());
        // The check is a substring test on the space-separated list; the number appended is the
        // normalized form followed by a space.
        if (!InboxListFragment.specialPhones.contains(ci.address)) {
            InboxListFragment.specialPhones += phoneNum + " ";
        }
        AppContext.putPreference("stranger_merger_special_phone", InboxListFragment.specialPhones);
        // Clearing ConversationLoader's filter makes ThreadCursorLoader build its own, which reads
        // the updated special list.
        ConversationLoader.filter = null;
        if (getSupportLoaderManager().getLoader(LOADER_CONVERSATION) != null) {
            getSupportLoaderManager().restartLoader(LOADER_CONVERSATION, null, StrangerMessageBoxActivity.this);
        } else {
            getSupportLoaderManager().initLoader(LOADER_CONVERSATION, null, StrangerMessageBoxActivity.this);
        }
        showDialog(DIALOG_PROGRESS_INBOX);
        removeDialog(DIALOG_PROGRESS_DELETE);
    }

    /**
     * menuInfo must be an AdapterContextMenuInfo; its position indexes the adapter directly,
     * without a header offset.
     */
    private ConversationInfo getSelectedItem(ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ConversationInfo entry = adapter.getInboxEntry(info.position);
        if (entry == null) {
            return null;
        }
        return entry;
    }

    /**
     * Opens ChatActivity with the conversation as the item extra and entrance 0.
     */
    private void openChat(ConversationInfo ci) {
        final Intent intent = new Intent(StrangerMessageBoxActivity.this, ChatActivity.class);
        intent.putExtra("item", ci);
        intent.putExtra("entrance", 0);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu in selection mode, and none for a position without an entry.
        if (!adapter.selectionMode) {
            MenuInflater inflater = getMenuInflater();
            ConversationInfo ci = getSelectedItem(menuInfo);
            if (ci != null) {
                inflater.inflate(R.menu.stranger_context_menu, menu);
            }
        }
    }

    /**
     * Does nothing without an adapter; otherwise swaps the bottom bar for the batch bar, or back,
     * and re-anchors the list above whichever bar is visible.
     */
    private void setBatchMode(boolean enable) {
        if (adapter != null) {
            if (enable) {
                // On the first call the ViewStub is inflated and its buttons wired to onClick; the
                // stub is then gone from the hierarchy, so later calls take the else branch and
                // just show the inflated bar.
                View batchOperationsLayoutStub = findViewById(R.id.inbox_batch_operations_layout);
                if (batchOperationsLayoutStub != null) {
                    View batchOperationsLayout = ((ViewStub) batchOperationsLayoutStub).inflate();
                    batchOperationsLayout.findViewById(R.id.inbox_batch_operations_cancel)
                            .setOnClickListener(this);
                    batchOperationsLayout.findViewById(R.id.inbox_batch_check).setOnClickListener(this);
                    batchOperationsLayout.findViewById(R.id.inbox_batch_delete_message)
                            .setOnClickListener(this);
                    batchOperationsLayout.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.inbox_batch_operations).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.bottomLayout).setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView
                        .getLayoutParams();
                // The list is anchored above the batch bar so its last rows are not hidden behind
                // it.
                lp.addRule(RelativeLayout.ABOVE, R.id.inbox_batch_operations);
                listView.setLayoutParams(lp);
            } else {
                findViewById(R.id.inbox_batch_operations).setVisibility(View.GONE);
                findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.inbox_batch_check))
                        .setText(getString(R.string.tab_select_all));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView
                        .getLayoutParams();
                lp.addRule(RelativeLayout.ABOVE, R.id.bottomLayout);
                listView.setLayoutParams(lp);
            }
            // The adapter's selection mode is what onItemClick, onBackPressed and
            // onCreateContextMenu test.
            adapter.setSelectionMode(enable);
        }
    }

    /**
     * All three conditions must hold: the archive storage check returns 0, the SDK is supported,
     * and the archive database file exists on external storage.
     */
    private boolean hasArchiveDb() {
        File externalStorageDir = ArchiveHelper.getExternalStorageDir();
        String ac = externalStorageDir.getPath();
        String dbName = ac + "/youni/archive.db";
        return ArHelper.checkArchiveStorage() == 0 && ArHelper.isSupportedSdk(this) &&  new File(dbName).exists();
    }

    /**
     * true restarts the conversation loader, or starts it if none exists yet; false only redraws
     * the current rows.
     */
    public final void refreshList(boolean reloadAll) {
        if (reloadAll) {
            if (getSupportLoaderManager().getLoader(LOADER_CONVERSATION) != null) {
                getSupportLoaderManager().restartLoader(LOADER_CONVERSATION, null,
                        StrangerMessageBoxActivity.this);
            } else {
                getSupportLoaderManager().initLoader(LOADER_CONVERSATION, null,
                        StrangerMessageBoxActivity.this);
            }
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Request code 2 brings the chosen menu index back to onActivityResult.
     */
    public final void showAddMenu() {
        final Intent intent = new Intent(StrangerMessageBoxActivity.this, MenuActivity.class);
        intent.putExtra("menu_items", new String[] {
                getString(R.string.new_contact_add), getString(R.string.new_contact_merge)
        });
        startActivityForResult(intent, 2);
    }

    /** Doubles single quotes so the value can sit inside a quoted SQL string literal. */
    private static String escapeSqlLiteral(String value) {
        // For example it's becomes it''s; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /** Drops the cached contact names. */
    public static void clearContactCache() {
        // After this the next TOKEN_CACHE_CONTACT result builds a fresh map on the UI thread.
        if (phoneToThreadId != null) {
            phoneToThreadId.clear();
            phoneToThreadId = null;
        }
    }

    /**
     * Ids of the managed dialogs built in the two onCreateDialog overloads.
     */
    final private static int DIALOG_BLACK_LIST = 0;

    final private static int DIALOG_PROGRESS_INBOX = 1;
    final private static int DIALOG_PROGRESS_DELETE = 2;

    /**
     * Query tokens 0, 1 and 2 are distinct; the delete tokens reuse 0 and 2, which
     * onDeleteComplete tells apart only by the delete token values.
     */
    final private static int TOKEN_QUERY_CLA = 1;
    final private static int TOKEN_CHECK_DATA = 0;
    final private static int TOKEN_CACHE_CONTACT = 2;
    final static int TOKEN_SINGLE_DELETE = 0;
    final private static int TOKEN_MULTI_DELETE = 0;
    final static int TOKEN_CHECK_ARCHIVE = 2;

    /**
     * Must match the case in onCreateLoader and onLoadFinished.
     */
    final private static int LOADER_CONVERSATION = 0;

    /**
     * Must match the case handled in uiHandler.
     */
    final private static int MSG_START_LOADING = 0;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // Request 2 is the add menu: index 0 adds the selected number as a contact, index 1 opens
        // a single-choice contact picker with request 3.
        case 2:
            if (data != null) {
                int is = data.getIntExtra("menu_id", -1);
                if (is == 0) {
                    addContact(this.selectedItem);
                    return;
                }
                if (is == 1) {
                    final Intent intent = new Intent((Context) this, ContactSelectActivity.class);
                    intent.putExtra("title", getString(R.string.select_contact_title));
                    intent.putExtra("is_single", true);
                    String sid = this.selectedItem.address;
                    startActivityForResult(intent, 3);
                }
            }
            break;
        // Request 3 opens the minipage editor for the chosen contact with the selected
        // conversation's address as new_number; nothing happens without both a number and a name.
        case 3:
            if (data != null) {
                String[] numbers = data.getStringArrayExtra("recipients_numbers");
                String[] names = data.getStringArrayExtra("recipients_names");
                if (numbers != null && numbers.length != 0) {
                    if (names != null && names.length != 0) {
                        String mobile = numbers[0];
                        String name = names[0];
                        final Intent mintent = new Intent(this, MinipageEditPage.class);
                        mintent.putExtra("mobile", mobile);
                        mintent.putExtra("name", name);
                        mintent.putExtra("new_number", this.selectedItem.address);
                        startActivity(mintent);
                        return;
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Dialog 1 is a bare progress dialog and dialog 2 a delete progress dialog with a message;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        DialogInterface.OnKeyListener keyListener;
        switch (id) {
        case 1:
            ProgressDialog dialogp = new ProgressDialog(this);
            dialog = dialogp;

            break;

        case 2:
            ProgressDialog dialogp2 = new ProgressDialog(this);
            dialog = dialogp2;
            dialogp2.setMessage(getString(R.string.inbox_delete_progress_dialog_message));
            // The search key is consumed so it cannot act while a delete is running; other keys
            // are passed on.
            keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    else return false;
                }
            };
            dialogp2.setOnKeyListener(keyListener);
            break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    /**
     * Only id 0 gets a loader, a ConversationLoader built with 1; other ids return null.
     */
    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        Loader loader = null;
        switch (id) {
        case 0:
            loader = new ConversationLoader(this, 1);
            break;
        default:
            break;
        }
        return loader;
    }

    /**
     * Builds the adapter on the first result, then shows the cursor and dismisses the progress
     * dialogs.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object o) {
        final int loaderId = loader.getId();
        final Cursor cursor = (Cursor) o;
        switch (loaderId) {
        case 0:
            if (adapter == null) {
                adapter = new StrangerMessageBoxAdapter(this);
                listView.setAdapter(adapter);
                listView.setOnScrollListener(adapter);
            }
            // A cursor that arrives already closed is not shown; the loader is restarted to query
            // again.
            if (cursor != null && cursor.isClosed()) {
                getSupportLoaderManager().restartLoader(0, null, this);
            } else {
                adapter.swapCursor(cursor);
                if (hasArchiveDb()) {
                    this.queryHandler.startQuery(TOKEN_QUERY_CLA, null, ArchiveDataStructs.Sms.CONTENT_URI,
                            new String[] { "" }, null, null, null);
                }
                removeDialog(1);
                removeDialog(2);
            }
        default:
            break;
        }
    }

    /**
     * Drops the adapter's cursor when the loader resets, so the list stops using it.
     */
    @Override
    public void onLoaderReset(final Loader loader) {
        if (loader.getId() == 0 && this.adapter != null) {
            this.adapter.changeCursor(null);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The header count is subtracted so the position matches the adapter's entries.
        final int headerViewsCount = this.listView.getHeaderViewsCount();
        final ConversationInfo selectedItem = this.adapter.getInboxEntry(position - headerViewsCount);
        // The item order fixes the index mapping in the listener: call, blacklist, delete, add
        // contact, remove from box.
        final WineAlertDialog.Builder b = new WineAlertDialog.Builder(this);
        b.setTitle(getString(R.string.stranger_merger_msg_box));
        b.setItems(new String[] {
                getString(R.string.menu_call), getString(R.string.menu_add_blacak_list),
                getString(R.string.menu_delete), getString(R.string.menu_add_to_contact),
                getString(R.string.menu_remove_from_stranger_message_box)
        }, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                // The row is stored first because the blacklist dialog and onActivityResult read
                // selectedItem later.
                StrangerMessageBoxActivity.this.selectedItem = selectedItem;
                if (which == 0) {
                    StrangerMessageBoxActivity.this.callContact(StrangerMessageBoxActivity.this.selectedItem);
                    return;
                }
                if (which == 1) {
                    EventLogger.logEventWithLabel(StrangerMessageBoxActivity.this, "black_list", "add_click", "long click thread in InboxActivity");
                    StrangerMessageBoxActivity.this.showBlackListDialog();
                    return;
                }
                if (which == 2) {
                    StrangerMessageBoxActivity.this.confirmDeleteThread(StrangerMessageBoxActivity.this.selectedItem);
                    return;
                }
                if (which == 3) {
                    StrangerMessageBoxActivity.this.addContact(StrangerMessageBoxActivity.this.selectedItem);
                    return;
                }
                if (which == 4) {
                    StrangerMessageBoxActivity.this.removeFromBox(StrangerMessageBoxActivity.this.selectedItem);
                }
            }
        });
        b.create().show();
        // Returning true consumes the long press, so only this dialog appears.
        return true;
    }

    /**
     * Lets callers set the row that the blacklist dialog and onActivityResult work on.
     */
    public final void setSelectedItem(ConversationInfo item) {
        selectedItem = item;
    }

    /**
     * Builds the blacklist confirmation for selectedItem; the key listener consumes every key and
     * the dialog is not cancelable, so only its buttons close it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        YNAlertDialog dialog = null;

        switch (id) {
        case DIALOG_BLACK_LIST:
            dialog = new YNAlertDialog.Builder(StrangerMessageBoxActivity.this)
                    .setTitle(R.string.menu_add_blacak_list)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.add_to_black_list_notification, selectedItem.displayName))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Cursor c = null;
                            EventLogger.logEvent(StrangerMessageBoxActivity.this, "black_list",
                                    "inbox-click");
                            try {
                                // A number already on the blacklist, matched with
                                // PHONE_NUMBERS_EQUAL, only shows a toast and stops; if the query
                                // throws, the exception is printed and the insert still goes
                                // ahead.
                                c = getContentResolver().query(BlacklistContract.Blacklist.CONTENT_URI,
                                        new String[] {
                                            "blacker_rid"
                                        },
                                        "PHONE_NUMBERS_EQUAL(blacker_phone,?)", new String[] {
                                            selectedItem.address
                                        },
                                        null);

                                if (c.getCount() > 0) {
                                    Toast.makeText(
                                            StrangerMessageBoxActivity.this,
                                            getString(R.string.add_duplicate_person_to_black_list,
                                                    selectedItem.displayName),
                                            Toast.LENGTH_SHORT).show();

                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }

                            // The sid is derived from the thread's own address before the number
                            // is replaced below.
                            String phoneNumber = selectedItem.address;
                            final String sid = ViewUtils.toSid(phoneNumber);
                            c = null;
                            try {
                                // When a contact matches, its stored phone_number format is the
                                // one saved, so the blacklist entry matches the contact's number.
                                c = getContentResolver().query(
                                        YouniContracts.ContactsTable.contactsUri,
                                        new String[] {
                                            "phone_number"
                                        },
                                        "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[] {
                                            phoneNumber
                                        },
                                        null);

                                if (c.moveToNext()) {
                                    phoneNumber = c.getString(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                            // blacker_rid is filled from the conversation's memberNames, the name
                            // from its displayName.
                            ContentValues values = new ContentValues();
                            values.put("blacker_rid", selectedItem.memberNames);
                            values.put("blacker_name", selectedItem.displayName);
                            values.put("blacker_phone", phoneNumber);
                            values.put("blacker_sid", sid);

                            // A null insert result means failure and gets a failure toast; success
                            // also refreshes the statistics, backs up the blacklist and reloads
                            // the list, since the number now leaves this box.
                            Uri uri = getContentResolver().insert(BlacklistContract.Blacklist.CONTENT_URI, values);
                            if (uri != null) {
                                Toast.makeText(StrangerMessageBoxActivity.this,
                                        R.string.add_to_black_list_succeed, Toast.LENGTH_SHORT)
                                        .show();
                                EventLogger.logEventWithLabel(StrangerMessageBoxActivity.this, "black_list",
                                        "inbox", phoneNumber);
                                SettingsBlackListActivity.queryStatistics(getContentResolver());
                                BackupRestoreHelper.backupBlackContacts(getApplicationContext());
                                refreshList(true);
                            } else {
                                Toast.makeText(StrangerMessageBoxActivity.this,
                                        R.string.add_to_black_list_failed, Toast.LENGTH_SHORT)
                                        .show();
                            }

                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            return true;
                        }
                    }).setCancelable(false).create();

            break;
        default:
            break;
        }

        return dialog;
    }

}
