package com.quararex.youni.modules.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Contact list whose first header (the favourites grid) shows one row when closed and opens to
 * its full height when pulled down from the top of the list. Pulling up while it is open, or a
 * short pull, closes it again.
 */
public class PullToOpenListView extends ListView {

    private PullToOpenHeaderView headerView;
    private boolean pullEnabled = true;
    private boolean headerOpened = false;
    private int openHeight;
    private int touchSlop;
    private float lastY;
    private float downY;
    private boolean pulling;

    public PullToOpenListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PullToOpenListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Adds the pull-to-open header above the other rows; its content comes from
     * setCloseHeadLayout.
     */
    public final void initHeader() {
        if (headerView == null) {
            headerView = new PullToOpenHeaderView(getContext(), this);
            addHeaderView(headerView, null, false);
        }
    }

    public final void setCloseHeadLayout(int layoutId) {
        initHeader();
        headerView.removeAllViews();
        headerView.addView(LayoutInflater.from(getContext()).inflate(layoutId, headerView, false));
    }

    public final boolean isPullEnabled() {
        return pullEnabled;
    }

    public final void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    /**
     * The height the header opens to; 0 leaves it closed and stops pulling.
     */
    public final void setOpenHeight(int height) {
        openHeight = height;
        if (headerOpened) {
            if (height > 0) {
                headerView.setCurrentHeight(height);
            } else {
                closeHeader();
            }
        }
    }

    public final boolean isHeaderOpened() {
        return headerOpened;
    }

    public final void hideHeader() {
        headerOpened = false;
        if (headerView != null) {
            headerView.collapse();
        }
    }

    public final void showHeader() {
        if (headerView != null) {
            headerView.expand();
        }
    }

    /**
     * Called when the header's close animation ends for the given row.
     */
    public final void collapseItem(int position) {
        if (position == 0) {
            headerOpened = false;
        }
    }

    private void closeHeader() {
        int distance = headerView.getCurrentHeight() - headerView.getDefaultHeight();
        if (distance > 0) {
            headerView.animateTo(0, distance);
        } else {
            headerOpened = false;
        }
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = lastY = ev.getY();
            pulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getY() - downY;
            if (canPull(dy) && Math.abs(dy) > touchSlop) {
                pulling = true;
                lastY = ev.getY();
                return true;
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean canPull(float dy) {
        if (!pullEnabled || headerView == null || openHeight <= 0 || !atTop()) {
            return false;
        }
        // Down opens a closed header, up closes an open one.
        return headerOpened ? dy < 0 : dy > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!pulling && action == MotionEvent.ACTION_MOVE && canPull(ev.getY() - downY)
                && Math.abs(ev.getY() - downY) > touchSlop) {
            pulling = true;
            lastY = ev.getY();
        }
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            // The header follows at 5/9 of the finger, between its closed and open heights.
            int height = headerView.getCurrentHeight() + (int) ((ev.getY() - lastY) * 5 / 9);
            lastY = ev.getY();
            height = Math.max(headerView.getDefaultHeight(), Math.min(openHeight, height));
            headerView.setCurrentHeight(height);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pulling = false;
            // Released past the middle it opens, otherwise it closes.
            int middle = (headerView.getDefaultHeight() + openHeight) / 2;
            if (headerView.getCurrentHeight() >= middle) {
                headerOpened = true;
                headerView.setCurrentHeight(openHeight);
            } else {
                closeHeader();
            }
            return true;
        }
        return true;
    }
}
