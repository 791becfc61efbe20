/*
 * Writes a bitmap as a full-quality PNG into a "desktop" folder under FileUtils2.baseDir, named by
 * a random UUID so each call creates a new file. Returns that file, or null when the bitmap is
 * null or writing fails.
 */
package com.quararex.youni.modules.sprite.setting;

import android.graphics.Bitmap;

import com.quararex.youni.utils.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.UUID;

public final class PortraitFileSaver {

    public static File saveToDesktopDir(Bitmap bmp) {
        File portraitFile = null;
        if (bmp != null) {
            String path = FileUtils2.baseDir + "/" + "desktop";
            File desktopDir = new File(path);
            // The mkdirs result is not checked. If the folder cannot be made, opening the stream
            // throws, and the catch leaves the result null.
            if (!desktopDir.exists()) {
                desktopDir.mkdirs();
            }

            String filename = UUID.randomUUID().toString();

            File file = new File(desktopDir, filename);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                portraitFile = file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return portraitFile;
    }

}
