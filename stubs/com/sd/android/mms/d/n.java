// Stand-in for the obfuscated MMS model library's slideshow (com.sd.android.mms.d.n): the same
// slideshow model, under the obfuscated member names its callers use.
package com.sd.android.mms.d;

import android.content.Context;

import com.google.android.mms.pdu.PduBody;
import com.sd.android.mms.model.MmsSession;
import com.sd.android.mms.model.SlideModel;

public class n extends MmsSession {
    private n(Context context) {
        super(context);
    }

    /** createFromPduBody(context, body) */
    public static n a(Context context, PduBody body) {
        n slideshow = new n(context);
        slideshow.fill(body);
        return slideshow;
    }

    @Override
    protected SlideModel newSlide() {
        return new m(this);
    }

    /** getSlide(location) */
    public m b(int location) {
        return (m) getSlide(location);
    }

    /** getTotalMessageSize() */
    public int b() {
        return getTotalMessageSize();
    }
}
