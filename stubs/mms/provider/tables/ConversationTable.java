// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package mms.provider.tables;

import android.net.Uri;
import android.provider.Telephony;

public final class ConversationTable {
    public static final class ThreadTable {
        /** content://mms-sms/conversations: a thread's messages under its id. */
        public static final Uri uri = Telephony.Threads.CONTENT_URI;
    }
}
