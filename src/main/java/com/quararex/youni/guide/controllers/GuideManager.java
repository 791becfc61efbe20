/*
 * Holds the guide's root view, hands dismissal to the page controller and passes the finish
 * listener on to the slideshow.
 */
package com.quararex.youni.guide.controllers;

import android.view.View;

public final class GuideManager {
    View rootView;
    GuidePageController pageController;
    GuideGestureController slideshow;

    public GuideManager(View rootView) {
        this.rootView = rootView;
    }

    public final void dismiss() {
        pageController.fadeOut();
    }

    public final void setFinishListener(GuideFinishListener finishListener) {
        slideshow.setFinishListener(finishListener);
    }

    public interface GuideFinishListener {
        void onFinished();
    }
}
