/*
 * Boolean marker, false until set, that MultipartForm and FileSink hold as a cancel flag.
 */
package com.quararex.youni.http;

public final class Flag {
    private boolean flag;

    public Flag() {
        flag = false;
    }

    public final void setFlag(boolean b) {
        this.flag = true;
    }

    public final boolean getFlag() {
        return flag;
    }
}
