/*
 * Runs a three-page slideshow of paired phone and message images; a tap, a click or an upward
 * fling advances it, and a downward fling steps back. GuidePageController starts it: onStepStarted
 * plays the first transition while the content is still animating, and onStepEnded starts the
 * looping swipe hint and sets started, which the tap and fling callbacks check before reacting.
 * Each transition slides the current pair out and the other pair in as one AnimatorSet, and only
 * the set's end listener changes step. While animating is set, a second transition cannot start
 * over one that is running. Advancing past the last page calls the finish listener instead of
 * animating.
 */
package com.quararex.youni.guide.controllers;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.quararex.youni.R;

import java.util.ArrayList;

/**
 * showNextStep, onFling and onStepEnded use the view fields without null checks, so the views must
 * be assigned before any of these methods runs.
 */
final class GuideGestureController implements GestureDetector.OnGestureListener, View.OnClickListener, GuidePageController.GuideStepListener {
    ImageView phoneCurrent;
    ImageView phoneNext;
    ImageView messageCurrent;
    ImageView messageNext;
    ImageView swipeHint;
    View container;

    /**
     * True from a transition's start to its end; showNextStep and the backward fling return early
     * while it is set.
     */
    boolean animating;
    /**
     * Index of the page on screen, from 0 to 2; the image arrays are read at step and at step plus
     * or minus one.
     */
    int step;
    /**
     * Set by onStepEnded; until then, taps and flings return false and change nothing.
     */
    boolean started;

    private static final int phoneImages[] = {
            R.drawable.guide_phone_message, R.drawable.guide_phone_wallet, R.drawable.guide_phone_social
    };
    private static final int messageImages[] = {
             R.drawable.guide_message, R.drawable.guide_wallet, R.drawable.guide_social
    };
    /**
     * Resting y of the phone and message views, read on first use before any slide has moved them;
     * 0 means not yet read.
     */
    private float phoneY;
    private float messageY;

    /**
     * Created once in onStepEnded and reused by its own end listener to loop the hint.
     */
    Animation hintAnimation;
    GuideManager.GuideFinishListener finishListener;

    private void showNextStep() {
        if (animating) {
            return;
        }
        // Page 2 is the last of the three, so another advance ends the guide and leaves step
        // unchanged.
        if (step == 2) {
            if (finishListener != null) {
                finishListener.onFinished();
            }
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<Animator>();
        if (phoneY == 0) {
            phoneY = ViewHelper.getY(phoneCurrent);
        }
        if (step >= 0) {
            phoneCurrent.setVisibility(View.VISIBLE);
            phoneCurrent.setImageResource(phoneImages[step]);
            // The outgoing phone rises from its resting y to one view height above the top and
            // fades out over 600 ms; the outgoing message does the same 200 ms later.
            addSlideAnimations(animators, phoneCurrent, phoneY, -phoneCurrent.getHeight(), 1, 0, 600, 0);
        }
        phoneNext.setVisibility(View.VISIBLE);
        phoneNext.setImageResource(phoneImages[step + 1]);
        // The incoming phone starts at the container's bottom edge and settles at the resting y
        // over 800 ms.
        addSlideAnimations(animators, phoneNext, container.getHeight(), phoneY, 0, 1, 800, 0);

        if (messageY == 0) {
            messageY = ViewHelper.getY(messageCurrent);
        }
        if (step >= 0) {
            messageCurrent.setVisibility(View.VISIBLE);
            messageCurrent.setImageResource(messageImages[step]);
            addSlideAnimations(animators, messageCurrent, messageY, -messageCurrent.getHeight(), 1, 0, 600, 200);
        }
        messageNext.setVisibility(View.VISIBLE);
        messageNext.setImageResource(messageImages[step + 1]);
        // With its 600 ms delay, the incoming message ends at 1400 ms, the latest of the four, so
        // the set ends then.
        addSlideAnimations(animators, messageNext, container.getHeight(), messageY, 0, 1, 800, 600);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animator) {
                animating = true;
            }

            @Override
            public final void onAnimationCancel(Animator animator) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                animating = false;
                // step moves only when the set finishes, so the indices read above refer to the
                // page that was on screen when the transition began.
                step++;
            }
        });
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    private void addSlideAnimations(ArrayList<Animator> animators, View view, float startOffset, float endOffset, float startAlpha, float endAlpha, int duration, int startDelay) {
        // Start y and alpha are applied at once rather than when a delayed animator begins, so a
        // delayed view waits in its start state instead of showing where it was before.
        ViewHelper.setY(view, startOffset);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "y", new float[] { startOffset, endOffset }).setDuration(duration);
        yAnimator.setInterpolator(new DecelerateInterpolator());
        yAnimator.setStartDelay(startDelay);
        ViewHelper.setAlpha(view, startAlpha);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", new float[] { startAlpha, endAlpha }).setDuration(duration);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setStartDelay(startDelay);
        animators.add(yAnimator);
        animators.add(alphaAnimator);
    }

    @Override
    public final void onClick(View v) {
        // A click skips the started check that taps and flings make, so it can advance before the
        // hint appears.
        showNextStep();
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!started) {
            return false;
        }
        // A negative vertical velocity is an upward fling, which advances; a downward or zero
        // fling goes back a page only when the first page is not showing and no transition is
        // running.
        if (velocityY < 0) {
            showNextStep();
        } else if (step > 0 && !animating) {
            AnimatorSet animatorSet2 = new AnimatorSet();
            ArrayList<Animator> animators = new ArrayList<Animator>();
            if (messageY == 0) {
                messageY = ViewHelper.getY(messageCurrent);
            }

            // Going back, the previous pair drops in from one view height above onto the resting y
            // while the current pair slides down past the container's bottom, the reverse of
            // showNextStep.
            messageNext.setImageResource(messageImages[step - 1]);
            addSlideAnimations(animators, messageNext, -messageNext.getHeight(), messageY, 0, 1, 800, 0);

            messageCurrent.setVisibility(View.VISIBLE);
            messageCurrent.setImageResource(messageImages[step]);
            addSlideAnimations(animators, messageCurrent, messageY, container.getHeight(), 1, 0, 600, 0);

            if (phoneY == 0) {
                phoneY = ViewHelper.getY(phoneCurrent);
            }

            phoneNext.setImageResource(phoneImages[step - 1]);
            // When going back, the phone pair lags the message pair by 200 ms, the opposite order
            // from advancing.
            addSlideAnimations(animators, phoneNext, -phoneNext.getHeight(), phoneY, 0, 1, 800, 200);

            phoneCurrent.setVisibility(View.VISIBLE);
            phoneCurrent.setImageResource(phoneImages[step]);
            addSlideAnimations(animators, phoneCurrent, phoneY, container.getHeight(), 1, 0, 600, 200);

            animatorSet2.addListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationStart(Animator animator) {
                    animating = true;
                }

                @Override
                public final void onAnimationCancel(Animator animator) {
                }

                @Override
                public final void onAnimationRepeat(Animator animator) {
                }

                @Override
                public final void onAnimationEnd(Animator animator) {
                    animating = false;
                    // Decremented only when the set ends, like the increment in showNextStep.
                    step--;
                }
            });
            animatorSet2.playTogether(animators);
            animatorSet2.start();
        }
        // Once started, every fling is consumed, even one that changes nothing because a
        // transition is running or the first page is showing.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        if (!started) {
            return false;
        }
        showNextStep();
        return true;
    }

    @Override
    public final void onStepStarted() {
        // Called as the content animation begins, with step at 0, so the move from page 0 to page
        // 1 plays alongside it.
        showNextStep();
    }

    @Override
    public final void onStepEnded() {
        // The null check starts the hint only once, though started is set on every call.
        if (hintAnimation == null) {
            // Moves the hint up by a tenth of its own height; with three reversed repeats it plays
            // up, down, up, down for 1000 ms and ends where it began.
            hintAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -0.1F);
            hintAnimation.setDuration(250);
            hintAnimation.setRepeatCount(3);
            hintAnimation.setRepeatMode(Animation.REVERSE);
            hintAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    // After each 1000 ms run the hint rests for 1500 ms and then plays again, so
                    // it keeps repeating in 2500 ms cycles.
                    swipeHint.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            hintAnimation.reset();
                            hintAnimation.start();
                            swipeHint.startAnimation(hintAnimation);
                        }
                    }, 1500);
                }
            });
            swipeHint.setVisibility(View.VISIBLE);
            swipeHint.startAnimation(hintAnimation);

        }
        started = true;
    }

    final void setFinishListener(GuideManager.GuideFinishListener finishListener) {
        this.finishListener = finishListener;
    }

}
