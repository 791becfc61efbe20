/*
 * Prepares local media for publishing. compressForUpload shrinks large photos by power-of-two
 * sampling and writes rotation into the pixels. createThumbnail samples the same way with a
 * smaller area limit and does not rotate. Both write into the image directory under a name that
 * createOutputFile derives from an MD5 hash of the source path. resolveOutputPath moves the two
 * fixed capture files under /mnt/sdcard into the image or video directory through copyFile, which
 * deletes the source after a successful copy. The two compress methods fall back to the input path
 * whenever no work is needed or a step fails.
 */
package com.quararex.youni.wine.modules.publish;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.quararex.qp.api3.StreamUtils;
import com.quararex.youni.wine.recorder.ImageUtil;
import com.quararex.youni.wine.storage.StoragePaths;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 发布时的图片压缩类
 */
public final class ImageCompressor {

    /** 图片像素数不得大于1M */
    private static final int IMAGE_MAX_SIZE = 1024 * 1024;

    /**
     * Returns a path that may be uploaded: the input when no resize or rotation is needed or any
     * step fails, otherwise a new file in the image directory.
     */
    public static String compressForUpload(String filePath) {
        // Files already under the image directory were produced here earlier and are not processed
        // again.
        if (filePath.contains(StoragePaths.imageDir)) {
            // already compressed file.
            return filePath;
        }
        
        // Stays null if decoding fails or runs out of memory, and the later null check then skips
        // saving, so the input path is returned.
        Bitmap bitmap = null;
        
        // 先获得角度
        int degree = ImageUtil.getImageRotateDegree(filePath);
        
        // 再进行压缩
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With bounds-only decoding, decodeFile fills only outWidth and outHeight and allocates no
        // pixels, so large photos can be measured cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // For a file BitmapFactory cannot read, both sizes are -1, so the area is 1 and no
        // sampling is chosen.
        int width = options.outWidth;
        int height = options.outHeight;
        // Halves each side until the area is at most 1M pixels or a side would reach 600. For
        // 4000x3000: 12M to 3M to 750K pixels, so inSampleSize is 4, giving 1000x750.
        int area = width * height;
        int inSampleSize = 1;
        while (area > IMAGE_MAX_SIZE && width > 600 && height > 600) {
            area = area >> 2;
            width = width >> 1;
            height = height >> 1;
            inSampleSize = inSampleSize << 1;
        }
        // Even without downscaling, a rotated photo is decoded and re-saved so the pixels carry
        // the orientation.
        if (inSampleSize != 1 || degree != 0) {
            // The same Options object is reused for the real decode. The loop only ever doubles
            // inSampleSize, so it is always a power of two, as the decoder expects.
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                // Only positive angles are rotated. A negative degree still passes the earlier
                // check, so the image is decoded and re-saved without rotation.
                if (degree > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    Bitmap resultBitmap = null;
                    try {
                        // With a rotation of 90 or 270, the sides swap. For example, a 1000x750
                        // bitmap becomes 750x1000. The filter flag smooths the resampled pixels.
                        resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    // The source bitmap is recycled before the null check so it is freed even if
                    // rotation ran out of memory.
                    bitmap.recycle();
                    bitmap = resultBitmap;
                    if (bitmap == null) {
                        return filePath;
                    }
                }
                // The output name comes from the source path, so compressing the same file again
                // overwrites the earlier output.
                File outputFile = createOutputFile(filePath, false);
                if (outputFile != null) {
                    String outputFilePath = outputFile.getAbsolutePath();
                    // The bitmap is recycled right after the save attempt, whether or not the save
                    // succeeded. After this point it must not be used.
                    boolean success = ImageUtil.saveBitmapAsFile(bitmap, outputFilePath);
                    bitmap.recycle();
                    if (success) {
                        // 如果保存失败，还是返回原有的文件
                        filePath = outputFilePath;
                    }
                }
            }
        }
        return filePath;
    }
    
    /**
     * 创建缩略图,现在统一缩略图大小为400*400
     * @param filePath
     * @return
     */
    public static String createThumbnail(String filePath) {
        // Thumbnails use the same halving loop with a limit of 160000 pixels and a 200-pixel
        // minimum side. For 1200x900, the area goes from 1,080,000 to 270,000 and then to 67,500,
        // so inSampleSize is 4 and the thumbnail is 300x225.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int area = width * height;
        int inSampleSize = 1;
        // 缩略图最大为160000,即400*400
        int maxAreaSize = 160000;
        int miniWidth = 200;
        int miniHeight = 200;
        while (area > maxAreaSize && width > miniWidth && height > miniHeight) {
            area = area >> 2;
            width = width >> 1;
            height = height >> 1;
            inSampleSize = inSampleSize << 1;
        }
        Bitmap bitmap = null;
        // An image already within the thumbnail limits is not copied, so the caller gets the
        // original path back as its thumbnail. No rotation is applied here.
        if (inSampleSize != 1) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                // The thumbnail flag selects a different suffix, so the thumbnail and the upload
                // copy of one source file never share a name.
                File outputFile = createOutputFile(filePath, true);
                if (outputFile != null) {
                    String outputFilePath = outputFile.getAbsolutePath();
                    boolean success = ImageUtil.saveBitmapAsFile(bitmap, outputFilePath);
                    bitmap.recycle();
                    if (success) {
                        // 如果保存失败，还是返回原有的文件
                        filePath = outputFilePath;
                    }
                }
            }
        }
        return filePath;
    }
    
    /**
     * 创建输出文件
     * @param filePath - 　源文件路径，用来计算目标文件名
     * @return 目标文件
     */
    private static File createOutputFile(String filePath, boolean isThumbnail) {
        File outputFile = null;
        // An empty or null path yields a null file. Both callers then skip saving and keep the
        // original path.
        if (TextUtils.isEmpty(filePath)) {
        } else {
            File tmpFile = null;
            File imageDirFile = new File(StoragePaths.imageDir);
            if(!imageDirFile.exists()){
                imageDirFile.mkdirs();
            }
            // The hash is taken over the path string, not the file contents. Two different files
            // reached through the same path therefore map to the same output name.
            String name = DigestUtils.md5Hex(filePath);
            String thumbnail = "_pthumb";
            String original = "_pimage";
            //如果是缩略图和普通图区分命名
            if (isThumbnail) {
                tmpFile = new File(imageDirFile, name+thumbnail);
            } else {
                tmpFile = new File(imageDirFile, name+original);
            }
            outputFile = tmpFile;
        }
        return outputFile;
    }
    
    /**
     * 本地图片才需要处理，否则直接返回即可
     */
    public static String resolveOutputPath(int mediaType, String path) {
        String outputPath = null;
        // Only the exact paths /mnt/sdcard/output.mp4 and /mnt/sdcard/output.jpg are relocated.
        // Null and every other path are returned unchanged.
        if (null == path ||
                (!("/mnt/sdcard" + File.separator + "output.mp4").equals(path) && !("/mnt/sdcard" + File.separator + "output.jpg").equals(path))) {
            outputPath = path;
        } else {
            // Media type 1 copies into the image directory and 2 into the video directory. Any
            // other value leaves the result null, even for a matching path.
            switch (mediaType) {
            case 1: { // image
                File tmpFile = null;
                File imageDirFile = new File(StoragePaths.imageDir);
                if (!imageDirFile.exists()) {
                    imageDirFile.mkdirs();
                }
                // The new name is the current time in milliseconds, so two calls within the same
                // millisecond target the same file.
                String photoPath = StoragePaths.imageDir + File.separator + System.currentTimeMillis() + ".jpg";
                tmpFile = new File(photoPath);
                File srcFile = new File(path);
                // On success the capture file is moved, because copyFile deletes the source. On
                // failure the method returns null, not the input path.
                if (copyFile(srcFile, tmpFile)) {
                    outputPath = tmpFile.getAbsolutePath();
                }
                break;
            }
            case 2: { // video
                File tmpFile = null;
                File videoDirFile = new File(StoragePaths.videoDir);
                if (!videoDirFile.exists()) {
                    videoDirFile.mkdirs();
                }
                String photoPath = StoragePaths.videoDir + File.separator + System.currentTimeMillis() + ".mp4";
                tmpFile = new File(photoPath);
                File srcFile = new File(path);
                if (copyFile(srcFile, tmpFile)) {
                    outputPath = tmpFile.getAbsolutePath();
                }
                break;
            }
            }
        }
        return outputPath;
    }
    /**
     * 移动文件，采用文件流进行文件移动
     * @param fromFile 源文件
     * @param toFile   目标文件
     * @return 成功与否
     */
    public static boolean copyFile(File fromFile, File toFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean copied = false;
        // The inner try/finally closes both streams and deletes the source before the outer catch
        // logs any error. The finally runs even after the return true below.
        try {
            try {
                fis = new FileInputStream(fromFile);
                fos = new FileOutputStream(toFile);
                StreamUtils.copyStream(fis, fos);
                // copied is set before returning so the finally block knows the copy finished and
                // deletes the source. An IOException from either close replaces the pending true
                // with false and skips that delete.
                copied = true;
                return true;
            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (copied) {
                    // The delete result is ignored, so a source that cannot be removed is left in
                    // place while true is still returned.
                    fromFile.delete();
                }
            }
        } catch (FileNotFoundException e1) {
            // This is reached when the source cannot be opened or the target cannot be created.
            // Nothing is deleted and false is returned.
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
