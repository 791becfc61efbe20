// Stand-in for the telephony provider contract under an obfuscated name: the platform's
// android.provider.Telephony names the same uris and makes the threads.
package sms.provider.contract;

import android.net.Uri;
import android.provider.Telephony;

public final class MessagesContract {
    public static final class Sms {
        /** content://sms */
        public static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;
    }
}
