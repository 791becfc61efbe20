package com.quararex.youni.wine.recorder;

import java.io.File;

public class Config {
    
    /**
     * Base path for recording video and picture.
     */
    public static final String TEMP_MEDIA_STORAGE_PATH = "/mnt/sdcard";

    /**
     * File names of recorded video, pcm and aac file
     */
    public static final String TEMP_MP4_NAME = "output.mp4";

    public static final String TEMP_H264_NAME = "raw.h264";

    public static final String TEMP_YUV_NAME = "raw.yuv";

    public static final String TEMP_PCM_NAME = "raw.pcm";

    public static final String TEMP_AAC_NAME = "raw.aac";

    /**
     * Default record max duration
     */
    public static final int RECORD_MAX_DURATION = 1000 * 30; // 30s
    
    /**
     * Target video frame rate, actual rate depend on setting
     */
    public static final int TARGET_VIDEO_RATE = 15;

    /**
     * Target video resolution when recording video
     */
    public static final int TARGET_VIDEO_RESOLUTION = 480;

    /**
     * Target picture name created by camera
     */
    public static final String TEMP_JPG_NAME = "output.jpg";

    /**
     * Target picture quality
     */
    public static final int JPG_QUALITY = 80;

    /**
     * Bitmap create limit, actual image size depend on resource size
     */
    public static final int BITMAP_MIN_WIDTH = 600;
    public static final int BITMAP_MIN_HEIGHT = 600;
    public static final int BITMAP_MAX_SIZE_LIMIT = 1024 * 1024; // 1M

    /**
     * Bitmap create limit, actual image size depend on resource size
     */
    public static final int THUMB_BITMAP_MIN_WIDTH = 200;
    public static final int THUMB_BITMAP_MIN_HEIGHT = 200;
    public static final int THUMB_BITMAP_MAX_SIZE_LIMIT = 160000; //160K

    /**
     * Preference setting file name
     */
    public static final String WINE_RECORD_PREFERENCE = "wine_record_preference";

    /**
     * Memory pre-allocated to buffer the preview frames for recording.
     */
    public static final long PRE_ALLOC_FRAME_BUFFER_FOR_RECORDING = 5000000L;

    static {
        // The result of mkdirs is ignored; failure only shows up later when files are written.
        new File(TEMP_MEDIA_STORAGE_PATH).mkdirs();
    }
}
