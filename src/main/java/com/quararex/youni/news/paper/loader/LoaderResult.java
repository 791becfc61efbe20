package com.quararex.youni.news.paper.loader;

/**
 * Message payload from a worker thread. For downloads, what is the thread id, and a null payload
 * marks that the thread has gone idle.
 */
public final class LoaderResult {
    public int what = 0;
    public Object payload = null;

    public LoaderResult(int what, Object obj) {
        this.what = what;
        this.payload = obj;
    }
}
