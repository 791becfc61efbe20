// Stand-in for the obfuscated MMS library's send request (com.sd.a.a.a.a.v): an MMS of this user.
package com.sd.a.a.a.a;

import com.google.android.mms.pdu.SendReq;

public class v extends g {
    v(SendReq pdu) {
        super(pdu);
    }
}
