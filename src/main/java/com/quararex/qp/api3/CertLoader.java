/*
 * Reads and writes a certificate string kept in a file named cert.txt. Reading prefers the app's
 * private internal file and falls back to a copy bundled in the assets. loadCert is the entry
 * point: it calls readFile, and it calls readAssetFile only when StringHelper.isBlank reports the
 * first result as blank. writeFile stores a string under any name the caller passes, so a later
 * loadCert picks it up only when that name is cert.txt.
 */
package com.quararex.qp.api3;

import android.content.Context;

import com.quararex.youni.utils.DebugLog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class CertLoader {
    
    /**
     * Writes the string's bytes in the platform default charset in MODE_PRIVATE, replacing any
     * earlier content. On an IOException the stream is closed and the file is deleted, so a
     * partial write is not kept. The exception is not rethrown.
     */
    public static void writeFile(Context context, String fileContent, String fileName) {
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(fileContent.getBytes());
            outputStream.close();
            // Clearing the reference after a successful close stops the finally block from closing
            // the stream a second time.
            outputStream = null;
        } catch (IOException e) {
            e.getMessage();
            DebugLog.e();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                outputStream = null;
            }
            context.deleteFile(fileName);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    
    /**
     * Joins every line of the internal cert.txt with the line breaks dropped; for example, lines
     * "AB" and "CD" give "ABCD". Any exception, including a missing file, yields null rather than
     * an empty string.
     */
    private static String readFile(Context context) {
        InputStreamReader inputstreamreader = null;
        try {
            String result = "";
            
            inputstreamreader = new InputStreamReader(context.openFileInput("cert.txt"));
            
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            
            for (String temp = bufferedreader.readLine(); temp != null; temp = bufferedreader.readLine()) {
                result = result + temp;
            }
            return result;
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                if (inputstreamreader != null) {
                    inputstreamreader.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Reads the bundled asset cert.txt with the same line joining as readFile. A failure prints
     * the stack trace and returns null.
     */
    private static String readAssetFile(Context context) {
        InputStreamReader inputstreamreader = null;
        try {
            String result = "";
            
            inputstreamreader = new InputStreamReader(context.getResources().getAssets()
                    .open("cert.txt"));
            
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            
            for (String temp = bufferedreader.readLine(); temp != null; temp = bufferedreader.readLine()) {
                result = result + temp;
            }
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        } finally {
            try {
                if (inputstreamreader != null) {
                    inputstreamreader.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Returns null when the internal file is blank or unreadable and the asset cannot be read
     * either.
     */
    public static String loadCert(Context context) {
        String cert = readFile(context);
        if (StringHelper.isBlank(cert)) {
            cert = readAssetFile(context);
        }
        return cert;
    }
    
}
