/*
 * Stops claiming move events while a BannerView in the first visible row reports a drag, so the
 * banner keeps receiving them.
 */
package com.quararex.youni.modules.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class PluginListView extends ListView {
    public PluginListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override // android.widget.AbsListView, android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masked action 2 is ACTION_MOVE; getChildAt(0) is the first visible row, a BannerView
        // only while it is on screen.
        if ((ev.getAction() & 0xff) == 2 && getHeaderViewsCount() > 0) {
            View v = getChildAt(0);
            if ((v instanceof BannerView) && ((BannerView) v).isDragging()) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
