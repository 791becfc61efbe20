/*
 * Keeps one shared Conversation object per thread id and fills it from rows of the message
 * conversation provider. fromCursor and getById first look in the process-wide ConversationCache
 * and build and register a new object only on a miss, so list rows and direct lookups for the same
 * thread share one instance. populateFromCursor is the single place that reads a row: it sets
 * date, snippet, read and error state, parses the recipients into a ContactList, classifies the
 * thread as group, self, robot, service or verified, and broadcasts a change when snippet or date
 * moves. Getters and writers synchronize on the instance, and invalidate drops the entry from the
 * cache before clearing its thread id.
 */
package com.quararex.youni.modules.contact2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.quararex.youni.R;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.inbox.ConversationListCursor;
import com.quararex.youni.modules.contact.ContactList;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;
import com.sd.android.mms.data.DraftCache;

import java.util.HashSet;
import java.util.Iterator;

public final class Conversation
{
    /**
     * Process-wide registry guarded by the lock of its single instance; lookups are linear scans
     * by thread id, not hash lookups.
     */
    private static final class ConversationCache
    {

        /**
         * Returns the first cached conversation whose thread id equals l, or null when none does;
         * each candidate's getThreadId takes that conversation's lock while the cache lock is
         * held.
         */
        static final Conversation find(long l)
        {
            Conversation conversation;
            synchronized(instance)
            {
                Iterator<Conversation> iterator = instance.conversations.iterator();
                do
                {
                    if(!iterator.hasNext())
                        return null;
                    conversation = iterator.next();
                } while(conversation.getThreadId() != l);
            }
            return conversation;
        }

        /**
         * Rejects an object already in the set, as judged by Conversation.equals and hashCode
         * (recipient ids plus thread id); callers catch the IllegalStateException and keep using
         * their object uncached.
         */
        static final void add(Conversation conversation)
        {
            synchronized(instance)
            {
                if(instance.conversations.contains(conversation))
                    throw new IllegalStateException((new StringBuilder("cache already contains ")).append(conversation).append(" threadId: ").append(conversation.threadId).toString());
                instance.conversations.add(conversation);
            }
        }

        /**
         * Removes at most one entry, the first whose thread id equals l; nothing happens when none
         * matches.
         */
        static final void remove(long l)
        {
            synchronized(instance)
            {
                Iterator<Conversation> iterator = instance.conversations.iterator();
                while(iterator.hasNext())
                {
                    if(iterator.next().getThreadId() == l)
                    {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        /**
         * Starts with capacity 10 and grows as threads are seen.
         */
        private final HashSet<Conversation> conversations;
        private static ConversationCache instance = new ConversationCache();

        private ConversationCache()
        {
            conversations = new HashSet<Conversation>(10);
        }
    }


    /**
     * Column 0 of the row must hold the thread id. On a hit the cached object is refreshed in
     * place from the row, so earlier holders see the new values; on a miss a new one is built from
     * the same row and cached. A null or closed cursor gives null.
     */
    public static Conversation fromCursor(Context context, Cursor cursor, int clientFrom)
    {
        if(cursor == null || cursor.isClosed())
            return null;
        Conversation conversation = ConversationCache.find(cursor.getLong(0));
        if(conversation != null)
        {
            populateFromCursor(context, conversation, cursor, false);
            return conversation;
        }
        Conversation conversationNew = new Conversation(context, cursor, clientFrom, false);
        try
        {
            ConversationCache.add(conversationNew);
        }
        catch(IllegalStateException illegalstateexception)
        {
            // An equal conversation may have been cached between the lookup and this add; the new
            // object is still returned, just not cached.
            return conversationNew;
        }
        return conversationNew;
    }

    /**
     * Same cache-first pattern as fromCursor, but a miss queries the provider by id; if no row is
     * found the object has thread id 0 and an empty ContactList and is still cached. flag is
     * passed through to populateFromCursor.
     */
    public static Conversation getById(Context context, long l, boolean flag)
    {
        Conversation conversation = ConversationCache.find(l);
        if(conversation == null)
        {
            conversation = new Conversation(context, l, flag);
            try {
                ConversationCache.add(conversation);
            }catch(IllegalStateException illegalstateexception){
                return conversation;
            }
            return conversation;
        }
        
        return conversation;
        
    }

    private Conversation(Context context, long l, boolean flag)
    {
        this.lock = new Object();
        this.context = context;
        // Ids at or below zero are looked up in Threads.ThreadColumns.CONTENT_URI, positive ids in
        // THREADS_URI; a miss in either leaves an empty contact list and thread id 0.
        if(l <= 0L ? queryThread(Threads.ThreadColumns.CONTENT_URI, l, flag) : queryThread(THREADS_URI, l, flag))
            return;
        else
        {
            this.contacts = new ContactList();
            this.threadId = 0L;
            return;
        }
    }

    /**
     * The cursor must already be positioned on the row to read.
     */
    private Conversation(Context context, Cursor cursor, int i, boolean flag)
    {
        this.lock = new Object();
        this.context = context;
        populateFromCursor(context, this, cursor, false);
        return;
    }

    /**
     * Selects the row whose _id equals l with PROJECTION, fills this object from the first row and
     * returns true, or returns false when the cursor is null or empty; a non-null cursor is closed
     * on both paths.
     */
    private boolean queryThread(Uri uri, long l, boolean flag)
    {
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, "_id=" + Long.toString(l), null, null);
        try
        {
            if(cursor != null && cursor.moveToFirst())
            {
                int sign = l < 0L ? -1 : l == 0L ? 0 : 1;
                populateFromCursor(context, this, cursor, flag);
                long loadedThreadId = threadId;
                return true;
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Reads columns in PROJECTION order: 0 _id, 1 date, 2 recipient_ids, 3 snippet, 4 snippet_cs,
     * 5 read, 6 error, 7 has_attachment. Column 20 is read only from ConversationListCursor cursors.
     */
    private static final void populateFromCursor(Context context, Conversation conversation, Cursor cursor, boolean flag)
    {
        boolean isService = true;
        boolean isRobot = false;
        boolean isPersonal = false;
        synchronized(conversation)
        {
            conversation.threadId = cursor.getLong(0);
            // dateChanged is false on the first fill, since date starts at 0; on later fills it is
            // true when the stored date differs from column 1.
            boolean dateChanged = conversation.date > 0L && conversation.date != cursor.getLong(1);
            conversation.date = cursor.getLong(1);
            if(cursor instanceof ConversationListCursor)
                conversation.messageId = cursor.getLong(20);
            // The snippet text is built from columns 3 and 4 by MmsUtils.getDecodedText.
            String snippetText = MmsUtils.getDecodedText(cursor, 3, 4);
            boolean noSnippet;
            if(TextUtils.isEmpty(snippetText))
            {
                // The placeholder is flagged so that a thread without an attachment ends up with
                // an empty snippet instead.
                snippetText = context.getString(R.string.no_subject_view);
                noSnippet = true;
            }
            else
            {
                // drop the section enclosed by the first two NUL characters
                int start = snippetText.indexOf(0);
                if(start >= 0)
                {
                    // For example "ab\0xy\0cd" becomes "abcd"; with only one NUL the text stays
                    // unchanged.
                    int end = snippetText.indexOf(0, start + 1);
                    if(end >= 0)
                        snippetText = new StringBuilder(String.valueOf(snippetText.substring(0, start)))
                                .append(snippetText.substring(end + 1, snippetText.length())).toString();
                }
                // When the body carries a recipients part, splitRecipientsFromBody yields two
                // parts and only the first is kept as the snippet.
                String[] parts = GroupRecipients.splitRecipientsFromBody(snippetText);
                if(parts != null && parts.length == 2)
                    snippetText = parts[0];
                noSnippet = false;
            }
            // A read column of 0 means unread; any other value counts as read.
            boolean isUnread = cursor.getInt(5) == 0;
            synchronized(conversation)
            {
                // The lock is already held here, and Java locks are re-entrant, so this inner
                // block adds no waiting.
                conversation.unread = isUnread;
            }
            conversation.error = cursor.getInt(6) != 0;
            conversation.hasAttachment = cursor.getInt(7) != 0;
            if(!conversation.hasAttachment && noSnippet)
                snippetText = "";
            // True when an earlier snippet existed and differs, otherwise falls back to
            // dateChanged; the first fill, with a null snippet and zero date, never broadcasts.
            boolean changed = conversation.snippet != null && !snippetText.equals(conversation.snippet) ? true : dateChanged;
            conversation.snippet = snippetText;
            if(changed)
                notifyChanged(context, new long[] {conversation.threadId});
        }
        // Recipient parsing and classification run outside the lock; only the final assignments
        // below are locked.
        String ids = cursor.getString(2);
        conversation.recipientIds = ids;
        ContactList contactList;
        // Positive thread ids parse column 2 with fromEntries, others with parse.
        if(conversation.threadId > 0L)
            contactList = ContactList.fromEntries(ids);
        else
            contactList = ContactList.parse(ids);
        boolean isVerified;
        boolean isGroup;
        // Only a single-recipient thread is classified; an empty, null or multi-recipient list
        // leaves every flag false.
        if(contactList != null && contactList.size() == 1)
        {
            String number = contactList.get(0).getNumber();
            if(!TextUtils.isEmpty(number))
            {
                // The checks run in order and the first match wins: a MUC address is a group,
                // one's own number is self and verified, a news robot address keeps only service
                // true, the fixed robot address sets robot, and anything else sets no flag.
                if(MucHelper.isMucJid(number))
                {
                    isVerified = false;
                    isGroup = true;
                    isService = false;
                }
                else if(AccountUtils.isSelfNumber(number))
                {
                    isVerified = true;
                    isGroup = false;
                    isService = false;
                    isPersonal = true;
                }
                else if(NewsUtils.isRobotAddress(number))
                {
                    isVerified = false;
                    isGroup = false;
                }
                else if("wrobot_100100010001100".equals(number))
                {
                    isVerified = false;
                    isGroup = false;
                    isRobot = true;
                    isService = false;
                }
                else
                {
                    isVerified = false;
                    isService = false;
                    isGroup = false;
                }
            }
            else
            {
                isVerified = false;
                isService = false;
                isGroup = false;
            }
        }
        else
        {
            isVerified = false;
            isService = false;
            isGroup = false;
        }
        // All flags are written under one lock, so the synchronized getters never see a mix of old
        // and new values. personal is true only for the conversation with oneself.
        synchronized(conversation)
        {
            conversation.contacts = contactList;
            conversation.group = isGroup;
            conversation.service = isService;
            conversation.personal = isPersonal;
            conversation.robot = isRobot;
            conversation.verified = isVerified;
        }
    }

    /**
     * The broadcast is limited to this app's package and carries the changed thread ids as a long
     * array extra.
     */
    public static final void notifyChanged(Context context, long al[])
    {
        Intent intent = new Intent("com.quararex.youni.action.conversation_changed");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_conversation_changed_thread_id", al);
        context.sendBroadcast(intent);
    }

    /**
     * Every getter takes the instance lock, pairing with the locked writes in populateFromCursor
     * and invalidate.
     */
    public final synchronized String getRecipientIds()
    {
        return recipientIds;
    }

    public final synchronized long getDate()
    {
        return date;
    }

    public final synchronized long getMessageId()
    {
        return messageId;
    }

    public final synchronized long getThreadId()
    {
        return threadId;
    }

    public final synchronized ContactList getContacts()
    {
        return contacts;
    }

    public final synchronized String getSnippet()
    {
        return snippet;
    }

    public final synchronized boolean isGroup()
    {
        return group;
    }

    public final synchronized boolean hasUnread()
    {
        return unread;
    }

    public final synchronized boolean isService()
    {
        return service;
    }

    public final synchronized boolean isRobot()
    {
        return robot;
    }

    public final synchronized boolean isVerified()
    {
        return verified;
    }

    public final synchronized boolean hasDraft()
    {
        // Thread id 0 means no stored thread, so no draft can be keyed to it.
        if(threadId == 0L)
            return false;
        else
            return DraftCache.getInstance().contains(threadId);
    }

    public final void invalidate()
    {
        // Removal matches on threadId, so it must run before the id is zeroed. It runs without
        // this entry's lock to keep the cache-then-entry lock order.
        ConversationCache.remove(getThreadId());
        synchronized(this)
        {
            threadId = 0L;
        }
    }

    /**
     * Equal only when both share the same non-null recipient ids and thread id, so two objects
     * with null recipient ids never compare equal.
     */
    @Override
    public final synchronized boolean equals(Object obj)
    {
        boolean result = false;
        if(obj != null && obj instanceof Conversation)
        {
            Conversation other = (Conversation) obj;
            if(recipientIds != null && recipientIds.equals(other.recipientIds) && threadId == other.getThreadId())
                result = true;
        }
        return result;
    }

    @Override
    public final synchronized int hashCode()
    {
        // The hash comes from the recipient ids, or from the thread id cut to int when those are
        // null, in line with equals.
        return recipientIds == null ? (int) threadId : recipientIds.hashCode();
    }

    @Override
    public final synchronized String toString()
    {
        // Prints the contact numbers followed by the thread id, such as (tid 42).
        return String.format("[%s] (tid %d)", contacts.getNumbers(), Long.valueOf(threadId));
    }

    static 
    {
        // This order fixes the column indices that populateFromCursor reads.
        PROJECTION = (new String[] {
            "_id", "date", "recipient_ids", "snippet", "snippet_cs", "read", "error", "has_attachment"
        });
    }
    public static final String PROJECTION[];
    private static final String READ_PROJECTION[] = {
        "_id", "read"
    };
    private static final String SEEN_PROJECTION[] = {
        "seen"
    };
    /**
     * Conversations URI of the MmsSms provider with simple=true, used for positive thread ids.
     */
    private static final Uri THREADS_URI = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI.buildUpon().appendQueryParameter("simple", "true").build();
    public boolean pinned;
    public boolean checked;
    private final Context context;
    /**
     * 0 means no thread; it is set when a lookup finds no row and by invalidate.
     */
    private long threadId;
    private String recipientIds;
    private ContactList contacts;
    public MessageItem adapter;
    private long messageId;
    public String name;
    public String label;
    private long date;
    private String snippet;
    private boolean unread;   
    private boolean error;
    private boolean group;
    private boolean personal;
    private boolean verified;
    private boolean robot;
    private boolean service;
    private boolean hasAttachment;
    private Object lock;

    /** Set by the conversation lists: more than one recipient, and the stranger box's row. */
    public boolean isGroup;
    public boolean isStranger;

    /** The conversation with oneself. */
    public final synchronized boolean isSelf()
    {
        return personal;
    }

    /** The last message of the thread failed to go out. */
    public final synchronized boolean isFailed()
    {
        return error;
    }
}
