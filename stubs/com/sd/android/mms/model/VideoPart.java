// Stand-in for the MMS model library's video part.
package com.sd.android.mms.model;

import android.content.Context;
import android.net.Uri;

public class VideoPart extends MmsPart {
    public VideoPart(Context context, String contentType, String source, Uri uri, byte[] data) {
        super(context, contentType, source, uri, data);
    }
}
