// Stand-in for the obfuscated MMS library's generic PDU (com.sd.a.a.a.a.f): wraps the platform's
// GenericPdu that PduPersister loads.
package com.sd.a.a.a.a;

import com.google.android.mms.pdu.GenericPdu;

public class f {
    protected final GenericPdu pdu;

    f(GenericPdu pdu) {
        this.pdu = pdu;
    }
}
