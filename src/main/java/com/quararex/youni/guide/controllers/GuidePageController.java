/*
 * Handles the guide page's button and its exit animation, and relays progress to the background
 * and slideshow listeners. A checkbox change enables or disables the button, and a button click
 * shows a loading state before it is forwarded to clickListener. fadeOut first fades fadeView,
 * then moves contentView up to y 0 while fading it out. Each y on the way goes to offsetListener,
 * and stepListener is called at the start and at the end of that move. onGlobalLayout reports the
 * content's first laid-out y, so the listener starts from the content's resting place.
 */
package com.quararex.youni.guide.controllers;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.quararex.youni.R;

final class GuidePageController implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, CompoundButton.OnCheckedChangeListener {
    View contentView;
    View fadeView;
    TextView button;
    View.OnClickListener clickListener;
    OffsetListener offsetListener;
    GuideStepListener stepListener;
    /**
     * First nonzero y read for contentView; 0 means no position has been stored yet, so
     * onGlobalLayout keeps checking.
     */
    private float startOffset;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            button.setEnabled(true);
        else
            button.setEnabled(false);
    }

    @Override
    public final void onClick(View v) {
        button.setBackgroundResource(R.drawable.new_guide_btn_normal);
        button.setText("\u52a0\u8f7d\u4e2d...");
        // The clicked view is disabled before forwarding, so repeated clicks do not reach
        // clickListener again unless it is re-enabled.
        v.setEnabled(false);
        if (clickListener != null)
            clickListener.onClick(v);
    }

    public final void fadeOut() {
        // The content move starts only in this animator's end callback, so fadeView is gone before
        // the content moves, 300 ms after fadeOut is called.
        final ObjectAnimator fadeOutFade = ObjectAnimator.ofFloat(fadeView, "alpha", new float[] { 1.0F, 0.0F }).setDuration(300);
        fadeOutFade.addListener(new Animator.AnimatorListener() {
			@Override
			public final void onAnimationCancel(Animator animation) {
			}

			@Override
			public final void onAnimationRepeat(Animator animation) {
			}

			@Override
			public final void onAnimationStart(Animator property) {
			}

			@Override
			public final void onAnimationEnd(Animator animation) {
				// Starts from wherever contentView sits now; both animators share 800 ms and the
				// decelerating curve, so position and fade end together.
				final ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(contentView, "y", new float[] { ViewHelper.getY(contentView), 0 }).setDuration(800);
				contentAnimator.setInterpolator(new DecelerateInterpolator());
				ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(contentView, "alpha", new float[] { 1, 0 }).setDuration(800);
				fadeAnimator.setInterpolator(new DecelerateInterpolator());
				contentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public final void onAnimationUpdate(ValueAnimator property) {
						float offset = ((Float) property.getAnimatedValue()).floatValue();
						if (offsetListener != null) {
							// Each animation frame passes on the new y, so the background's dimmed
							// band rises with the content up to 0.
							offsetListener.onOffsetChanged(offset);
						}
					}
				});
				contentAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public final void onAnimationCancel(Animator property) {
					}

					@Override
					public final void onAnimationRepeat(Animator property) {
					}

					@Override
					public final void onAnimationStart(Animator property) {
						if (stepListener != null) {
							// The slideshow's first transition begins as the content starts
							// leaving.
							stepListener.onStepStarted();
						}
					}

					@Override
					public final void onAnimationEnd(Animator property) {
						if (stepListener != null) {
							// Once the content has gone, the slideshow accepts gestures and starts
							// its swipe hint.
							stepListener.onStepEnded();
						}
					}
				});
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(contentAnimator, fadeAnimator);
				animatorSet.start();
			}
		});
        fadeOutFade.start();
    }

    @Override
    public final void onGlobalLayout() {
        // Runs on every layout pass; once a nonzero y is stored the check skips the body, so the
        // listener hears the resting offset once, or on each pass while the y stays 0.
        if (startOffset == 0) {
            startOffset = ViewHelper.getY(contentView);
            if (offsetListener != null)
                offsetListener.onOffsetChanged(startOffset);
        }
    }

    interface GuideStepListener {
        public void onStepStarted();
        public void onStepEnded();
    }

    public interface OffsetListener {
        public void onOffsetChanged(float offset);
    }

}
