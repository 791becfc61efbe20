/*
 * Keeps the page indicator dots in step with a ViewPager and hides the tips whenever a page
 * scrolls.
 */
package com.quararex.youni.modules;

import android.support.v4.view.ViewPager;

final class NewInputViewWithOneRow$18 implements ViewPager.OnPageChangeListener {
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$18(NewInputViewWithOneRow row) {
        this.inputView = row;
    }

    @Override
    public final void onPageScrollStateChanged(int status) {
    }

    @Override
    public final void onPageScrolled(int page, float off, int pixels) {
        this.inputView.panelController.updateTipsForVisibility(false, 516);
    }

    @Override
    public final void onPageSelected(int page) {
        boolean b1 = true;
        // The selected page's dot is marked selected, and only its two neighbours are cleared.
        // With four dots and page 2, dot 2 is selected and dots 1 and 3 are cleared.
        if (page >= 0 && page < this.inputView.moreDots.size()) {
            this.inputView.moreDots.get(page).setSelected(true);
            if (page - 1 >= 0) {
                this.inputView.moreDots.get(page - 1).setSelected(false);
            }
            // Guards the right neighbour, so the last page never reads past the end of moreDots.
            if (page + 1 >= this.inputView.moreDots.size()) {
                b1 = false;
            }
            if (b1) {
                this.inputView.moreDots.get(page + 1).setSelected(false);
            }
        }
    }
}
