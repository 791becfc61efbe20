/*
 * Zooms a timeline thumbnail into a full-screen viewer and back. On open, it records the screen
 * bounds of every thumbnail in a MultiImageView. It then animates a copy of the tapped one from
 * those bounds while fading in an overlay and shrinking the background, and adds a video or
 * gallery fragment once the shrink ends. The shared galleryListener lets those fragments report
 * the page shown and start the reverse animation. The showing flag blocks a second open until
 * release() clears it, and closeGallery() pops the fragment after pointing the zoom-out at the
 * thumbnail of the current page.
 */
package com.quararex.youni.wine.modules.timeline.view;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.modules.timeline.WineImageGalleryFragment;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineVideoPlayerFragment;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;
import com.quararex.youni.wine.widget.imageview.MultiImageView;

import java.util.ArrayList;

public final class ImageZoomAnimator {
    private WineVideoPlayerFragment videoFragment;
    private WineImageGalleryFragment galleryFragment;
    private AnimatedImageView animatedImageView;
    View overlayView;
    private View backgroundView;
    private MultiImageView multiImageView;
    ImageView currentImageView;
    private ArrayList<WineMedia> mediaList;
    private int currentIndex;
    private FragmentManager fragmentManager;
    /**
     * Reused buffer filled by getLocationOnScreen for each thumbnail.
     */
    private int[] location = new int[2];
    private boolean showing;
    // 25dp offset subtracted from the on-screen y position of the images
    private int topOffset;
    /**
     * Start bounds for each thumbnail, indexed like the MultiImageView's images. The constructor
     * sizes these arrays for nine thumbnails.
     */
    private int[] startX;
    private int[] startY;
    private int[] startWidths;
    private int[] startHeights;
    private View.OnClickListener closeClickListener;
    /**
     * Handed to both viewer fragments. release() is also called directly when adding the gallery
     * throws.
     */
    TimelineActionListener galleryListener;

    public ImageZoomAnimator(FragmentManager fragmentManager, WineTimelineBaseFragment.TimelineHost timelineHost) {
        this.startX = new int[9];
        this.startY = new int[9];
        this.startWidths = new int[9];
        this.startHeights = new int[9];
        this.closeClickListener = new View.OnClickListener(){

            public final void onClick(View view) {
                ImageZoomAnimator.this.closeGallery();
            }
        };
        this.galleryListener = new TimelineActionListener(){

            @Override
            public final void refresh() {
                ImageZoomAnimator.this.animatedImageView.setVisibility(View.INVISIBLE);
            }

            // Keeps currentIndex in step with the page shown, which closeGallery uses to choose
            // the thumbnail to return to.
            @Override
            public final void selectItem(int n) {
                ImageZoomAnimator.this.currentIndex = n;
            }

            // Clears showing first so a new open is accepted, then reverses the opening effects
            // over 250 ms. The background scales from 0.96 back to 1, the overlay fades to 0 with
            // ZoomOutEndListener on that fade, and the animated copy runs its transition
            // backwards.
            @Override
            public final void release() {
                ImageZoomAnimator.this.showing = false;
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(ImageZoomAnimator.this.backgroundView, "scaleX", new float[]{0.96f, 1.0f}).setDuration(250L);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(ImageZoomAnimator.this.backgroundView, "scaleY", new float[]{0.96f, 1.0f}).setDuration(250L);
                AnimatorSet scaleSet = new AnimatorSet();
                scaleSet.playTogether(scaleX, scaleY);
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(ImageZoomAnimator.this.overlayView, "alpha", new float[]{1.0f, 0.0f}).setDuration(250L);
                fadeOut.addListener(new ZoomOutEndListener(ImageZoomAnimator.this));
                fadeOut.start();
                scaleSet.start();
                ImageZoomAnimator.this.animatedImageView.setVisibility(View.VISIBLE);
                ImageZoomAnimator.this.animatedImageView.animateTransition(true);
            }
        };
        this.overlayView = timelineHost.getOverlayView();
        this.backgroundView = timelineHost.getBackgroundView();
        this.animatedImageView = timelineHost.getImageView();
        // Converts 25 dp to pixels with rounding to nearest. At density 2.0, 25 × 2.0 + 0.5 =
        // 50.5, which the cast truncates to 50; at 1.5 it gives 38.
        this.topOffset = (int)(this.animatedImageView.getContext().getResources().getDisplayMetrics().density * 25.0f + 0.5f);
        this.overlayView.setOnClickListener(new View.OnClickListener(){

            // Taps on the overlay are ignored unless a viewer is open.
            public final void onClick(View view) {
                if (ImageZoomAnimator.this.showing) {
                    ImageZoomAnimator.this.closeGallery();
                }
            }
        });
        this.fragmentManager = fragmentManager;
    }

    /**
     * Always zooms from thumbnail 0 and plays the first media's resource URL with its thumbnail.
     * The fragment goes onto the back stack, which is what lets popBackStack in closeGallery
     * remove it.
     */
    public final void openImage(MultiImageView multiImageView, final ArrayList<WineMedia> arrayList) {
        this.openWithAnimation(multiImageView, arrayList, 0, new Runnable(){

            @Override
            public final void run() {
                ImageZoomAnimator.this.videoFragment = WineVideoPlayerFragment.newInstance(arrayList.get(0).contentResourceUrl, arrayList.get(0).contentThumbnailUrl);
                ImageZoomAnimator.this.videoFragment.setListener(ImageZoomAnimator.this.galleryListener);
                ImageZoomAnimator.this.videoFragment.setRetainInstance(false);
                ImageZoomAnimator.this.fragmentManager.beginTransaction().add(16908290, ImageZoomAnimator.this.videoFragment, null).setCustomAnimations(0, 0, 0, 0).addToBackStack("default").commit();
            }
        });
    }

    /**
     * Opens the gallery at index n, and tapping a gallery item closes it through closeGallery.
     */
    public final void openImageAt(MultiImageView multiImageView, final ArrayList<WineMedia> arrayList, final int n) {
        this.openWithAnimation(multiImageView, arrayList, n, new Runnable(){

            @Override
            public final void run() {
                ImageZoomAnimator.this.galleryFragment = WineImageGalleryFragment.newInstance(arrayList, n);
                ImageZoomAnimator.this.galleryFragment.setItemClickListener(ImageZoomAnimator.this.closeClickListener);
                ImageZoomAnimator.this.galleryFragment.setTimelineListener(ImageZoomAnimator.this.galleryListener);
                // If the commit throws, the zoom is reversed so the thumbnail returns and later
                // opens still work.
                try {
                    ImageZoomAnimator.this.fragmentManager.beginTransaction().add(16908290, ImageZoomAnimator.this.galleryFragment, null).setCustomAnimations(0, 0, 0, 0).addToBackStack("default").commit();
                }
                catch (Exception ignored) {
                    ImageZoomAnimator.this.galleryListener.release();
                }
            }
        });
    }

    /**
     * Does nothing while a viewer is already showing. The loop first stores the bounds of
     * thumbnails 0 to size-1, then the exit branch animates thumbnail n, so n must be below the
     * list size.
     */
    private void openWithAnimation(MultiImageView multiImageView, ArrayList<WineMedia> arrayList, int n, final Runnable runnable) {
        if (this.showing) {
            return;
        }
        this.showing = true;
        this.currentIndex = n;
        int size = arrayList.size();
        int index = 0;
        do {
            // Exit branch, reached only after every thumbnail's bounds are recorded.
            if (index >= size) {
                this.mediaList = arrayList;
                this.multiImageView = multiImageView;
                float x = this.startX[n];
                float y = this.startY[n];
                int width = this.startWidths[n];
                int height = this.startHeights[n];
                final ImageView imageView = multiImageView.getImageView(n);
                this.currentImageView = imageView;
                WineMedia wineMedia = (WineMedia)imageView.getTag();
                // The aspect ratio comes from the media's own size, so 800 × 600 gives about 1.33.
                this.animatedImageView.setAspectRatio((float)wineMedia.getWidth() * 1.0f / (float)wineMedia.getHeight());
                this.animatedImageView.getImageView().loadCached(wineMedia.contentThumbnailUrl);
                // Images also get target bounds from their media dimensions, while other media get
                // only start bounds.
                if (wineMedia.isImage()) {
                    this.animatedImageView.setStartAndTargetBounds((int)x, (int)y, width, height, wineMedia.getWidth(), wineMedia.getHeight());
                } else {
                    this.animatedImageView.setStartBounds((int)x, (int)y, width, height);
                }
                this.animatedImageView.setVisibility(View.VISIBLE);
                this.animatedImageView.animateTransition(false);
                this.overlayView.setVisibility(View.VISIBLE);
                // The overlay fades in over 270 ms while the background shrinks to 96% over 250 ms
                // with deceleration. The fragment waits for the shrink, not the fade.
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this.overlayView, "alpha", new float[]{0.0f, 1.0f}).setDuration(270L);
                AnimatorSet scaleSet = new AnimatorSet();
                scaleSet.playTogether(ObjectAnimator.ofFloat(this.backgroundView, "scaleX", new float[]{1.0f, 0.96f}).setDuration(250L), ObjectAnimator.ofFloat(this.backgroundView, "scaleY", new float[]{1.0f, 0.96f}).setDuration(250L));
                scaleSet.setInterpolator(new DecelerateInterpolator());
                scaleSet.addListener(new Animator.AnimatorListener(){

                    @Override
                    public final void onAnimationStart(Animator animation) {
                        // The real thumbnail is hidden so that only the animated copy is seen
                        // moving.
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        // Adds the viewer fragment. A cancelled shrink never reaches this, so no
                        // fragment is added in that case.
                        runnable.run();
                    }

                    @Override
                    public final void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public final void onAnimationRepeat(Animator animation) {
                    }
                });
                fadeIn.start();
                scaleSet.start();
                return;
            }
            // remember where each thumbnail sits on screen
            ImageView view = multiImageView.getImageView(index);
            view.getLocationOnScreen(this.location);
            this.startX[index] = this.location[0];
            this.startY[index] = this.location[1] - this.topOffset;
            this.startWidths[index] = view.getWidth();
            this.startHeights[index] = view.getHeight();
            ++index;
        } while (true);
    }

    /**
     * Returns false when nothing is open, so the caller can handle the event itself. Otherwise it
     * returns true, even when the gallery reports it can go back and nothing is popped here.
     */
    public final boolean closeGallery() {
        boolean handled = true;
        if (!this.showing) {
            handled = false;
        } else if (this.galleryFragment != null && this.galleryFragment.isAdded()) {
            if (!this.galleryFragment.canGoBack()) {
                BasicLazyLoadImageView imageView = this.multiImageView.getImageView(this.currentIndex);
                int size = this.mediaList.size();
                // An index past the media list skips the thumbnail update, and the gallery is
                // still popped.
                if (this.currentIndex < size) {
                    WineMedia wineMedia = this.mediaList.get(this.currentIndex);
                    // When the user paged away from the opened image, the old thumbnail is shown
                    // again and the new one hidden. The zoom-out start bounds then move to the new
                    // thumbnail, so the image returns to where that page sits in the grid.
                    if (imageView != this.currentImageView) {
                        this.currentImageView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                        this.currentImageView = imageView;
                        imageView.loadUrl(wineMedia.contentThumbnailUrl);
                        this.animatedImageView.setAspectRatio((float)wineMedia.getWidth() * 1.0f / (float)wineMedia.getHeight());
                        float x = this.startX[this.currentIndex];
                        float y = this.startY[this.currentIndex];
                        int width = this.startWidths[this.currentIndex];
                        int height = this.startHeights[this.currentIndex];
                        this.animatedImageView.setStartBounds((int)x, (int)y, width, height);
                    }
                    this.animatedImageView.getImageView().loadCached(wineMedia.contentThumbnailUrl);
                }
                // Pops the gallery transaction added in openImageAt.
                this.fragmentManager.popBackStack();
            }
        } else if (this.videoFragment != null && this.videoFragment.isAdded()) {
            this.fragmentManager.popBackStack();
        }
        return handled;
    }
}
