/*
 * Copies every byte from an input stream to an output stream through 8 KB buffers, reading until
 * the input ends and then flushing. Neither stream is closed, so the caller keeps ownership of
 * both.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int bufferSize = 8 * 1024;
        final BufferedInputStream bufInputStream = new BufferedInputStream(is, bufferSize);
        final BufferedOutputStream bufOutputStream = new BufferedOutputStream(os, bufferSize);
        byte[] buf = new byte[bufferSize];
        while (true) {
            int size = bufInputStream.read(buf);
            if (size <= 0) {
                break;
            }
            bufOutputStream.write(buf, 0, size);
        }
        bufOutputStream.flush();
    }
}
