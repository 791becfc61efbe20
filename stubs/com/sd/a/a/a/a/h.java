// Stand-in for the obfuscated MMS library's notification indication (com.sd.a.a.a.a.h): an MMS
// not downloaded yet.
package com.sd.a.a.a.a;

import com.google.android.mms.pdu.NotificationInd;

public class h extends f {
    h(NotificationInd pdu) {
        super(pdu);
    }

    /** Where the message can be fetched. */
    public byte[] a() {
        return ((NotificationInd) pdu).getContentLocation();
    }

    /** The sender. */
    public e c() {
        return e.of(((NotificationInd) pdu).getFrom());
    }

    /** The expiry, in seconds. */
    public long d() {
        return ((NotificationInd) pdu).getExpiry();
    }

    /** The message size in bytes. */
    public long e() {
        return ((NotificationInd) pdu).getMessageSize();
    }
}
