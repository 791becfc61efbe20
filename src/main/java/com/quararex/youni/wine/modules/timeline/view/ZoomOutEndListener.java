/*
 * Finishes the close transition that ImageZoomAnimator starts: it is attached to the overlay
 * fade-out and acts only when that fade ends, writing the animator's package-visible fields
 * directly.
 */
package com.quararex.youni.wine.modules.timeline.view;

import android.view.View;
import com.nineoldandroids.animation.Animator;

final class ZoomOutEndListener
implements Animator.AnimatorListener {
    /**
     * The thumbnail and overlay are read from this animator when the fade ends, so a thumbnail
     * switched by paging before closing is the one restored.
     */
    final ImageZoomAnimator zoomAnimator;

    ZoomOutEndListener(ImageZoomAnimator imageZoomAnimator) {
        this.zoomAnimator = imageZoomAnimator;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Restores the thumbnail hidden during the zoom and removes the overlay once the fade-out
        // ends.
        this.zoomAnimator.currentImageView.setVisibility(View.VISIBLE);
        this.zoomAnimator.overlayView.clearAnimation();
        this.zoomAnimator.overlayView.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
