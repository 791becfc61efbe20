/*
 * Base holder for rows that show an image, adding one image view to the item state held by the
 * base.
 */
package com.quararex.youni.news.paper.view;

import android.widget.ImageView;

import com.quararex.youni.news.paper.PaperItemState;

public class ImageItemHolder extends ViewHolderBase {
    public ImageView image = null;

    public ImageItemHolder(PaperItemState item) {
        super(item);
    }
}
