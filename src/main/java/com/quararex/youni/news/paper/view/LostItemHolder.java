/*
 * Holder for an image row that also shows a title and a subtitle, left null until the row is
 * built.
 */
package com.quararex.youni.news.paper.view;

import android.widget.TextView;

import com.quararex.youni.news.paper.PaperItemState;

public final class LostItemHolder extends ImageItemHolder {
    public TextView title = null;
    public TextView subtitle = null;

    public LostItemHolder(PaperItemState item) {
        super(item);
    }
}
