// Stand-in for the obfuscated MMS library's MmsException (com.sd.a.a.a.c); it is the library's
// MmsException under another name.
package com.sd.a.a.a;

public class c extends com.sd.android.mms.pdu.MmsException {
    public c(String message) {
        super(message);
    }
}
