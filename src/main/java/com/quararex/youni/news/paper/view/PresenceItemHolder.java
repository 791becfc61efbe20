/*
 * Holder for a row with one text view and one icon, bound to a PaperItemState through its base
 * class.
 */
package com.quararex.youni.news.paper.view;

import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.news.paper.PaperItemState;

public final class PresenceItemHolder extends ViewHolderBase {
    public TextView text;
    public ImageView icon;

    public PresenceItemHolder(PaperItemState item) {
        super(item);
    }
}
