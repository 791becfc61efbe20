package com.quararex.youni.news.paper.loader;

import android.graphics.Bitmap;

/**
 * Describes one image to decode: its source, the target size for scaling, and the decoded result.
 * Sequence is the key used to remove it from the queue.
 */
public final class ImageTask {
    private String url = null;
    private int sequence;
    private Bitmap bitmap = null;
    private int width = 0;
    private int height = 0;

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

}
