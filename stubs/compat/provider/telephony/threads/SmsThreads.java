// Stand-in for the telephony provider's threads under an obfuscated name: the platform's
// android.provider.Telephony names the same uri and makes the threads.
package compat.provider.telephony.threads;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

public final class SmsThreads {
    /** content://mms-sms/conversations: a thread under its id. */
    public static final Uri CONTENT_URI = Telephony.Threads.CONTENT_URI;

    public static long getOrCreateThreadId(Context context, String recipient) {
        return Telephony.Threads.getOrCreateThreadId(context, recipient);
    }
}
