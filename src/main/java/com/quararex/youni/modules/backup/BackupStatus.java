/*
 * Holds the state of a backup run: progress out of a total, a message and a result code. Only
 * progress and total can be read back; the message and result code can only be set.
 */
package com.quararex.youni.modules.backup;

public final class BackupStatus {
    private int progress = 0;
    private int total = 0;
    private String message = "";
    private int resultCode = 0;

    public final int getProgress() {
        return this.progress;
    }

    public final void setProgress(final int value) {
        this.progress = value;
    }

    public final int getTotal() {
        return this.total;
    }

    public final void setTotal(final int value) {
        this.total = value;
    }

    public final void setMessage(final String value) {
        this.message = value;
    }

    public final void setResultCode(final int value) {
        this.resultCode = value;
    }
}
