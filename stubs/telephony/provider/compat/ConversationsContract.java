// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package telephony.provider.compat;

import android.net.Uri;
import android.provider.Telephony;

public final class ConversationsContract {
    public static final class AllConversations {
        /** content://mms-sms/conversations: deleting it removes every thread. */
        public static final Uri CONTENT_URI = Telephony.Threads.CONTENT_URI;
    }
}
