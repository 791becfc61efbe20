package com.quararex.youni.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout whose content slides to the left by the slide width when opened, showing the
 * panel that lies under its right side (a RightFixWidthFrameLayout).
 */
public class LeftSlideLayout extends FrameLayout {

    /**
     * Told about the sliding; isSlideAllowed may refuse it.
     */
    public interface SlideCallback {
        void onScrollRequested(boolean needScroll);

        void onSlideStateChanged(int state);

        void onSlideFinished();

        boolean isSlideAllowed();
    }

    private int slideWidth;
    private boolean open;

    public LeftSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setSlideWidth(int width) {
        slideWidth = width;
        if (open) {
            scrollTo(slideWidth, 0);
        }
    }

    public final boolean isOpen() {
        return open;
    }

    public final void setOpen(boolean open) {
        this.open = open;
        scrollTo(open ? slideWidth : 0, 0);
    }

    public final void open() {
        setOpen(true);
    }

    public final void close() {
        setOpen(false);
    }
}
