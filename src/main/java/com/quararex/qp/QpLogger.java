/*
 * Appends timestamped text to qp_log.txt under FileUtils2.storageDir, but only while the private
 * enabled flag is true. Each call starts its own thread for the file work. Because of that,
 * entries from calls made close together are not guaranteed to land in call order.
 */
package com.quararex.qp;

import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class QpLogger {

    private static boolean enabled = false;
    private static String logFileName = "qp_log";

    public static void writeLog(final String paramString) {
        if (enabled) {
            // logFileName plus ".txt", which gives qp_log.txt.
            final String fileName = new StringBuilder(String.valueOf(logFileName)).append(
                    ".txt").toString();
            final String filePath = FileUtils2.storageDir;
            final File dir = new File(filePath);
            final File file = new File(new StringBuilder(filePath).append("/").append(fileName)
                    .toString());
            // The path and File objects are built on the caller's thread; the actual I/O happens
            // on the new thread.
            new Thread() {
                public void run() {
                    FileOutputStream localFileOutputStream = null;
                    try {
                        if (!dir.exists()) {
                            String log = "Create the path:" + filePath;
                            DebugLog.flush();
                            // mkdir creates only the last directory level. Any IOException from
                            // opening or writing is printed and not rethrown.
                            dir.mkdir();
                            if (!file.exists()) {
                                log = "Create the file:" + fileName;
                                DebugLog.flush();
                            }
                        }

                        // Append mode, so entries accumulate across calls and across runs.
                        localFileOutputStream = new FileOutputStream(file, true);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = sdf.format(new Date(System.currentTimeMillis()));
                        // Each entry is seven '#' characters followed by the time, then a newline,
                        // the message and another newline.
                        String log = "#######" + time + "\n" + paramString + "\n";
                        localFileOutputStream.write(log.getBytes());
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block runs after the early return as well, so the stream is
                        // closed on every path.
                        if (localFileOutputStream != null) {
                            try {
                                localFileOutputStream.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }

            }.start();
        }
    }

}
