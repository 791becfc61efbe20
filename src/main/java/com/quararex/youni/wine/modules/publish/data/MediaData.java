/*
 * Base for post media, holding local paths and remote URLs for a file and its thumbnail, and
 * mapping them to and from a type-tagged JSON object. toJsonObject writes the shared keys, then
 * the subclass adds its own through writeExtraJson. fromJson reads the tag and creates an
 * ImageData or VideoData. readJson then fills the shared fields before readExtraJson.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaData implements Parcelable {
    
    String filePath;
    
    String thumbPath;
    
    String fileUrl;
    
    String thumbUrl;
    
    abstract void writeExtraJson(JSONObject json);
    
    abstract void readExtraJson(JSONObject json);
    
    abstract int getMediaType();
    
    public abstract boolean hasFileUrl();
    
    public final String getFilePath() {
        return filePath;
    }
    
    /**
     * Null fields are left out rather than written as JSON null.
     */
    final JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getMediaType());
            if (filePath != null) {
                json.put("filePath", filePath);
            }
            if (thumbPath != null) {
                json.put("thumbPath", thumbPath);
            }
            if (fileUrl != null) {
                json.put("fileUrl", fileUrl);
            }
            if (thumbUrl != null) {
                json.put("thumbUrl", thumbUrl);
            }
            writeExtraJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * optString gives "" for missing keys, so a path that was null when written comes back as an
     * empty string, not null.
     */
    final void readJson(JSONObject json) {
        filePath = json.optString("filePath");
        thumbPath = json.optString("thumbPath");
        fileUrl = json.optString("fileUrl");
        thumbUrl = json.optString("thumbUrl");
        readExtraJson(json);
    }
    
    /**
     * Returns null when "type" is missing, not an int, or neither IMAGE nor VIDEO.
     */
    static MediaData fromJson(JSONObject json) {
        try {
            switch (json.getInt("type")) {
                case IMAGE:
                    ImageData image = new ImageData();
                    image.readJson(json);
                    return image;
                case VIDEO:
                    VideoData video = new VideoData();
                    video.readJson(json);
                    return video;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static final int IMAGE = 0;
    
    public static final int VIDEO = 1;
}
