/*
 * Holder for a news row with image, title, summary, source, date, thumbnail and unread icon views.
 * The public fields start null and are set by the code that builds the row.
 */
package com.quararex.youni.news.paper.view;

import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.news.paper.PaperItemState;

public final class NewsItemHolder extends ImageItemHolder {
    public TextView summary = null;
    public TextView source = null;
    public TextView date = null;
    public TextView title = null;
    public ImageView thumbnail = null;
    public ImageView unreadIcon = null;

    public NewsItemHolder(PaperItemState item) {
        super(item);
    }
}
