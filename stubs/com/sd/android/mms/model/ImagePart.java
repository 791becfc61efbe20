// Stand-in for the MMS model library's image part.
package com.sd.android.mms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class ImagePart extends MmsPart {
    public ImagePart(Context context, String contentType, String source, Uri uri, byte[] data) {
        super(context, contentType, source, uri, data);
    }

    /** Decodes the image each call; null when its bytes can't be had or decoded. */
    public Bitmap getBitmap() {
        byte[] bytes = getData();
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
