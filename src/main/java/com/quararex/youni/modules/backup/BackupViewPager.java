/*
 * Swiping never turns the pages of this ViewPager. pagingEnabled is set only to false, so the
 * touch handlers report every event as unhandled and never intercept it. Pages change only through
 * setCurrentItem, which passes straight through.
 */
package com.quararex.youni.modules.backup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BackupViewPager extends ViewPager {

    private boolean pagingEnabled = false;

    public BackupViewPager(Context context) {
        super(context);
    }

    public BackupViewPager(Context context_, AttributeSet attrs_) {
        super(context_, attrs_);
    }

    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves the touch to child views and parents.
        return pagingEnabled ? super.onTouchEvent(e) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return pagingEnabled ? super.onInterceptTouchEvent(e) : false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

}
