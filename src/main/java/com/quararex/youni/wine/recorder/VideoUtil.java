package com.quararex.youni.wine.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VideoUtil {
    /**
     * Reads frame number frameIndex from a raw 4:2:0 file, where each frame is width × height × 3
     * / 2 bytes; returns null when the file is absent or the frame cannot be read in full.
     */
    public static byte[] extractFrameFromYuv(String path, int frameIndex, int width,
            int height) {
        byte[] frameByte = null;
        int frameSize = width * height * 3 / 2;

        File yuvFile = new File(path);

        if (yuvFile.exists()) { // file exists
            FileInputStream input = null;
            try {
                input = new FileInputStream(yuvFile);
                frameByte = new byte[frameSize];
                // The frame offset is computed in long arithmetic; read is repeated until the
                // frame is full, and a frame that cannot be read in full yields null.
                input.getChannel().position((long) frameSize * frameIndex);
                int off = 0;
                int n;
                while (off < frameSize && (n = input.read(frameByte, off, frameSize - off)) > 0) {
                    off += n;
                }
                if (off < frameSize) {
                    frameByte = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return frameByte;
    }
}
