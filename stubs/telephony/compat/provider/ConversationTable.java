// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package telephony.compat.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Set;

public final class ConversationTable {
    public static final class Conversations {
        /** content://mms-sms/conversations: a thread under its id. */
        public static final Uri CONTENT_URI = Telephony.Threads.CONTENT_URI;

        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            return Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
    }

    public static final class ThreadIds {
        public static long getOrCreate(Context context, Set<String> recipients) {
            return Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
    }
}
