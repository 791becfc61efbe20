/*
 * Carries one message-load job to MessageLoaderThread and back. For type 0 the thread fills infos
 * from the id. For any other type it reads infos, appends new pages to the pages list and stores
 * how many were added in resultCount, which is 0 when nothing was added or the load was cancelled.
 */
package com.quararex.youni.news.paper.loader;

import android.support.v4.util.LongSparseArray;

import com.quararex.youni.news.paper.cache.Page;

import java.util.ArrayList;

public final class LoadRequest {
    private int id;
    private int type;
    /**
     * Keys are compared with page data ids to skip pages already held, and are passed on as the
     * data id when a page is built.
     */
    private LongSparseArray<RequestInfo> infos = null;
    private ArrayList<Page> pages = null;
    private ArrayList<Long> pendingIds = null;
    private int resultCount = 0;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final LongSparseArray<RequestInfo> getInfos() {
        return infos;
    }

    public final void setInfos(LongSparseArray<RequestInfo> infos) {
        this.infos = infos;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final ArrayList<Page> getPages() {
        return this.pages;
    }

    public final void setPages(ArrayList<Page> pages) {
        this.pages = pages;
    }

    public final int getResultCount() {
        return resultCount;
    }

    public final void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }
}
