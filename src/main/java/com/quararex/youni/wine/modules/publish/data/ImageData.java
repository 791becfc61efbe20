/*
 * Describes one image chosen for a post: its local file and thumbnail paths, remote URLs, pixel
 * sizes and whether it is a GIF. The path constructor marks GIFs. readImageSizes then compresses
 * non-GIF images, makes a thumbnail and measures both files. Once setRemoteUrls has given the
 * remote URLs, cacheFiles places the local files in the cache under those URLs. fillPostPayload
 * hands a WineMedia either the remote URLs or the local paths plus a size JSON. The Parcel and
 * JSON hooks carry the same fields.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.wine.imageloader.ImageLoader;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.modules.publish.ImageCompressor;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.quararex.youni.wine.widget.gif.GifUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageData extends MediaData {
    
    /**
     * Only this type is compressed in readImageSizes; GIFs keep their original file.
     */
    private static final int TYPE_IMAGE = 0;
    
    private static final int TYPE_IMAGE_GIF = 1;
    
    /**
     * Pixel size of the file at filePath once readImageSizes has measured it.
     */
    public int width;

    public int height;

    /**
     * Pixel size of the file at thumbPath, measured the same way.
     */
    public int thumbWidth;

    public int thumbHeight;
    
    public int imageType;

    public ImageData() {
        super();
    }
    
    /**
     * Both paths start at the original file; readImageSizes later replaces them.
     */
    ImageData(String path) {
        this.filePath = path;
        this.thumbPath = path;
        imageType = GifUtils.isGifFile(path) ? TYPE_IMAGE_GIF : TYPE_IMAGE;
    }

    /**
     * For non-GIFs, filePath is swapped for the compressed file before measuring, so width and
     * height describe that file, not the original. inJustDecodeBounds reads only the header
     * without allocating a bitmap. If a file cannot be decoded, BitmapFactory reports -1 as its
     * sizes.
     */
    public final void readImageSizes() {
        if (imageType == TYPE_IMAGE) {
            filePath = ImageCompressor.compressForUpload(filePath);
        }
        thumbPath = ImageCompressor.createThumbnail(filePath);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        width = opts.outWidth;
        height = opts.outHeight;

        // A fresh Options object keeps values from the first decode from carrying over.
        opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbPath, opts);
        thumbWidth = opts.outWidth;
        thumbHeight = opts.outHeight;
    }

    /**
     * Needs fileUrl and thumbUrl set first, because the cache file names come from them. Each file
     * is handled separately. If the local file does not exist, it is neither cached nor
     * redirected.
     */
    public final void cacheFiles(Context context) {
        File thumbCache = MediaFileUtils.getUrlCacheFile(thumbUrl);
        File thumbFile = new File(thumbPath);
        if (thumbFile.exists()) {
            // "_pthumb" files are moved into the cache first; others, or a failed move, are copied
            if (thumbPath != null && thumbPath.endsWith("_pthumb") ? !ImageCompressor.copyFile(thumbFile, thumbCache) : true) {
                FileUtils2.copyFile(thumbPath, thumbCache.getName(), thumbCache.getParent());
            }
            ImageLoader.redirect(thumbUrl, thumbPath);
        }
        File fileCache = MediaFileUtils.getUrlCacheFile(fileUrl);
        File file = new File(filePath);
        if (file.exists()) {
            // same for "_pimage" files
            if (filePath != null && filePath.endsWith("_pimage") ? !ImageCompressor.copyFile(file, fileCache) : true) {
                FileUtils2.copyFile(filePath, fileCache.getName(), fileCache.getParent());
            }
            ImageLoader.redirect(fileUrl, filePath);
        }
    }

    /**
     * hasFileUrl, cacheFiles and fillPostPayload all depend on these two values.
     */
    public final void setRemoteUrls(String url, String thumbUrl) {
        this.fileUrl = url;
        this.thumbUrl = thumbUrl;
    }
    
    /**
     * Sets the sizes directly instead of measuring them through readImageSizes.
     */
    public final void setSizes(int imgWidth, int imgHeight, int thumbWidth, int thumbHeight) {
        this.width = imgWidth;
        this.height = imgHeight;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
    }

    /**
     * With a non-empty fileUrl, only the two URLs are set and no parameter is attached. Otherwise
     * the local paths are set, and the sizes and imageType go in as a JSON parameter string.
     */
    public final void fillPostPayload(WineMedia media) {
        if (hasFileUrl()) {
            media.contentResourceUrl = fileUrl;
            media.contentThumbnailUrl = thumbUrl;
        }
        else {
            media.contentResourceUrl = filePath;
            media.contentThumbnailUrl = thumbPath;
            
            JSONObject json = new JSONObject();
            try {
                json.put("width", width);
                json.put("height", height);
                json.put("thumbWidth", thumbWidth);
                json.put("thumbHeight", thumbHeight);
                json.put("imageType", imageType);
                media.setParameter(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final String getFileUrl() {
        return fileUrl;
    }

    public final String getLocalPath() {
        return filePath;
    }

    public final String getThumbnailUrl() {
        return thumbUrl;
    }
    
    /**
     * MediaData.toJsonObject writes this as "type", and fromJson matches it to rebuild an
     * ImageData.
     */
    @Override
    final int getMediaType() {
        return MediaData.IMAGE;
    }
    
    @Override
    public final boolean hasFileUrl() {
        return !TextUtils.isEmpty(fileUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(thumbPath);
        dest.writeString(fileUrl);
        dest.writeString(thumbUrl);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(thumbWidth);
        dest.writeInt(thumbHeight);
        dest.writeInt(imageType);
    }

    public static final Parcelable.Creator<ImageData> CREATOR
            = new Parcelable.Creator<ImageData>() {
        
        @Override
        public ImageData createFromParcel(Parcel source) {
            return new ImageData(source);
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };
    
    private ImageData(Parcel in) {
        filePath = in.readString();
        thumbPath = in.readString();
        fileUrl = in.readString();
        thumbUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        thumbWidth = in.readInt();
        thumbHeight = in.readInt();
        imageType = in.readInt();
    }
    
    @Override
    final void writeExtraJson(JSONObject json) {
        try {
            json.put("width", width);
            json.put("height", height);
            json.put("thumbWidth", thumbWidth);
            json.put("thumbHeight", thumbHeight);
            json.put("imageType", imageType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    final void readExtraJson(JSONObject json) {
        try {
            width = json.getInt("width");
            height = json.getInt("height");
            thumbWidth = json.getInt("thumbWidth");
            thumbHeight = json.getInt("thumbHeight");
            imageType = json.getInt("imageType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
