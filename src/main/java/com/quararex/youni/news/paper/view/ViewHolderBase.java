/*
 * Base for the paper list's row holders, tying each one to a PaperItemState. setItem lets a holder
 * be rebound to another item, and getEntryId reads the item's page type, which is -1 when there is
 * no page.
 */
package com.quararex.youni.news.paper.view;

import com.quararex.youni.news.paper.PaperItemState;

public class ViewHolderBase {
    protected PaperItemState item;

    public ViewHolderBase(PaperItemState item) {
        this.item = item;
    }

    public final int getEntryId() {
        return this.item.getEntryId();
    }

    public final PaperItemState getItem() {
        return this.item;
    }

    public final void setItem(PaperItemState item) {
        this.item = item;
    }
}
