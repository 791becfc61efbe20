/*
 * Static bitmap helpers that decode images from files or content URIs with downsampling to limit
 * memory, correct EXIF rotation, build center-crop and fit transforms sized from dimension
 * resources, save bitmaps as PNG or JPEG, read file metadata and stamp a watermark. The
 * downsampling decoders make two passes over a freshly opened stream: a bounds-only decode to
 * choose inSampleSize, then the real decode. The rotated loaders chain a decoder with the EXIF
 * angle, and saveWatermarkedImage chains loadRotatedBitmap, addWatermark and JPEG compression.
 * Most failures are caught and reported as a null or false result rather than thrown.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.modules.archive.StorageSpace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具类
 */
public class BitmapUtils2 {

    /**
     * Read once when the class is initialized; saveBitmap and loadBitmapFromStorage use it as
     * their directory.
     */
    public final static String storageDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    /**
     * Only the size of bmp is used. The model box here is twice the fixed image-view dimensions,
     * which differs from the modelwidth and modelheight arguments. The matrix centers a
     * cover-scaled source in the model box, then maps the model box onto modelwidth by
     * modelheight, and finally stretches that onto outwidth by outheight.
     */
    public static Matrix createFitMatrix(Bitmap bmp,
            int outwidth, int outheight, int modelwidth, int modelheight) {
        int srcWidth = bmp.getWidth();
        int srcHeight = bmp.getHeight();
        float modelw = AppContext.getInstance().getResources()
                .getDimension(R.dimen.image_view_fix_width) * 2;
        float modelh = AppContext.getInstance().getResources()
                .getDimension(R.dimen.image_view_fix_height) * 2;
        // Taking the larger of the two ratios makes the scaled source cover the model box on both
        // axes, so one axis overflows. Example: a 1000x500 source with a 400x400 box gives s1 0.4
        // and s2 0.8, so scale1 is 0.8.
        float s1 = modelw / srcWidth;
        float s2 = modelh / srcHeight;
        float scale1 = s1 > s2 ? s1 : s2;

        Matrix outMatrix = new Matrix();

        // This translate comes before the scale, so it is in source pixels and trims half the
        // overflow on each side. With the example above, x is -(int)((800-400)/0.8/2) = -250 and y
        // is 0.
        outMatrix.postTranslate(
                -(int) ((srcWidth * scale1 - modelw) / scale1 / 2),
                -(int) ((srcHeight * scale1 - modelh) / scale1 / 2));
        outMatrix.postScale(scale1, scale1);

        // After scaling, the content spans modelw by modelh from the origin; shifting by half the
        // size difference centers it over a modelwidth by modelheight area.
        outMatrix.postTranslate(
                (modelw - modelwidth) / 2 * (-1),
                (modelh - modelheight) / 2 * (-1));

        // The larger ratio again gives cover rather than fit, and scaling about the center of the
        // target area keeps it centered.
        float sm1 = (float) modelwidth / modelw;
        float sm2 = (float) modelheight / modelh;
        float scalem = sm1 > sm2 ? sm1 : sm2;
        outMatrix.postScale(scalem, scalem,
                modelwidth / 2, modelheight / 2);

        // Scaling from the origin with separate x and y factors can change the aspect ratio when
        // the out size is not proportional to the model size.
        outMatrix.postScale((float) outwidth / modelwidth,
                (float) outheight / modelheight, 0, 0);

        int rect2x = Math.round(modelw / scale1);
        int rect2y = Math.round(modelh / scale1);

        return outMatrix;
    }

    /**
     * Crops the largest centered region with the aspect of a box 1.2 times the fixed image-view
     * dimensions and scales it to about that box size. Example: a 1000x500 source with a 240x240
     * box gives scale1 0.48, a crop origin of (250, 0) and a crop size of 500x500, which
     * createBitmap scales to 240x240.
     */
    public static Bitmap cropCenter(Bitmap bmp) {
        int srcWidth = bmp.getWidth();
        int srcHeight = bmp.getHeight();

        float modelw = (float) (AppContext.getInstance().getResources()
                .getDimension(R.dimen.image_view_fix_width) * 1.2);
        float modelh = (float) (AppContext.getInstance().getResources()
                .getDimension(R.dimen.image_view_fix_height) * 1.2);

        float s1 = modelw / srcWidth;
        float s2 = modelh / srcHeight;
        float scale1 = s1 > s2 ? s1 : s2;

        Matrix outMatrix = new Matrix();
        outMatrix.setScale(scale1, scale1);

        // Offsets are in source pixels, half the overflow divided back by the scale; the cast
        // truncates toward zero.
        int rect1x = (int) ((srcWidth * scale1 - modelw) / scale1 / 2);
        int rect1y = (int) ((srcHeight * scale1 - modelh) / scale1 / 2);

        int rect2x = Math.round(modelw / scale1);
        int rect2y = Math.round(modelh / scale1);

        return Bitmap.createBitmap(bmp, rect1x, rect1y, rect2x, rect2y,
                outMatrix, true);
    }

    /**
     * Writes a PNG into storageDir and returns its file Uri, or null on failure.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String fileName) {
        return saveBitmapAsPng(bitmap, fileName, storageDir);
    }

    /**
     * Any existing file with this name is truncated by FileOutputStream. Exceptions are printed
     * and swallowed, and the stream is closed in finally whether or not the write succeeded.
     */
    private static Uri saveBitmapAsPng(Bitmap bitmap, String fileName,
            String dirName) {
        FileOutputStream fOut = null;
        Uri uri = null;
        try {
            File photoFile = new File(dirName, fileName);
            fOut = new FileOutputStream(photoFile);
            // The Uri is set only when the compress call succeeds, so a failed write returns null.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                uri = Uri.fromFile(photoFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uri;
    }

    /**
     * JPEG at quality 80. Returns the file Uri on success and null on any failure.
     */
    public static Uri saveBitmapAsJpeg(Bitmap bitmap, String fileName,
            String dirName) {
        FileOutputStream fOut = null;
        Uri uri = null;
        try {
            File photoFile = new File(dirName, fileName);
            fOut = new FileOutputStream(photoFile);
            uri = Uri.fromFile(photoFile);
            // compress returns false on failure, and no Uri is returned then. The card state and
            // free space are then checked so the user can be shown a toast.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut)) {
                uri = null;
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    AppContext.showToast(R.string.sdcard_exception_toast, Toast.LENGTH_SHORT);
                }
                if (StorageSpace.availableBytes() == 0) {
                    AppContext.showToast(R.string.sdcard_full_toast, Toast.LENGTH_SHORT);
                }
            }
        } catch (IOException e) {
            // Only the stream constructor in the try block declares IOException, so uri is still
            // null on this path; the boolean from isNoSpaceError is not used here.
            SdCardUtil.isNoSpaceError(e);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uri;
    }

    /**
     * Decodes at full size in RGB_565 (two bytes per pixel, no alpha). A missing file,
     * out-of-memory or any other exception all yield null without logging.
     */
    public static Bitmap loadBitmapFile(String fileName, String dirName) {
        InputStream in = null;
        Bitmap b = null;
        File bitmapFile = new File(dirName, fileName);
        try {
            in = new FileInputStream(bitmapFile);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            b = BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return b;
    }

    /**
     * Goes through the content resolver with a file Uri, so decodeSampledBitmap's pixel cap
     * applies.
     */
    public static Bitmap loadBitmapFromStorage(Context context, int maxNumOfPixels, String fileName) {
        Uri uri = Uri.fromFile(new File(storageDir + File.separator + fileName));
        return decodeSampledBitmap(context, maxNumOfPixels, uri);
    }

    /**
     * Rotation is read from uri.getPath(), so it is found only when that path is a readable file;
     * otherwise the bitmap is returned as decoded.
     */
    public static Bitmap loadRotatedBitmap(Context context, int maxNumOfPixels, Uri uri) {
        Bitmap bitmap = decodeSampledBitmap(context, maxNumOfPixels, uri);
        int rotation = AttachmentHelper.getExifRotation(uri.getPath());
        if ((bitmap != null) && (rotation != 0)) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            // The source is recycled only when createBitmap returned a different object, so the
            // bitmap handed back is never a recycled one.
            if (!rotatedBitmap.equals(bitmap)) {
                bitmap.recycle();
            }
            bitmap = rotatedBitmap;
        }
        return bitmap;
    }
    
    /**
     * Same as loadRotatedBitmap, but sized to the view through decodeScaledBitmap instead of a
     * pixel cap.
     */
    public static Bitmap loadRotatedBitmapSized(Context context, int viewWidth, int viewHeight, Uri uri) {
        Bitmap bitmap = decodeScaledBitmap(context, viewWidth, viewHeight, uri);
        int rotation = AttachmentHelper.getExifRotation(uri.getPath());
        if ((bitmap != null) && (rotation != 0)) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            if (!rotatedBitmap.equals(bitmap)) {
                bitmap.recycle();
            }
            bitmap = rotatedBitmap;
        }
        return bitmap;
    }

    /**
     * 图片压缩处理
     */
    public static Bitmap decodeSampledBitmap(Context context, int maxNumOfPixels, Uri uri) {
        // Downsamples by powers of two until the pixel count is no more than maxNumOfPixels,
        // decoding in RGB_565. Returns null on a missing Uri, out-of-memory or any other
        // exception.
        InputStream imageStream = null;
        Bitmap b = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            imageStream = context.getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // With inJustDecodeBounds this returns no bitmap but fills outWidth and outHeight. The
            // stream has been consumed, so it is closed and reopened before the real decode.
            BitmapFactory.decodeStream(imageStream, null, options);

            int sampleSize = 1;
            int numOfPixels = options.outWidth * options.outHeight;

            // Each doubling of sampleSize quarters the pixel count. Example: 4000x3000 is
            // 12,000,000 pixels; with a cap of 2,000,000 it goes to 3,000,000 at sample 2, then
            // 750,000 at sample 4, where the loop stops.
            while (numOfPixels > maxNumOfPixels) {
                numOfPixels = numOfPixels >> 2;
                sampleSize = sampleSize << 1;
            }
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            // A new stream is required because the first one was read to the end and closed.
            imageStream = context.getContentResolver().openInputStream(uri);
            b = BitmapFactory.decodeStream(imageStream, null, options);
            if (null != b) {
                b.getWidth();
                b.getHeight();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            b = null;
        } catch (OutOfMemoryError ex) {
            b = null;
        } catch (Exception ex) {
            b = null;
        } finally {
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * 图片压缩处理
     */
    private static Bitmap decodeScaledBitmap(Context context, int width, int height, Uri uri) {
        // Picks an inSampleSize near the image-to-view ratio, taking the smaller of the two
        // rounded axis ratios so the tighter axis is not shrunk too far.
        InputStream imageStream = null;
        Bitmap b = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            imageStream = context.getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeStream(imageStream, null, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            
            // Example: a 4000x3000 image for a 1080x1920 view gives round(3.70)=4 and
            // round(1.56)=2, so the sample is 2 and the decode is about 2000x1500.
            int scaleWidth = Math.round((float) options.outWidth / width);
            int scaleHeight = Math.round((float) options.outHeight / height);
            
            int scaleFactor = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;

            // A ratio that rounds to 0, for an image under half the view size, falls back to 1,
            // since inSampleSize must be at least 1 to take effect.
            int sampleSize = scaleFactor > 0 ? scaleFactor : 1;
            
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            imageStream = context.getContentResolver().openInputStream(uri);
            b = BitmapFactory.decodeStream(imageStream, null, options);
            if (null != b) {
                b.getWidth();
                b.getHeight();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            b = null;
        } catch (OutOfMemoryError ex) {
            b = null;
        } catch (Exception ex) {
            b = null;
        } finally {
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * File.lastModified returns 0 for a missing file, so the epoch is formatted in that case
     * rather than an error.
     */
    public static String getFileTimestamp(String filepath) {
        File f = new File(filepath);
        long timestamp = f.lastModified();
        return TimeFormatter.formatDate(timestamp) + " " + TimeFormatter.formatTime(timestamp);
    }

    /**
     * For a freshly opened FileInputStream, available gives the remaining bytes, which is the file
     * size; the shift divides by 1024 rounding down, so 5000 bytes gives "4kb". Returns null if
     * the file cannot be opened.
     */
    public static String getFileSizeKb(String filepath) {
        int filesize = 0;
        File f = new File(filepath);
        FileInputStream in = null;
        String s = null;
        try {
            in = new FileInputStream(f);
            filesize = in.available();
            s = (filesize >> 10) + "kb";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Reads only the header bounds and formats them as width "x" height; returns null only when
     * the file cannot be opened.
     */
    public static String getImageDimensions(String filepath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        File f = new File(filepath);
        InputStream in = null;
        String s = null;
        try {
            in = new FileInputStream(f);
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            s = opts.outWidth + "x" + opts.outHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Downsamples only when both sides exceed the target, using the smaller floor ratio. Example:
     * 3000x2000 for 800x600 gives ratios 3 and 3, so sample 3; 1000x2000 for the same target gives
     * ratios 1 and 3, so sample 1.
     */
    public static Bitmap decodeSampledFile(int width, int height, String filepath) {
        Bitmap b = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        File f = new File(filepath);
        InputStream imageStream = null;

        try {
            imageStream = new FileInputStream(f);
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeStream(imageStream, null, options);

            int w = 0;
            int h = 0;

            w = options.outWidth;
            h = options.outHeight;
            int sampleSize = 1;

            // Zero bounds mean the header could not be read; the early return still runs finally,
            // which closes the stream.
            if (w != 0 && h != 0) {
                if (w > width && h > height) {
                    int scaleW = w / width;
                    int scaleH = h / height;
                    sampleSize = scaleW <= scaleH ? scaleW : scaleH;
                }
            } else {
                return null;
            }

            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            imageStream = new FileInputStream(f);
            b = BitmapFactory.decodeStream(imageStream, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * 获得照片被旋转的角度
     */
    public static int readExifRotation(String filePath) {
        // Starting at -1 means an unreadable file or a missing orientation tag maps to 0 degrees.
        int orientation = -1;
        try {
            String filepathMessage = "filepath = " + filePath;
            DebugLog.log();
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            String orientationMessage = "orientation = " + orientation;
            DebugLog.log();
        } catch (IOException e) {
            DebugLog.log();
        }

        int retVal = 0;
        // Only the three pure rotation orientations map to an angle; mirrored, transposed and
        // normal orientations all fall through to 0.
        switch (orientation) {
        case(ExifInterface.ORIENTATION_ROTATE_90):
            retVal = 90;
            break;
        case(ExifInterface.ORIENTATION_ROTATE_180):
            retVal = 180;
            break;
        case(ExifInterface.ORIENTATION_ROTATE_270):
            retVal = 270;
            break;
        default:
            retVal = 0;
        }
        return retVal;
    }

    /**
     * 添加水印
     */
    private synchronized static Bitmap overlayBitmap(Bitmap dst, Bitmap overlay) {
        // Draws overlay 12 pixels from the left edge and 12 from the bottom, but only when it fits
        // inside dst on both axes; otherwise dst is returned unchanged. The locals are named
        // oddly: dbw holds the height of dst.
        if (dst != null) {
            if (overlay != null) {
                Canvas mCanvas = new Canvas();
                int dbw = dst.getHeight();
                int dw = dst.getWidth();
                int vw = overlay.getWidth();
                int vh = overlay.getHeight();
                if (!(dw < vw || dbw < vh)) {
                    int xOffset = 12;
                    // Example: a dst height of 800 with an overlay height of 100 gives 688. With a
                    // height of 105 the result is -7, so the overlay is centered instead at
                    // (105-100)>>1 = 2.
                    int yOffset = dbw - vh - xOffset;
                    if (yOffset < 0) {
                        int ddh = dbw - vh;
                        if (ddh > 0) {
                            yOffset = ddh >> 1;
                        } else {
                            yOffset = 0;
                        }
                    }

                    Paint p = new Paint();
                    Bitmap b = null;
                    // The copy is ARGB_8888 whatever the config of dst, so alpha in the overlay is
                    // kept.
                    b = Bitmap.createBitmap(dw, dbw, Bitmap.Config.ARGB_8888);
                    mCanvas.setBitmap(b);
                    mCanvas.drawBitmap(dst, 0, 0, p);
                    mCanvas.drawBitmap(overlay, xOffset, yOffset, p);
                    // The caller's bitmap is recycled here, so whenever a different bitmap comes
                    // back the original must not be used again.
                    dst.recycle();
                    dst = b;
                }
            }
        }
        return dst;
    }

    /**
     * 添加水印
     */
    public static Bitmap addWatermark(Context c, Bitmap src, int resId) {
        // Here dst is the decoded watermark resource and src the photo. If the resource cannot be
        // decoded, src is returned as is; the watermark bitmap is recycled after drawing.
        Resources r = c.getResources();
        Bitmap dst = BitmapFactory.decodeResource(r, resId);
        if (dst != null) {
            Bitmap pic = overlayBitmap(src, dst);
            dst.recycle();
            return pic;
        }
        return src;
    }
    

    /**
     * 对图片添加水印
     */
    public static boolean saveWatermarkedImage(Context context, String inputPath, String outputPath, int watermarkId) {
        File inputFile = new File(inputPath);
        Uri inputUri = Uri.fromFile(inputFile);
        // The pixel budget is one screen's worth, for example 1080x1920 = 2,073,600 pixels.
        int maxNumOfPixels = context.getResources().getDisplayMetrics().widthPixels 
                * context.getResources().getDisplayMetrics().heightPixels;
        Bitmap inputBitmap = BitmapUtils2.loadRotatedBitmap(context, maxNumOfPixels, inputUri);
        if (inputBitmap != null) {
            // R.drawable.watermark is the image drawn, whatever is passed as watermarkId.
            Bitmap outputBitmap = BitmapUtils2.addWatermark(context, inputBitmap, R.drawable.watermark);
            // A different object means the watermark was drawn and overlayBitmap has already
            // recycled inputBitmap. The same object means nothing was drawn.
            if (inputBitmap != outputBitmap) {
                boolean saved = false;
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(outputPath);
                    // The return value of compress is returned, so false is returned if
                    // encoding fails.
                    saved = outputBitmap.compress(Bitmap.CompressFormat.JPEG , 80, fOut);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    // Returning from inside try still runs finally, so the stream is closed.
                    return false;
                } finally {
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The watermarked bitmap is recycled once written, whether or not compression
                // succeeded.
                if (outputBitmap != null) {
                    outputBitmap.recycle();
                }
                return saved;
            } else {
                // No watermark was drawn, so the decoded input is released and the call reports
                // failure.
                inputBitmap.recycle();
                return false;
            }
        } else { 
            return false;
        }
    }

}
