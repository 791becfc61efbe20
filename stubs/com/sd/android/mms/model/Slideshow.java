// Stand-in for the MMS model library's slideshow (the same slideshow model under this name).
package com.sd.android.mms.model;

import android.content.Context;

import com.google.android.mms.pdu.PduBody;

public class Slideshow extends SlideshowModel {
    protected Slideshow(Context context) {
        super(context);
    }

    public static Slideshow fromBody(Context context, PduBody body) {
        return MmsSession.createFromBody(context, body);
    }

    public PduBody toBody(Context context) {
        return toPduBody();
    }

    @Override
    public Slide getSlide(int location) {
        return (Slide) super.getSlide(location);
    }
}
