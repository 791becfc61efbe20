// Stand-in for the MMS model library's media part (the same media model under this name).
package com.sd.android.mms.model;

import android.content.Context;
import android.net.Uri;

public class MediaPart extends MediaModel {
    public MediaPart(Context context, String contentType, String source, Uri uri, byte[] data) {
        super(context, contentType, source, uri, data);
    }
}
