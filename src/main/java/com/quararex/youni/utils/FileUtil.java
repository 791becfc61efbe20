/*
 * Reads a text file, given as a directory and a file name, into a String through FileReader, which
 * uses the platform default charset. A positive limit reads at most that many characters in a
 * single read call; otherwise the whole file is read in chunks of 2048 characters. Errors are
 * printed and swallowed, and the reader is closed in finally.
 */
package com.quararex.youni.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class FileUtil {
    public static String readFile(String path, String filename, int maxBytes) {
        StringBuilder out = new StringBuilder(10240);
        BufferedReader reader = null;
        try {
            File file = new File(path, filename);
            reader = new BufferedReader(new FileReader(file));

            if (maxBytes > 0) {
                char[] buffer = new char[maxBytes];
                int bytesRead = reader.read(buffer, 0, maxBytes);

                return String.valueOf(buffer, 0, bytesRead);
            } else {
                char[] buffer = new char[2048];
                int bytesRead;

                // The loop stops when read returns -1 at end of file.
                while ((bytesRead = reader.read(buffer)) > 0) {
                    out.append(buffer, 0, bytesRead);
                }

                return out.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // on failure, whatever was read so far
        return out.toString();
    }
}
