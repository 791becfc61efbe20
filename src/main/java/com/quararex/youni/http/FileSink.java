/*
 * Names a file that is to receive data and carries an optional cancel Flag. open creates a
 * FileOutputStream for the path given to setFilePath and wraps it in a WriteState, write sends
 * each chunk to that stream, and the static close releases it.
 */
package com.quararex.youni.http;

import com.quararex.youni.net.ApiMessage;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileSink extends ApiMessage {
    private static final long serialVersionUID = 1L;

    private String filePath = null;
    private Flag cancelFlag = null;

    public FileSink() {
    }

    public final void write(com.quararex.youni.http.FileSink.WriteState state, byte[] buf, int offset, int size)
            throws IOException {
        // A null state means no WriteState from open was supplied; it is reported as an
        // IOException naming the path.
        if (state == null) {
            throw new IOException("文件写入错误！文件:" + filePath + "创建失败");
        }
        state.output.write(buf, 0, size);
    }

    public final com.quararex.youni.http.FileSink.WriteState open() throws FileNotFoundException {
        WriteState state = new WriteState();
        state.output = new FileOutputStream(filePath);
        return state;
    }

    public static void close(com.quararex.youni.http.FileSink.WriteState state) {
        // Accepts a null state or stream, and clearing output afterwards makes a second close do
        // nothing.
        if (state != null && state.output != null) {
            try {
                state.output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (state != null) {
            state.output = null;
        }
    }

    public final String getFilePath() {
        return filePath;
    }

    public final void setFilePath(String s) {
        filePath = s;
    }

    public final void setCancelFlag(Flag flag) {
        cancelFlag = flag;
    }

    public final Flag getCancelFlag() {
        return cancelFlag;
    }

    /**
     * Inner class that holds the open stream from open until close.
     */
    public final class WriteState {
        public java.io.FileOutputStream output;

        public WriteState() {
            output = null;
        }
    }
}
