// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package sms.data.conversation;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

public final class ConversationTable {
    public static final class GroupThreads {
        /** The system thread of a group's address. */
        public static long getGroupThreadId(Context context, String groupAddress) {
            return Telephony.Threads.getOrCreateThreadId(context, groupAddress);
        }
    }

    public static final class MessagesContract {
        /** content://sms */
        public static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;
    }
}
