// Stand-in for the MMS library's MmsException under its pdu package name; it is the library's
// MmsException, so a catch of either name takes it.
package com.sd.android.mms.pdu;

public class MmsException extends com.sd.mmslib.android.mms.MmsException {
    public MmsException() {
    }

    public MmsException(String message) {
        super(message);
    }
}
