package com.quararex.youni.dualsim;

import android.content.Context;
import android.os.Environment;

import com.quararex.youni.AppContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts the JAR file from asset to the app's files directory.
 */
public class JarExtractor {

    private static final String TAG = JarExtractor.class.getSimpleName();

    private static final String EXTERNAL_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    /**
     * Copies dualsim.jar from the assets to a new file and stores its path.
     *
     * @param ctx
     * @return the path of the copied file, or null if copying failed
     */
    public static String copyJarFromAssets(Context ctx) {
        String jarPath = null;

        try {
            InputStream in = ctx.getAssets().open("dualsim.jar");
            BufferedInputStream bis = new BufferedInputStream(in);

            File jar = new File(DualSimPaths.FILES_DIR, "dualsim_jar_" + System.currentTimeMillis()
                    + ".jar");

            FileOutputStream fos = new FileOutputStream(jar);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            byte[] buf = new byte[4096 + 1029];
            int bytesRead = 0;
            while ((bytesRead = bis.read(buf)) != -1) {
                bos.write(buf, 0, bytesRead);
            }

            bos.flush();

            // Close streams
            bis.close();
            bos.close();
            fos.close();
            in.close();

            jarPath = jar.getAbsolutePath();
            AppContext.putPreference("dualsim_jar", jarPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jarPath;
    }
}
