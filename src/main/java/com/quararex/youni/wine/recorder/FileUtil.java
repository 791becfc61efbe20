/*
 * Copies one file to another path byte for byte and reports the outcome as a boolean instead of
 * throwing.
 */
package com.quararex.youni.wine.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    
    /**
     * simply copy file
     * 
     * @param src
     * @param des
     * @return
     */
    public static boolean copyFile(String src, String des) {
        boolean isSuccess = false;
        // A missing source returns false without touching the destination.
        if (new File(src).exists()) {
            if (new File(des).exists()) {
                // Any existing destination is removed first; the delete result is not checked.
                new File(des).delete();
            }
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(new File(src));
                fos = new FileOutputStream(new File(des));
                int length = -1;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of file, which ends the loop; each chunk of up to 1024
                // bytes is written as soon as it is read.
                while ((length=fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                // Set only after the whole copy and flush succeed; any exception leaves it false,
                // possibly with a partial destination file.
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isSuccess;
    }
}
