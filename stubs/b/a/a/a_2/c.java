// Stand-in for the obfuscated telephony provider contract of MMS messages (b.a.a.a_2.c, the
// platform's Telephony.Mms).
package b.a.a.a_2;

import android.net.Uri;
import android.provider.Telephony;

public final class c {
    /** content://mms */
    public static final Uri a = Telephony.Mms.CONTENT_URI;
}
