package com.quararex.youni.news.paper.loader;

import com.quararex.youni.news.paper.PaperItemState;

/**
 * Load item that carries a paper state and its order.
 */
public final class PaperTask extends LoadItem {
    private PaperItemState paper;

    public PaperTask(PaperItemState p, int order) {
        this.paper = p;
        this.order = order;
    }

    public final PaperItemState getPaper() {
        return paper;
    }

}
