// Stand-in for the MMS library's encoded string value (text bytes with their MIBenum charset);
// the platform's com.google.android.mms.pdu.EncodedStringValue does the decoding.
package com.sd.mms.core.text.codec;

import com.google.android.mms.pdu.EncodedStringValue;

public class EncodedString extends EncodedStringValue {
    public EncodedString(int charset, byte[] data) {
        super(charset, data);
    }
}
