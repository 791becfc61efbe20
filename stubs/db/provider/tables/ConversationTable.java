// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uri.
package db.provider.tables;

import android.net.Uri;
import android.provider.Telephony;

public final class ConversationTable {
    public static final class Threads {
        /** content://mms-sms/conversations: deleting under it removes threads. */
        public static final Uri CONTENT_URI = Telephony.Threads.CONTENT_URI;
    }
}
