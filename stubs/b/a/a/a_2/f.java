// Stand-in for the obfuscated telephony provider contract of threads (b.a.a.a_2.f, the platform's
// Telephony.Threads).
package b.a.a.a_2;

import android.content.Context;
import android.provider.Telephony;

public final class f {
    /** The system thread of the address, made when there is none yet. */
    public static long a(Context context, String address) {
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }
}
