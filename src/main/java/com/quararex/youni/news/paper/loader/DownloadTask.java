/*
 * Carries one download request through the queue and a worker: id, source URL, queue priority,
 * target path and whether to save to disk. It also holds the retry count and finished flag that
 * the queue's result handler reports back to the paper manager.
 */
package com.quararex.youni.news.paper.loader;

public final class DownloadTask {
    private int id;
    private String url;
    /**
     * Set by DownloadQueue from a running counter; the lowest value is dispatched first.
     */
    private int priority;
    private String resultPath;
    private int retries = 0;
    private boolean success = false;
    /**
     * Once markFinished has set it, the result handler passes resultPath on; until then it reports
     * null.
     */
    private boolean finished = false;
    private boolean saveToDisk;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final String getResultPath() {
        return resultPath;
    }

    public final void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    public final int getRetries() {
        return retries;
    }

    public final void setRetries(int retries) {
        this.retries = retries;
    }

    public final void setSaveToDisk(boolean saveToDisk) {
        this.saveToDisk = saveToDisk;
    }

    public final boolean isSuccess() {
        return success;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void markFinished(boolean success) {
        this.finished = true;
    }
}
