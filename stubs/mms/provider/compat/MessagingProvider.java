// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package mms.provider.compat;

import android.content.Context;
import android.provider.Telephony;

public final class MessagingProvider {
    public static final class ThreadTable {
        public static long getOrCreateThreadId(Context context, String recipient) {
            return Telephony.Threads.getOrCreateThreadId(context, recipient);
        }
    }
}
