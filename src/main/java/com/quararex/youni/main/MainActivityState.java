package com.quararex.youni.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quararex.youni.R;

/**
 * Gives tab fragments access to the cover layer (root_tab_cover) drawn above the tabs of its
 * YouniActivity.
 */
public final class MainActivityState {

    YouniActivity activity;

    public MainActivityState(YouniActivity core) {
        activity = core;
    }

    public final void addToCover(View v) {
        ViewGroup cover = (ViewGroup) activity.findViewById(R.id.root_tab_cover);
        // -1 is MATCH_PARENT, so an added view fills the whole cover.
        cover.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public final void clearCover() {
        ViewGroup cover = (ViewGroup) activity.findViewById(R.id.root_tab_cover);
        cover.removeAllViews();
    }

    /**
     * True while YouniActivity's instance counter is non-zero.
     */
    public static boolean hasActiveActivity() {
        return YouniActivity.instanceCount != 0;
    }

    /**
     * implemented by a tab fragment that wants to know when its tab is shown or hidden.
     */
    public interface LifecycleListener {
        /**
         * May be called repeatedly while already hidden, because selectTab notifies every other
         * existing tab on each switch.
         */
        void onTabHidden();

        void onTabShown();
    }

    /**
     * implemented by a fragment that cares to handle the Back Key.
     */
    public interface BackKeyHandler {
        /**
         * @return true if the fragment did handle the Back key. false means
         *         this fragment did not handle the event and app may switch to
         *         a different fragment.
         */
        boolean consumeBack();
    }

}
