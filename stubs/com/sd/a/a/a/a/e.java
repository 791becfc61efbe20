// Stand-in for the obfuscated MMS library's encoded string value (com.sd.a.a.a.a.e); the
// platform's EncodedStringValue does the work.
package com.sd.a.a.a.a;

import com.google.android.mms.pdu.EncodedStringValue;

public class e extends EncodedStringValue {
    public e(int charset, byte[] data) {
        super(charset, data);
    }

    static e of(EncodedStringValue value) {
        return value == null ? null : new e(value.getCharacterSet(), value.getTextString());
    }

    /** The decoded text. */
    public String c() {
        return getString();
    }
}
