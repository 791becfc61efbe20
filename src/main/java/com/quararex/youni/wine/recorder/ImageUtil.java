/*
 * Static helpers for still images: building bitmaps from int pixel arrays, saving a bitmap as a
 * JPEG file, reading and writing the EXIF orientation tag as a rotation in degrees, resolving a
 * file or content Uri to a filesystem path, and decoding a Uri under a pixel-count cap. The
 * methods share no state and can be called in any order. Most I/O failures are caught and logged
 * or dropped, so callers learn of them only through return values such as false, 0 or null. The
 * orientation getter and setter use the same 0/90/180/270 mapping, so a degree written by one
 * reads back unchanged through the other.
 */
package com.quararex.youni.wine.recorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
    /**
     * The ints are read as packed ARGB colours, as Bitmap.createBitmap takes them; only the stored
     * config is RGB_565, which drops alpha and reduces colour depth. The buffer must hold at least
     * width*height entries.
     */
    public static Bitmap createBitmapFromRGB565(int[] buffer, int width, int height) {
        return Bitmap.createBitmap(buffer, width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Same input as above, but the bitmap keeps 8 bits per channel, including alpha.
     */
    public static Bitmap createBitmapFromARGB(int[] buffer, int width, int height) {
        return Bitmap.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * @param path target file
     * @return saved or not
     */
    public static boolean saveBitmapAsFile(Bitmap bitmap, String path){
        File file = new File(path);
        boolean saved = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality is 80 of 100. saved becomes true only when compress reports success, so a
            // failed encode returns false even though the file was already opened, and therefore
            // truncated, by the stream constructor.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
                fos.flush();
                saved = true;
            }
        } catch (Exception e) {
        }
        finally {
            // Runs on every path; fos is null only when the FileOutputStream constructor threw.
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    /**
     * Maps only the three pure rotations to degrees. A missing tag (the -1 default), an unreadable
     * file, NORMAL and the flip or transpose orientations all give 0.
     */
    public static int getImageRotateDegree(String path){
        int exif = -1;
        try {
            ExifInterface getExif = new ExifInterface(path);
            exif = getExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int degree = 0;
        switch (exif) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            degree = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            degree = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            degree = 270;
            break;
        case ExifInterface.ORIENTATION_NORMAL:
        default:
            break;
        }
        return degree;
    }

    /**
     * Inverse of getImageRotateDegree: any degree other than 90, 180 or 270, such as -90 or 360,
     * is written as NORMAL. If EXIF cannot be opened, the method only logs and writes nothing.
     */
    public static void saveImageRotateDegree(String path, int degree) {
        ExifInterface getExif = null;
        try {
            getExif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation;
        
        switch (degree) {
        case 90:
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
            break;
        case 180:
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
            break;
        case 270:
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
            break;
        case 0:
        default:
            orientation = ExifInterface.ORIENTATION_NORMAL;
            break;
        }
        if (null != getExif) {
            // EXIF attributes are strings, so the constant is stored as its decimal text;
            // saveAttributes then rewrites the file in place.
            getExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation + "");
            try {
                getExif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * @param Uri file or content uri of the image
     * @return null if not got
     */
    public static String getImagePathFromUri(Context context, Uri Uri) {
        // Only the file and content schemes are handled; any other scheme, or a null scheme,
        // returns null.
        String path = null;
        String scheme = Uri.getScheme();
        if ("file".equals(scheme)) {
            path = Uri.getPath();
        } else if ("content".equals(scheme)) {
            // For content Uris the path is the MediaStore DATA column of the first row; a null
            // cursor or an empty result leaves path null.
            String[] 
            cursorCols = new String[]{MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Uri, cursorCols, null, null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }

    /**
     * @param Uri image to load
     * @param maxPixels upper limit on the decoded pixel count
     * @return null if failed
     */
    public static Bitmap loadBitmapWithSizeLimitation(Context context, Uri Uri, int maxPixels) {
        InputStream is = null;
        BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
        Bitmap bmp = null;
        try {
            is = context.getContentResolver().openInputStream(Uri);
            // The first pass decodes only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            boundsOpts.inJustDecodeBounds = true;
            boundsOpts.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeStream(is, null, boundsOpts);
            int inSampleSize = 1;
            // Each doubling of inSampleSize halves both sides, so the count is quartered per step.
            // Example: 4000x3000 = 12,000,000 with maxPixels 1,000,000 goes 12M, 3M, 750K, giving
            // inSampleSize 4 and about 1000x750.
            int pixels = boundsOpts.outWidth * boundsOpts.outHeight;
            while (pixels > maxPixels) {
                pixels = pixels >> 2;
                inSampleSize = inSampleSize << 1;
            }
            boundsOpts.inJustDecodeBounds = false;
            boundsOpts.inSampleSize = inSampleSize;
            // The stream is reopened because the bounds pass has consumed it.
            if (null != is) {
                is.close();
            }
            is = context.getContentResolver().openInputStream(Uri);
            // The second pass applies the sample size; the RGB_565 preference set for the bounds
            // pass still applies here.
            bmp = BitmapFactory.decodeStream(is, null, boundsOpts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // An unopenable Uri returns null at once; the finally block still closes any open
            // stream.
            return null;
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding gives null instead of crashing; the other
            // exceptions below also leave bmp null.
            bmp = null;
        } catch (Exception e) {
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }
}
