package com.quararex.youni.wine.modules.timeline.view;

final class ZoomOutEndListener
implements com.a.a.a_2.a_3 {
    final ImageZoomAnimator zoomAnimator;

    ZoomOutEndListener(ImageZoomAnimator imageZoomAnimator) {
        this.zoomAnimator = imageZoomAnimator;
    }

    @Override
    public final void a(com.a.a.a_2 animation) {
    }

    @Override
    public final void b(com.a.a.a_2 animation) {
        // Restores the thumbnail hidden during the zoom and removes the overlay once the fade-out
        // ends.
        this.zoomAnimator.currentImageView.setVisibility(0);
        this.zoomAnimator.overlayView.clearAnimation();
        this.zoomAnimator.overlayView.setVisibility(8);
    }

    @Override
    public final void a() {
    }
}
