package com.quararex.sdw.woa.util;

import android.content.Context;

import com.quararex.sdw.woa.sdcard.SdCardData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The data file on the sdcard that survives the app's own data.
 */
public final class DataFileUtil {

    /**
     * The carrier id kept in the sdcard data, or null.
     */
    public static String readCarrierId(Context context) {
        try {
            String data = SdCardData.readSdCardData(false);
            if (StringUtil.isNullOrEmpty(data)) {
                return null;
            }
            return new JSONObject(data).optString("carriersId", null);
        } catch (Exception e) {
            Logger.errorLog("DataFileUtil", "readCarrierId:" + e.getMessage());
            return null;
        }
    }

    public static void saveToFile(String data, File file) throws IOException {
        if (file == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
