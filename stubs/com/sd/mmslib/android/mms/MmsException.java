// Stand-in for the MMS library's MmsException (a failure to load or build an MMS message).
package com.sd.mmslib.android.mms;

public class MmsException extends Exception {
    public MmsException() {
    }

    public MmsException(String message) {
        super(message);
    }
}
