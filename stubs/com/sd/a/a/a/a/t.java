// Stand-in for the obfuscated MMS library's retrieve confirmation (com.sd.a.a.a.a.t): a received
// MMS.
package com.sd.a.a.a.a;

import com.google.android.mms.pdu.RetrieveConf;

public class t extends g {
    t(RetrieveConf pdu) {
        super(pdu);
    }

    /** The sender. */
    public e c() {
        return e.of(((RetrieveConf) pdu).getFrom());
    }
}
