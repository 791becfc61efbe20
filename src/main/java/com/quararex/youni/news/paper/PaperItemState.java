/*
 * Holds the display state of one paper page: its bitmap, the cache file name for its image, and
 * boolean and small-integer flags packed into one int. The constructor derives the content flag,
 * the home flag and the cache name from the page's image URL, and callers set the remaining flags.
 */
package com.quararex.youni.news.paper;

import android.graphics.Bitmap;

import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.paper.cache.Page;

public final class PaperItemState {
    /**
     * Bit layout: bit 0 is home, bit 1 expanded, bit 2 has content, bit 3 failed, bits 4 to 7
     * status and bit 8 selected.
     */
    private int flags = 0;
    private Bitmap bitmap = null;
    private String cacheName = null;

    private Page entry = null;

    public PaperItemState(Page entry) {
        this.entry = entry;
        if (this.entry != null) {
            if (this.entry.getImageUrl() != null) {
                this.setHasContent(true);
                // Image URLs of 12 characters or fewer are treated as the home image, named
                // home.jpg, with the home flag set. Longer URLs use their file name when the page
                // is cached, and otherwise home plus the URL's extension, for example home.png.
                if (this.entry.getImageUrl().length() > 12) {
                    if (this.entry.isCached()) {
                        this.cacheName = StoragePaths
                                .getFileName(this.entry.getImageUrl());
                    } else {
                        this.cacheName = "home"
                                + StoragePaths.getFileExtension(this.entry.getImageUrl());
                    }
                } else {
                    this.cacheName = "home.jpg";
                    this.setHome(true);
                }
            } else {
                this.setHasContent(false);
            }
        }
    }

    public final String getCacheName() {
        // A null name, left when the entry is null, falls back to home.jpg.
        return cacheName != null ? cacheName : "home.jpg";
    }

    public final boolean isHome() {
        return (this.flags & 0x1) > 0;
    }

    public final void setHome(boolean home) {
        this.flags &= ~0x1;
        this.flags |= home ? 1 : 0;
    }

    public final boolean isExpanded() {
        return ((this.flags >> 1) & 0x1) > 0;
    }

    public final void setExpanded(boolean expanded) {
        this.flags &= ~0x2;
        this.flags |= (expanded ? 1 : 0) << 1;
    }

    public final boolean hasContent() {
        return ((this.flags >> 2) & 0x1) > 0;
    }

    private void setHasContent(boolean hasContent) {
        this.flags &= ~0x4;
        this.flags |= (hasContent ? 1 : 0) << 2;
    }

    public final boolean isFailed() {
        return ((this.flags >> 3) & 0x1) > 0;
    }

    public final void setFailed(boolean failed) {
        this.flags &= ~0x8;
        this.flags |= (failed ? 1 : 0) << 3;
    }

    public final int getStatus() {
        return (this.flags >> 4) & 0xf;
    }

    public final void setSelected(boolean selected) {
        if (selected) {
            this.flags |= 1 << 8;
        } else {
            // XOR with all ones is the bitwise complement, so this clears bit 8 and keeps every
            // other bit.
            this.flags &= (1 << 8) ^ 0xffffffff;
        }
    }

    public final boolean isSelected() {
        return ((this.flags >> 8) & 0x1) == 1;
    }

    public final void setStatus(int status) {
        this.flags &= ~0xf0;
        // Status is shifted without masking, so only values 0 to 15 stay inside bits 4 to 7; 16,
        // for example, would land in bit 8, the selected flag.
        this.flags |= status << 4;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final Page getEntry() {
        return this.entry;
    }

    public final int getEntryId() {
        // Yields -1 when the state has no page.
        return this.entry != null ? this.entry.getType() : -1;
    }

    public final long getEntryDate() {
        // Needs a non-null entry; unlike getEntryId, it has no fallback.
        return this.entry.getDataId();
    }
}
