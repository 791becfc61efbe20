// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package provider.compat.telephony;

import android.content.Context;
import android.provider.Telephony;

public final class ConversationTable {
    public static final class ThreadIds {
        public static long getOrCreateThreadId(Context context, String recipient) {
            return Telephony.Threads.getOrCreateThreadId(context, recipient);
        }
    }
}
