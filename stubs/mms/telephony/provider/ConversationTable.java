// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package mms.telephony.provider;

import android.net.Uri;
import android.provider.Telephony;

public final class ConversationTable {
    public static final class Messages {
        /** content://mms-sms/conversations: a thread's messages under its id. */
        public static final Uri CONTENT_URI = Telephony.Threads.CONTENT_URI;
        /** The threads left without messages (deleting them cleans up). */
        public static final Uri ALL_URI = Telephony.Threads.OBSOLETE_THREADS_URI;
    }

    public static final class Conversations {
        public static final Uri CONTENT_URI = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
    }
}
