/*
 * Drives a slide-down menu of seven entries, and an entry's position in three parallel resource
 * arrays is the index reported to a MenuListener. The entry for the current selection is hidden,
 * so the menu lists only the other destinations. A click starts the slide-out animation and stores
 * the index. When that animation ends, the listener is asked, and only a true answer moves the
 * selection. show() also refreshes the location entry from the "wine_settings" preferences and the
 * social dot, while handleTouchOutside() dismisses the menu on a press outside its visible bounds.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.SharedPreferencesDatabaseImpl;
import com.quararex.youni.wine.modules.timeline.widget.EventSensitiveLinearLayout;

public final class TimelineMenu
implements View.OnClickListener {
    /**
     * These three arrays must keep the same length and order, because initViews sizes the item
     * array from this one and uses one index into all three. Index 1 carries the social dot, 3 the
     * location entry and 4 the notification dot.
     */
    private static final int[] menuTitleIds = new int[]{R.id.menu_original, R.id.menu_social, R.id.menu_mine, R.id.menu_lbs, R.id.menu_notification, R.id.menu_rank, R.id.menu_friend_management};
    private static final int[] menuIconIds = new int[]{R.drawable.wine_ic_menu_friends_original, R.drawable.wine_ic_menu_friends, R.drawable.wine_ic_menu_profile, R.drawable.wine_ic_menu_lbs, R.drawable.wine_ic_menu_notification, R.drawable.wine_ic_menu_ranking_list, R.drawable.wine_ic_menu_friend_management};
    static final int[] menuTitleRes = new int[]{R.string.wine_title_original, R.string.wine_title_friend, R.string.wine_title_my_show, R.string.wine_title_lbs, R.string.wine_title_notification, R.string.wine_title_ranking_list, R.string.wine_title_friend_management};
    private View rootView;
    /**
     * Set through setListener. onClick stores a pending index only while this is non-null, so the
     * slide-out listener reaches onItemSelected only when a listener was present at click time.
     */
    MenuListener listener;
    Context context;
    EventSensitiveLinearLayout menuLayout;
    Animation slideInAnimation;
    Animation slideOutAnimation;
    private View[] menuItems;
    private View notificationDot;
    private View socialDot;
    View lbsLine;
    int badgeCount = 0;
    /**
     * badgeCount and forceBadge are combined by updateBadge, while lbsChecked makes the preference
     * read in show() happen at most once.
     */
    boolean forceBadge = false;
    boolean lbsEnabled = false;
    boolean lbsChecked = false;
    /**
     * Index of the hidden entry. It starts at 0, so the first entry is hidden until selectMenu or
     * resetSelection changes it.
     */
    private int selectedIndex = 0;
    /**
     * -1 means no click is waiting for the slide-out animation to finish.
     */
    private int pendingSelection = -1;
    private Rect rootRect;
    /**
     * Turns touch on the menu layout off while the slide-out runs and back on at its end. After
     * that it delivers any pending index to the listener and clears it, whether or not the
     * listener accepted it.
     */
    private Animation.AnimationListener slideOutListener = new Animation.AnimationListener(){

        public final void onAnimationEnd(Animation animation) {
            TimelineMenu.this.menuLayout.setTouchEnabled(true);
            if (TimelineMenu.this.pendingSelection != -1) {
                if (TimelineMenu.this.listener.onItemSelected(TimelineMenu.this.pendingSelection)) {
                    TimelineMenu.this.selectMenu(TimelineMenu.this.pendingSelection);
                }
                TimelineMenu.this.pendingSelection = -1;
            }
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
            TimelineMenu.this.menuLayout.setTouchEnabled(false);
        }
    };

    public TimelineMenu(View view) {
        this.initViews(view);
    }

    public final void setListener(MenuListener menuListener) {
        this.listener = menuListener;
    }

    /**
     * The given view itself is cast to EventSensitiveLinearLayout. Each entry gets its Integer
     * index as a tag, which onClick reads back.
     */
    private void initViews(View view) {
        this.context = view.getContext();
        this.menuLayout = (EventSensitiveLinearLayout)view;
        this.rootView = view.findViewById(R.id.root_without_shadow);
        this.lbsLine = view.findViewById(R.id.lbs_line);
        this.menuItems = new View[menuTitleIds.length];
        int count = this.menuItems.length;
        for (int i = 0; i < count; ++i) {
            this.menuItems[i] = view.findViewById(menuTitleIds[i]);
            View item = this.menuItems[i];
            item.setOnClickListener(this);
            item.setTag(i);
            ((TextView)item.findViewById(R.id.text_title)).setText(menuTitleRes[i]);
            ((ImageView)item.findViewById(R.id.ic_type)).setImageResource(menuIconIds[i]);
            if (i == 4) {
                this.notificationDot = item.findViewById(R.id.ic_red);
                continue;
            }
            if (i != 1) continue;
            this.socialDot = item.findViewById(R.id.ic_red);
        }
        // Hides the entry for the initial selection, index 0.
        this.menuItems[this.selectedIndex].setVisibility(View.GONE);
    }

    /**
     * Shows the current entry again and hides entry 0. If entry 0 was already the selection, it
     * simply stays hidden.
     */
    public final void resetSelection() {
        this.menuItems[this.selectedIndex].setVisibility(View.VISIBLE);
        this.menuItems[0].setVisibility(View.GONE);
        this.selectedIndex = 0;
    }

    /**
     * The slide-in animation is loaded on the first call only, and later calls reset and restart
     * the same object.
     */
    public final void show() {
        if (this.slideInAnimation == null) {
            this.slideInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.wine_slide_in_down);
        } else {
            this.slideInAnimation.reset();
            this.slideInAnimation.start();
        }
        // The location flag is read from preferences once per instance, and showLbsMenu sets both
        // flags so this read is skipped afterwards.
        if (!this.lbsChecked) {
            this.lbsChecked = true;
            this.lbsEnabled = this.context.getSharedPreferences("wine_settings", Context.MODE_PRIVATE).getBoolean("lbs_enable", false);
        }
        // The location entry and its divider are shown only when entry 3 is not the selection,
        // since the selected entry stays hidden.
        if (this.lbsEnabled && this.selectedIndex != 3) {
            this.menuItems[3].setVisibility(View.VISIBLE);
            this.lbsLine.setVisibility(View.VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the dot's space in the row layout.
        boolean showDot = SharedPreferencesDatabaseImpl.getInstance().getBoolean("wine_notification_wine_dot", false);
        if (showDot) {
            this.socialDot.setVisibility(View.VISIBLE);
        } else {
            this.socialDot.setVisibility(View.INVISIBLE);
        }
        this.menuLayout.setAnimation(this.slideInAnimation);
        this.menuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Makes only the entry visible now. Its divider follows on the next show() unless entry 3 is
     * the selection.
     */
    public final void showLbsMenu() {
        this.lbsChecked = true;
        this.lbsEnabled = true;
        this.menuItems[3].setVisibility(View.VISIBLE);
    }

    /**
     * The end-of-animation listener is attached only when the animation is first created. The
     * reused object keeps it, so every later hide() can still deliver a pending selection.
     */
    public final void hide() {
        if (this.slideOutAnimation == null) {
            this.slideOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.wine_slide_out_up);
            this.slideOutAnimation.setAnimationListener(this.slideOutListener);
        } else {
            this.slideOutAnimation.reset();
            this.slideOutAnimation.start();
        }
        this.menuLayout.setAnimation(this.slideOutAnimation);
        this.menuLayout.setVisibility(View.GONE);
    }

    public final boolean isShowing() {
        return this.menuLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true only when a press fell outside the menu and the menu was dismissed, letting the
     * caller consume the event.
     */
    public final boolean handleTouchOutside(MotionEvent motionEvent) {
        boolean handled = false;
        // Only a press (ACTION_DOWN) on a visible menu is checked; other actions pass
        // through unhandled.
        if (this.menuLayout.getVisibility() == View.VISIBLE && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // the visible bounds of the menu are measured once, on the first touch
            if (this.rootRect == null) {
                this.rootRect = new Rect();
                this.rootView.getGlobalVisibleRect(this.rootRect);
            }
            if (!this.rootRect.contains((int)x, (int)y)) {
                this.hide();
                if (this.listener != null) {
                    this.listener.onDismissed();
                }
                handled = true;
            }
        }
        return handled;
    }

    public static int getTitleRes(int n) {
        return menuTitleRes[n];
    }

    public final void setBadgeCount(int n) {
        this.badgeCount = n;
        this.updateBadge();
    }

    public final void setForceBadge(boolean force) {
        this.forceBadge = force;
        this.updateBadge();
    }

    /**
     * The dot shows when forced or when the count is non-zero, so a negative count also shows it.
     * A count of 0 with force off hides it.
     */
    private void updateBadge() {
        if (this.forceBadge || this.badgeCount != 0) {
            this.notificationDot.setVisibility(View.VISIBLE);
            return;
        }
        this.notificationDot.setVisibility(View.INVISIBLE);
    }

    /**
     * hide() runs first, and the index is stored right after, before the slide-out can end and
     * read it.
     */
    public final void onClick(View view) {
        this.hide();
        // the selection is delivered once the slide-out animation has ended
        if (this.listener != null) {
            this.pendingSelection = (Integer)view.getTag();
        }
    }

    /**
     * Swaps which entry is hidden: with entry 0 selected, selectMenu(3) shows entry 0 again and
     * hides entry 3. n must be an index from 0 to 6.
     */
    public final void selectMenu(int n) {
        this.menuItems[this.selectedIndex].setVisibility(View.VISIBLE);
        this.selectedIndex = n;
        this.menuItems[n].setVisibility(View.GONE);
    }

    /**
     * A true result from onItemSelected makes the menu adopt the index. A false result leaves the
     * old selection hidden and the clicked entry visible.
     */
    public static interface MenuListener {
        public void onDismissed();

        public boolean onItemSelected(int position);
    }

}
