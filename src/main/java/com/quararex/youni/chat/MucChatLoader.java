package com.quararex.youni.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.quararex.youni.modules.muc.MucHelper;

import java.util.Map;

/**
 * Loader for a group chat's messages from the system sms table, newest first.
 */
public class MucChatLoader extends ChatLoader {

    /**
     * Columns we need from the sms table.
     */
    public static final String[] SMS_PROJECTION = new String[] {
        /* 0 */   "_id",
        /* 1 */   "thread_id",
        /* 2 */   "address",
        /* 3 */   "body",
        /* 4 */   "date",
        /* 5 */   "read",
        /* 6 */   "type",
        /* 7 */   "status",
        /* 8 */   "subject",
        /* 9 */   "service_center",
        /*10 */   "protocol",
    };

    /**
     * MucChatLoader constructor
     *
     * @param context The context
     * @param groupId The group chat group id
     * @param remoteRecipients
     * @param maxMessageId
     * @param fetchSize
     */
    public MucChatLoader(Context context, String groupId,
            Map<Long, String> remoteRecipients,
            long maxMessageId, int fetchSize) {
        super(context,
                SMS_PROJECTION,
                "date",
                "date DESC",
                remoteRecipients,
                maxMessageId, fetchSize);
        mGroupId = groupId;
    }

    /**
     * getPrimarySelection
     *
     * @return a selection that filters the messages of this group,
     *  leaving out history messages.
     */
    @Override
    public final String getPrimarySelection() {
        // The group id is escaped with sqlEscapeString because it is spliced into the SQL text;
        // history-protocol rows are left out.
        return "protocol!='youni_history' AND e_d2= " + DatabaseUtils.sqlEscapeString(mGroupId);
    }

    /**
     * getSelection restricts the query to the group's thread, or returns null
     *  when the thread is unknown.
     */
    @Override
    public final String getSelection() {
        ContentResolver cr = getContext().getContentResolver();
        long threadId = MucHelper.getThreadIdByAddress(cr, mGroupId);
        // A threadId of -1 means no thread exists for the group; returning null drops the thread
        // restriction.
        if (threadId == -1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("thread_id");
        sb.append(" = ");
        sb.append(threadId);
        return sb.toString();
    }
    
    @Override
    public final Uri getUri() {
        return Uri.parse("content://sms/");
    }

    private String mGroupId;
}
