// Stand-in for the MMS model library's part (the same media model under this name).
package com.sd.android.mms.model;

import android.content.Context;
import android.net.Uri;

public class MmsPart extends MediaPart {
    public MmsPart(Context context, String contentType, String source, Uri uri, byte[] data) {
        super(context, contentType, source, uri, data);
    }

    /** A part with no content yet, placed in a region of the slide layout. */
    public MmsPart(Context context, String contentType, String source, RegionModel region) {
        this(context, contentType, source, null, null);
    }
}
