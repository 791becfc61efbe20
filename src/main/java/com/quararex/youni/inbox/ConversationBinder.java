/*
 * Builds and caches display records for inbox conversation rows, resolving names and flags off the
 * UI thread. On a cache miss, bind attaches a BindTask to the row view and runs buildItem in the
 * background. The task's onPostExecute stores the record in both static caches and updates the
 * view only if the view still carries that same task. needsReload cancels a task attached for a
 * different thread id, and invalidate flags a cached record so the next bind refreshes its
 * snippet. robotName is static and set by the constructor, so robot conversations get a null name
 * until a binder has been created.
 */
package com.quararex.youni.inbox;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact.ContactEntry;
import com.quararex.youni.modules.contact.ContactList;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ContactFinder.ContactInfo2;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.async.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public final class ConversationBinder {
    /**
     * Shared by every binder instance: filled by BindTask.onPostExecute, read by bind, isCached
     * and refreshAll, and reused by buildItem, which edits an existing record in place rather than
     * replacing it.
     */
    public static final ConcurrentHashMap<Conversation, ConversationInfo> conversationCache = new ConcurrentHashMap<Conversation, ConversationInfo>();
    /**
     * Holds the same ConversationInfo objects as conversationCache, keyed by thread id so
     * invalidate can reach a record without a Conversation.
     */
    public static final ConcurrentHashMap<Long, ConversationInfo> conversationCacheById = new ConcurrentHashMap<Long, ConversationInfo>();
    
    private Context context;
    private ContactFinder resolver;
    
    /**
     * Static and overwritten by each constructor call; resolveDisplay uses it as the name for
     * conversations whose address starts with the robot prefix.
     */
    private static String robotName = null;
    
    /**
     * Only an id already present is affected; an unknown id is ignored. The archived flag makes
     * the next bind for that record refresh its phone number from the snippet.
     */
    public static void invalidate(long statusId) {
        if (conversationCacheById.containsKey(statusId)) {
            conversationCacheById.get(statusId).archived = true;
        }
    }
    
    /**
     * Holds the row view weakly so a discarded row can be collected while loading. thread stays
     * null until doInBackground runs; needsReload treats a null thread as stale and cancels the
     * task.
     */
    final class BindTask extends BackgroundTask {
        private final WeakReference<View> viewRef;
        private Conversation thread;
        
        public BindTask(final View view) {
            viewRef = new WeakReference<View>(view);
        }
        
        @Override
        protected final Object doInBackground(final Object... args) {
            // bind always passes a one-element Conversation array.
            thread = ((Conversation[]) args)[0];
            return ConversationBinder.buildItem(context, resolver, thread);
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task caches nothing; it can still call updateView with null if the view
            // holds this task.
            ConversationInfo arg1 = (ConversationInfo) result;
            if (this.isCancelled()) {
                arg1 = null;
            }
            // Both maps receive the same object, so later in-place edits from bind or refreshAll
            // show through either key.
            synchronized (conversationCache) {
                if (arg1 != null) {
                    conversationCache.put(thread, arg1);
                    conversationCacheById.put(thread.getThreadId(), arg1);
                }
            }
            if (viewRef != null) {
                final View target = viewRef.get();
                // A recycled row may already carry a newer task for another conversation; only the
                // task still attached may write, so stale results never land in the wrong row. If
                // the view was collected, getBindTask returns null and this check fails.
                if (this == ConversationBinder.getBindTask(target)) {
                    ConversationBinder.updateView(arg1, target);
                }
            }
        }
    }

    public ConversationBinder(final Context context) {
        super();
        this.context = context;
        resolver = new ContactFinder(context);
        robotName = context.getString(R.string.youni_robot);
    }
    
    public final static void clearCache() {
        conversationCache.clear();
    }
    
    /**
     * On a hit the row is updated synchronously. On a miss, a null conversation returns at once,
     * and needsReload returning false means the view already has a live task for this thread id,
     * so none is started.
     */
    public final void bind(final Conversation arg1, final View arg2) {
        final ConversationInfo local1 = conversationCache.get(arg1);
        if (local1 == null) {
            if ((arg1 == null) || !needsReload(arg1, arg2)) {
                return;
            }
            final BindTask local2 = new BindTask(arg2);
            // Where the task is stored must match where getBindTask reads it: the holder's tag
            // field if the view has an InboxItemHolder, otherwise the view tag keyed by
            // R.string.app_name.
            if (arg2.getTag() instanceof InboxItemHolder) {
                ((InboxItemHolder) arg2.getTag()).tag = local2;
            } else {
                arg2.setTag(R.string.app_name, local2);
            }
            local2.execute(new Conversation[]{arg1});
            return;
        }
        // An archived entry was marked by invalidate. Its phone number is refreshed, a pending task
        // for another conversation is cancelled, and the flag is cleared. The contact-name override
        // below is skipped this time.
        if (local1.archived) {
            needsReload(arg1, arg2);
            local1.phoneNumber = arg1.getSnippet();
            local1.archived = false;
        } else {
            // Called only to cancel a pending task for another thread, which would otherwise
            // overwrite this row when it finished; its return value is ignored.
            needsReload(arg1, arg2);
            // The override from InboxListFragment.contactNames is keyed by normalized address and
            // applies only to single, non-group conversations.
            if ((!local1.isGroup) && (!local1.isMulti)
                    && (InboxListFragment.contactNames != null)) {
                final String local3 = InboxListFragment.contactNames
                        .get(local1.address);
                if ((local3 != null)
                        && (!local3.equals(local1.displayName))) {
                    local1.displayName = local3;
                }
            }
        }
        ConversationBinder.updateView(local1, arg2);
    }

    /**
     * The view must carry either an InboxItemHolder tag or an ItemBoundCallback under the
     * R.drawable.icn_youni key; with neither, the callback call throws a NullPointerException.
     */
    private static void updateView(final ConversationInfo info, final View view) {
        final Object tag = view.getTag();
        if (tag instanceof InboxItemHolder) {
            ((InboxItemHolder) tag).bindItem(info);
        } else {
            ((ConversationAdapter.ItemBoundCallback) view.getTag(R.drawable.icn_youni)).onRecordBound(info);
        }
    }
    
    /**
     * Runs synchronously on the caller's thread and stores nothing new, but it still edits a
     * cached record in place if one exists.
     */
    public final ConversationInfo getItem(final Conversation arg2) {
        return buildItem(context, resolver, arg2);
    }

    public static boolean isCached(final Conversation arg0) {
        return conversationCache.containsKey(arg0);
    }
    
    /**
     * No task means true. A task with a null or different thread is cancelled and gives true. A
     * task for the same thread id gives false, so bind does not start a duplicate.
     */
    private static boolean needsReload(final Conversation arg5, final View arg6) {
        final BindTask task = getBindTask(arg6);
        if (task != null) {
            final Conversation savedThread = task.thread;
            if ((savedThread == null)
                    || (arg5.getThreadId() != savedThread.getThreadId())) {
                task.cancel(true);
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    
    private static BindTask getBindTask(final View arg0) {
        BindTask local0;
        if (arg0 == null) {
            local0 = null;
        } else {
            final Object local1 = arg0.getTag();
            local0 = (BindTask) (local1 instanceof InboxItemHolder ? ((InboxItemHolder) local1).tag
                    : arg0.getTag(R.string.app_name));
        }
        return local0;
    }
    
    /**
     * Re-resolves names and flags for every cached record in place, for example after contacts
     * change. The put by id re-links each record under its current thread id.
     */
    public final void refreshAll() {
        for (final Conversation localContactSessionFactory : conversationCache.keySet()) {
            final ConversationInfo local1 = conversationCache.get(localContactSessionFactory);
            if (local1 != null) {
                resolveDisplay(context, resolver, local1);
                conversationCacheById.put(localContactSessionFactory.getThreadId(), local1);
            }
        }
    }

    /**
     * Copies thread id, message id, formatted date, recipient ids, snippet and checked state into
     * a record, then derives address and names. avatarUrl receives the TimeFormatter output of the
     * conversation date.
     */
    private static ConversationInfo buildItem(final Context context, final ContactFinder cr, final Conversation factory) {
        // An existing cached record is reused so views already bound to it see the refreshed
        // fields.
        final ConversationInfo local2 = conversationCache.containsKey(factory) ? conversationCache.get(factory) : new ConversationInfo();
        local2.status = String.valueOf(factory.getThreadId());
        local2.lastTime = String.valueOf(factory.getMessageId());
        final long local3 = factory.getDate();
        local2.memberNames = factory.getRecipientIds();
        // Recipient ids are space-separated, so "5" splits to one entry and is single, while "5 7
        // 9" splits to three and marks the record multi.
        if ((local2.memberNames != null) && (local2.memberNames.split(" ").length > 1)) {
            local2.isMulti = true;
        }
        local2.avatarUrl = TimeFormatter.format(local3, context);
        final ContactList local4 = factory.getContacts();
        String local5 = null;
        // subject becomes the first contact number that is not empty, or "" when none exists.
        for (final ContactEntry entry : local4) {
            if (!TextUtils.isEmpty(entry.getNumber())) {
                local5 = entry.getNumber();
                break;
            }
        }
        // recipients has one slot per contact in list order; a slot can hold a null or empty
        // number.
        if (local2.isMulti && !local4.isEmpty()) {
            local2.recipients = new String[local4.size()];
            for (int i = 0; i < local4.size(); ++i) {
                local2.recipients[i] = local4.get(i).getNumber();
            }
        }
        if (local5 != null) {
            local2.subject = local5;
        } else {
            local2.subject = "";
        }
        if (factory.isGroup()) {
            local2.isGroup = true;
        }
        if (factory.isService()) {
            local2.muted = true;
        }
        if (factory.hasDraft()) {
            local2.draft = true;
        }
        local2.starred = factory.isSelf();
        // Group subjects and subjects containing "robot" keep their raw text. Others lose
        // separators first, so "555-0123" becomes "5550123" before normalizeNumber runs.
        if (factory.isGroup() || local2.subject.contains("robot")) {
            local2.address = local2.subject;
        } else {
            local2.address = PhoneNumberUtils.stripSeparators(local2.subject);
        }
        local2.address = PhoneNumberUtils2.normalizeNumber(local2.address);
        local2.phoneNumber = factory.getSnippet();
        local2.selected = factory.checked;
        // Groups are named from RoomManager by subject, falling back to the default room string
        // when no room is found. All other conversations go through resolveDisplay.
        if (local2.isGroup) {
            RoomItem local7 = RoomManager.getRoom(local2.subject);
            if (local7 == null) {
                local2.displayName = context
                        .getString(R.string.room_name_default);
            } else {
                local2.displayName = local7.getDisplayName(context);
                local2.blocked = cr.hasContact(local7.roomJid);
            }
        } else {
            resolveDisplay(context, cr, local2);
        }
        return local2;
    }
    
    /**
     * Splits on whether the address starts with "krobot". A null address takes the first branch,
     * and a null record is ignored. The contact lookup is done once before the split and used by
     * both branches.
     */
    private static void resolveDisplay(final Context context,
            final ContactFinder resolver, final ConversationInfo info) {
        if (null == info) {
            return;
        }
        final ContactInfo2 contactInfo2 = ContactFinder.findContact(info.address);
        if (info.address == null || !info.address.startsWith("krobot")) {
            if (contactInfo2 != null) {
                info.contactId = contactInfo2.id;
                info.signature = contactInfo2.signature;
                info.recipientCount = contactInfo2.type;
                // Name priority is the contact display name, then the nickname, then the address.
                // A group whose contact display name ends with the room suffix keeps its current
                // name.
                if (TextUtils.isEmpty(contactInfo2.displayName)) {
                    if (!TextUtils.isEmpty(contactInfo2.nickName)) {
                        info.displayName = contactInfo2.nickName;
                    } else {
                        info.displayName = info.address;
                    }
                } else {
                    if (info.isGroup && contactInfo2.displayName.endsWith("@groupchatmimsnda")) {
                        // a group chat room address keeps the existing name
                    } else {
                        info.displayName = contactInfo2.displayName;
                    }
                }
                info.hasContact = ViewUtils.isContact(contactInfo2.id);
                info.isRobot = contactInfo2.isRobot;
            } else {
                // With no contact found, hasContact is false only when the "contacts_synced"
                // preference parses as true; before then every unknown address counts as a
                // contact.
                info.displayName = info.address;
                if (Boolean.parseBoolean(AppContext.getPreference(
                        "contacts_synced", "false"))) {
                    info.hasContact = false;
                } else {
                    info.hasContact = true;
                }
                info.isRobot = false;
            }
            if (info.isMulti) {
                // With exactly two recipients, name becomes the last non-null one that differs
                // from address. For address "A" and recipients ["A","B"], a contact name "Bob"
                // gives "current name,Bob". Otherwise the inbox_multi_name string is formatted
                // with the current name and the member count, e.g. 3 for "1 2 3".
                String name = "";
                // multi conversation title
                if (null != info.recipients && info.recipients.length == 2) {
                    //can display name
                    for (int i = 0; i < info.recipients.length; i++) {
                        if (null != info.recipients[i]
                                && !info.recipients[i].equals(info.address)) {
                            name = info.recipients[i];
                        }
                    }
                    final ContactInfo2 contactInfo1 = ContactFinder.findContact(name);
                    if (null != contactInfo1) {
                        if (TextUtils.isEmpty(contactInfo1.displayName)) {
                            if (!TextUtils.isEmpty(contactInfo1.nickName)) {
                                name = contactInfo1.nickName;
                            }
                        } else {
                            if (info.isGroup && contactInfo1.displayName.endsWith("@groupchatmimsnda")) {
                                name = "";
                            } else {
                                name = contactInfo1.displayName;
                            }
                        }
                    } else {
                        name = "";
                    }
                    if (!TextUtils.isEmpty(name)) {
                        info.displayName += "," + name;
                    } else {
                        info.displayName = context.getString(
                                R.string.inbox_multi_name, info.displayName,
                                info.memberNames.split(" ").length);
                    }
                } else {
                    info.displayName = context.getString(
                            R.string.inbox_multi_name, info.displayName,
                            info.memberNames.split(" ").length);                    
                }
            } else {
                // pinned is set only on single conversations, by the literal subject prefix
                // checked here.
                if (info.subject != null && info.subject.startsWith("12520")) {
                    info.pinned = true;
                } else {
                    info.pinned = false;
                }
                if (info.isGroup) {
                    final RoomItem room = RoomManager.getRoom(info.subject);
                    if (room != null) {
                        info.blocked = resolver.hasContact(room.roomJid);
                    }
                } else {
                    info.blocked = resolver.hasContact(info.address);
                }
            }
            // For muted records, a null name or an "nrobot_" name is replaced by the tag NewsUtils
            // extracts from the snippet.
            if (info.muted
                    && (info.displayName == null || info.displayName
                            .startsWith("nrobot_"))
                    && info.phoneNumber != null) {
                info.displayName = NewsUtils.extractTag(info.phoneNumber);
            }
            // This fixed address overrides any earlier result with the feedback robot name and
            // robot flags.
            if (info.address != null && "5208890".equals(info.address)) {
                info.displayName = context
                        .getString(R.string.wine_feedback_robot_name);
                info.hasContact = true;
                info.isRobot = true;
            }
        } else {
            // The name is always the static robotName; a matching contact supplies only signature,
            // id and type.
            info.hasContact = true;
            info.isRobot = true;
            info.displayName = robotName;
            if (contactInfo2 != null) {
                info.signature = contactInfo2.signature;
                info.contactId = contactInfo2.id;
                info.recipientCount = contactInfo2.type;
            }
            // Builds the same two-recipient title as the non-robot branch, starting from
            // robotName.
            if (info.isMulti) {
                // multi conversation and contain robot conversation title
                String name = "";
                if (null != info.recipients && info.recipients.length == 2) {
                    //can display name
                    for (int i = 0; i < info.recipients.length; i++) {
                        if (null != info.recipients[i]
                                && !info.recipients[i].equals(info.address)) {
                            name = info.recipients[i];
                        }
                    }
                    final ContactInfo2 contactInfo1 = ContactFinder.findContact(name);
                    if (null != contactInfo1) {
                        if (TextUtils.isEmpty(contactInfo1.displayName)) {
                            if (!TextUtils.isEmpty(contactInfo1.nickName)) {
                                name = contactInfo1.nickName;
                            }
                        } else {
                            if (info.isGroup && contactInfo1.displayName.endsWith("@groupchatmimsnda")) {
                                name = "";
                            } else {
                                name = contactInfo1.displayName;
                            }
                        }
                    } else {
                        name = "";
                    }
                    if (!TextUtils.isEmpty(name)) {
                        info.displayName += "," + name;
                    } else {
                        info.displayName = context.getString(
                                R.string.inbox_multi_name, info.displayName,
                                info.memberNames.split(" ").length);
                    }
                } else {
                    info.displayName = context.getString(
                            R.string.inbox_multi_name, info.displayName,
                            info.memberNames.split(" ").length);
                }
            } else {
                // blocked is computed only for single robot conversations; multi ones keep their
                // previous value.
                info.blocked = resolver.hasContact(info.address);
            }
        }
    }

}
