package com.quararex.youni.modules.contacts.listeners;

import android.support.v4.view.ViewPager;

import com.quararex.youni.modules.contacts.ContactsHelper;
import com.quararex.youni.modules.contacts.ContactsListFragment;

/**
 * Moves the highlighted dot under the favourites pager to the page that was turned to.
 */
public final class ContactsListHeaderOnPageChangedListener implements ViewPager.OnPageChangeListener {

    private final ContactsListFragment fragment;

    public ContactsListHeaderOnPageChangedListener(ContactsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageSelected(int position) {
        ContactsHelper.updateIndicators(fragment, position);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
