package com.quararex.youni.news.paper.loader;

/**
 * Callback that carries a code and handles events.
 */
public interface LoaderCallback {
    int getCode();

    void setCode(int code);

    boolean handleEvent(int what, long ret, Object obj, Object extra);
}
