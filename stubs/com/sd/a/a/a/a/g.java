// Stand-in for the obfuscated MMS library's multimedia message PDU (com.sd.a.a.a.a.g).
package com.sd.a.a.a.a;

import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;

public class g extends f {
    g(MultimediaMessagePdu pdu) {
        super(pdu);
    }

    /** The message body. */
    public PduBody a() {
        return ((MultimediaMessagePdu) pdu).getBody();
    }

    /** The message date, in seconds. */
    public long f() {
        return ((MultimediaMessagePdu) pdu).getDate();
    }
}
