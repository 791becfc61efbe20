/*
 * Hosts one child view and shows only the top currentHeight pixels of it: the group is measured at
 * currentHeight while the child gets the full spec and is laid out from the top-left. The animate
 * methods drive setCurrentHeight from a CountDownTimer ticking every 15 ms, moving from
 * startOffset toward startOffset - distance along a decelerating curve. dispatchDraw paints a
 * width-scaled background behind the child and derives the maxHeight cap from it.
 */
package com.quararex.youni.modules.contacts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public final class ContactsListHeaderView extends ViewGroup {
  protected ContactsListHeaderView() {
    super(null);
  }

  /**
   * Cubic ease-out, 1 + (x - 1)^3: it gives 0 at x = 0, 0.875 at x = 0.5 and 1 at x = 1, so most
   * of the motion happens early.
   */
  private static final Interpolator decelerateInterpolator = new Interpolator() {
    @Override
    public final float getInterpolation(float x) {
      x -= 1.0f;
      return (1.0f + (x * (x * x)));
    }
  };

  @Override
  protected final void onLayout(boolean changed, int l, int t, int r, int b) {
    View child = getChildView();
    if (child != null) {
      child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    if (currentHeight < 0) {
      currentHeight = 0;
    }
    setMeasuredDimension(width, currentHeight);
    View child = getChildView();
    if (child != null) {
      child.measure(widthMeasureSpec, heightMeasureSpec);
      childHeight = child.getMeasuredHeight();
    }
  }

  /**
   * Animates to the child's measured height at 3 ms per pixel, capped at 350 ms. From 200 px with
   * an 80 px child, distance is 120 and the duration of 360 is cut to 350. A header shorter than
   * its child gets a negative distance and grows, hence Math.abs.
   */
  public final long animateToHeaderHeight() {
    mode = 1;
    startOffset = currentHeight;
    distance = startOffset-childHeight;
    long duration = Math.abs(distance) * 3;
    duration = duration > 350 ? 350 : duration;
    ScrollAnimTimer timer = new ScrollAnimTimer(duration);
    timer.startAnimation();
    return duration;
  }

  public final int getChildHeight() {
    return childHeight;
  }

  private int childHeight;
  PaintFlagsDrawFilter drawFilter;
  private int pendingPosition;
  private Bitmap background;
  private boolean skipNextCheck;

  /**
   * Collapses to zero height at 4 ms per pixel, capped at 350 ms. Setting pendingPosition to 0
   * makes the timer put the list view into state 0 when it finishes.
   */
  public final long animateToZero(final int position) {
    mode = 3;
    startOffset = currentHeight;
    distance = startOffset;
    long duration = distance * 4;
    duration = duration > 350 ? 350 : duration;
    pendingPosition = 0;
    final ScrollAnimTimer timer = new ScrollAnimTimer(duration);
    timer.startAnimation();
    return duration;
  }

  /**
   * True when at least half the child is showing: with a 100 px child, a height of 50 qualifies
   * and 49 does not. A set skipNextCheck forces one true result and is cleared.
   */
  public final boolean shouldTriggerRefresh() {
    if (skipNextCheck) {
      skipNextCheck = false;
      return true;
    }

    return (currentHeight - (childHeight / 2) >= 0);
  }

  private final class ScrollAnimTimer extends CountDownTimer {

    private long startTime;

    private float timeScale;

    public ScrollAnimTimer(long totalDuration) {
      super(totalDuration, 15L);
      timeScale = 1.0f / totalDuration;
    }

    public final void startAnimation() {
      startTime = AnimationUtils.currentAnimationTimeMillis();
      start();
    }

    @Override
    public final void onFinish() {
      if (pendingPosition != -1 && listView != null) {
        listView.setState(pendingPosition);
        pendingPosition = -1;
      }
      // Lands exactly on the target, since the last tick can stop short of it.
      setCurrentHeight((int) (startOffset - distance * 1.0f));
    }

    @Override
    public final void onTick(long millisUntilFinished) {
      // Progress comes from the animation clock rather than millisUntilFinished, so late ticks do
      // not stretch the motion.
      int elapsed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
      float t = decelerateInterpolator.getInterpolation(elapsed * timeScale);
      setCurrentHeight((int) (startOffset - t * distance));
    }
  }

  private View getChildView() {
    if (getChildCount() != 1) {
      return null;
    }

    return getChildAt(0);
  }

  @Override
  public final void addView(View child) {
    if (getChildCount() > 0) {
      throw new IllegalStateException("ListHeaderView can only have one child view");
    }
    super.addView(child);
  }

  public final int getCurrentHeight() {
    return currentHeight;
  }

  private Paint paint;
  private ContactsListRefreshableListView listView;
  private int startOffset;
  private int distance;
  int mode;
  private int maxHeight;
  private int currentHeight;
  private int bitmapOffset;
  private Matrix scaleMatrix;

  public final void setCurrentHeight(final int newHeight) {
    // Only a repeated request for zero is skipped; any non-zero height always triggers a layout.
    // The height is capped at maxHeight once dispatchDraw has computed it.
    if ((currentHeight != newHeight) || (newHeight != 0)) {
      currentHeight = newHeight;
      if (maxHeight > 0 && currentHeight > maxHeight) {
        currentHeight = maxHeight;
      }
      requestLayout();
    }
  }

  @Override
  protected final void dispatchDraw(Canvas canvas) {
    if ((null != background) && (!background.isRecycled())) {
      // With a 720 px wide view and a 360 by 400 bitmap, s is 2 and maxHeight is 800 minus
      // bitmapOffset. The bitmap is drawn before the children, so the child paints over it.
      final float s = (1.0f * getMeasuredWidth()) / background.getWidth();
      maxHeight = (int) (s * background.getHeight() - bitmapOffset);
      canvas.save();
      canvas.translate(0, -bitmapOffset);
      scaleMatrix.setScale(s, s);
      canvas.setDrawFilter(drawFilter);
      canvas.drawBitmap(background, scaleMatrix, paint);
      canvas.restore();
    }
    super.dispatchDraw(canvas);
  }
}
