package com.quararex.youni.news.paper.cache;

import com.quararex.youni.news.paper.loader.LoaderCallback;

/**
 * Entry in a paper list: view type, item id, payload and paper model.
 * 
 */
public final class PaperListEntry {
    private int viewType;
    private int itemId;
    private Object payload;
    private LoaderCallback paperModel;

    public PaperListEntry(int itemId, int viewType, Object payload, LoaderCallback paperModel) {
        this.viewType = viewType;
        this.itemId = itemId;
        this.payload = payload;
        this.paperModel = paperModel;
    }
    /**
     * @return the viewType
     */
    public final int getViewType() {
        return viewType;
    }

    /**
     * @return the itemId
     */
    public final int getItemId() {
        return itemId;
    }

    /**
     * @return the payload
     */
    public final Object getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    public final void setPayload(Object payload) {
        this.payload = payload;
    }
    
    /**
     * @return the paperModel
     */
    public final LoaderCallback getPaperModel() {
        return paperModel;
    }
    /**
     * @param paperModel the paperModel to set
     */
    public final void setPaperModel(LoaderCallback paperModel) {
        this.paperModel = paperModel;
    }
}
