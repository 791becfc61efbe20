/*
 * A form part backed by a file on disk. The constructor splits its value at the first ';' into a
 * label and a path, checks that the file exists and records its length. open, write and close then
 * share the FileInputStream kept in MultipartForm.ReadState. In streaming mode write copies raw
 * file bytes; in any other mode it writes the boundary and disposition header for the part.
 */
package com.quararex.youni.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FilePart extends Part {
    /**
     * Path taken from after the first ';' of the constructor value; open reads it each time a new
     * stream is needed.
     */
    private String filePath = null;

    public FilePart(String name, String value, int mode) throws Exception {
        this.name = name;
        this.flags = 0;
        // Bit 1 makes isDone true and leaves getState at 0, so buildUrl never puts this part into
        // the URL.
        this.flags |= 0x00000002;
        // For "myfilename;/mnt/sdcard/1.log" this is 10, giving value "myfilename" and path
        // "/mnt/sdcard/1.log"; any later ';' stays in the path.
        int startPos = value.indexOf(';');
        if (startPos == -1) {
            throw new Exception("无法初始化对象，给定value的值格式不正确 {myfilename;/mnt/sdcard/1.log}");
        } else {
            this.value = value.substring(0, startPos);
            filePath = value.substring(startPos + 1, value.length());
            File file = new File(filePath);
            if (!file.exists()) {
                throw new Exception("文件" + filePath + "不存在");
            } else {
                this.size = (int) file.length();
            }
        }
    }

    @Override
    public final int open(com.quararex.youni.http.MultipartForm.ReadState state) {
        // Reuses a stream already held by the state, and returns -1 only when the file cannot be
        // opened.
        if (state.input == null) {
            try {
                state.input = new FileInputStream(filePath);
                return 0;
            } catch (Exception e) {
                return -1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public final int write(com.quararex.youni.http.MultipartForm.ReadState state, byte[] buf, int offset) {
        int size = buf.length;
        if (state.mode == 1) {
            try {
                int read = state.input.read(buf, offset, size);
                // A short read or a zero read sets status 1, which readInto treats as the part
                // being finished. A full buffer sets status 2 so that reading resumes on the next
                // call. End of file (-1) is passed back without touching status.
                if (read < size && read > 0) {
                    state.status = 1;
                    return read;
                } else if (read == size) {
                    state.status = 2;
                    return read;
                } else if (read == 0) {
                    state.status = 1;
                    return read;
                } else {
                    return read;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state.status = -1;
                return -1;
            }
        } else if (getSize() > size - offset) {
            return -1;
        } else {
            int start = offset;
            byte abyte0[] = MultipartForm.boundaryParam.getBytes();
            System.arraycopy(abyte0, 0, buf, offset, abyte0.length);
            offset += abyte0.length;
            int j = offset + 1;
            buf[offset] = '\r';
            offset = j + 1;
            buf[j] = '\n';
            abyte0 = MultipartForm.dispositionHeader.getBytes();
            System.arraycopy(abyte0, 0, buf, offset, abyte0.length);
            offset += abyte0.length;
            abyte0 = name.getBytes();
            System.arraycopy(abyte0, 0, buf, offset, abyte0.length);
            offset += abyte0.length;
            abyte0 = MultipartForm.filenameHeader.getBytes();
            System.arraycopy(abyte0, 0, buf, offset, abyte0.length);
            return (offset + abyte0.length) - start;
        }
    }

    @Override
    public final void close(com.quararex.youni.http.MultipartForm.ReadState state) {
        // Clearing input after closing makes the next open create a new stream.
        if (state.input != null) {
            try {
                state.input.close();
                state.input = null;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
    }
}
