// Stand-in for the obfuscated charset detector (org.b.a.c, Mozilla's universal charset detector);
// the served juniversalchardet does the detection.
package org.b.a;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

public class c extends UniversalDetector {
    public c(CharsetListener listener) {
        super(listener);
    }

    /** handleData(buf, offset, length) */
    public void a(byte[] buf, int offset, int length) {
        handleData(buf, offset, length);
    }

    /** dataEnd() */
    public void b() {
        dataEnd();
    }

    /** getDetectedCharset() */
    public String a() {
        return getDetectedCharset();
    }
}
