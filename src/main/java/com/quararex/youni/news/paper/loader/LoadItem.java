package com.quararex.youni.news.paper.loader;

/**
 * Base for queued load items. Both order and status default to 0.
 */
public class LoadItem {
    private int status = 0;
    protected int order = 0;

    public LoadItem() {
    }

    public final int getOrder() {
        return order;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

}
