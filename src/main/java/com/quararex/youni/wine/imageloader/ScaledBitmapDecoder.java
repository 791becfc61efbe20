/*
 * Decodes an image file downsampled against a size limit, reading the bounds first without
 * allocating pixels.
 */
package com.quararex.youni.wine.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ScaledBitmapDecoder {
    
    public static Bitmap decodeSampled(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        
        final int imgHeight = options.outHeight;
        final int imgWidth = options.outWidth;
        
        int max = 1024;
        // Images with any side under 600 px get the looser 2048 limit.
        if (imgWidth<600 || imgHeight<600) {
            max = 2048;
        }
        
        if (imgWidth>max || imgHeight>max) {
            final int ratioHeight = Math.round((float)imgHeight / (float)max);
            final int ratioWidth = Math.round((float)imgWidth / (float)max);
            // The larger rounded ratio wins, e.g. 4000x3000 with limit 1024 gives round(2.93)=3
            // and round(3.91)=4, so the sample size is 4.
            options.inSampleSize = ratioHeight > ratioWidth ? ratioHeight : ratioWidth;
        } else {
            options.inSampleSize = 1;
        }
        
        options.inJustDecodeBounds = false;
        
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        
        return bitmap;
    }
}
