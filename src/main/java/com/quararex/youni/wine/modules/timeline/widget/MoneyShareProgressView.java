/*
 * Draws a fixed-size circular progress ring and centers any child views inside it. The constructor
 * converts the 66dp size and 5dp stroke into pixels; onDraw paints a gray full circle and an
 * orange arc whose sweep is the progress fraction. animateProgress runs a ValueAnimator from 0 to
 * the target fraction, and the update listener stores each frame's value in progress and redraws.
 * onMeasure always reports the fixed size, and onLayout centers each child within it.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

public class MoneyShareProgressView extends ViewGroup {
    private final int size;
    private final int strokeWidth;
    private final Paint paint;
    private final RectF arcBounds;
    private final Path arcPath;
    private float progress = 0;
    private ValueAnimator animator;

    public MoneyShareProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPath = new Path();
        arcBounds = new RectF();
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; at density 2 the stroke is 10
        // px and size is 132 px.
        strokeWidth = (int) (5 * density + 0.5f);
        size = (int) (66 * density + 0.5f);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // A ViewGroup skips onDraw by default, so this is needed for the ring to appear.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(0xffc8c8c8);
        // Radius is reduced by half the stroke so the stroke stays inside the square; at size 132
        // and stroke 10 the circle is centered at 66 with radius 61.
        canvas.drawCircle(size / 2, size / 2, (size - strokeWidth) / 2, paint);
        paint.setColor(0xffff9600);
        arcPath.reset();
        arcBounds.set(strokeWidth / 2, strokeWidth / 2, size - strokeWidth / 2, size - strokeWidth / 2);
        // Angles run clockwise from three o'clock, so starting at 270 - 360 * progress and
        // sweeping 360 * progress always ends at twelve o'clock; progress 0.25 starts at 180 and
        // sweeps 90 degrees up to the top.
        arcPath.addArc(arcBounds, 270 - 360 * progress, 360 * progress);
        canvas.drawPath(arcPath, paint);
    }

    /**
     * 设置进度环动画
     */
    public final void animateProgress(float progress) {
        // Clamping keeps the target in 0 to 1, which also keeps the duration between 0 and 1200
        // ms.
        if (progress < 0) progress = 0;
        else if (progress > 1) progress = 1;
        // Stops any running animation before a new one is created, so only one animator updates
        // progress at a time.
        if (animator != null) animator.end();
        // The frame delay is a static setting, so it applies to every ValueAnimator from this
        // library, not just this view's.
        ValueAnimator.setFrameDelay(15L);
        // Each call restarts from an empty ring rather than from the current progress.
        animator = ValueAnimator.ofFloat(0.0F, progress);
        animator.setInterpolator(new DecelerateInterpolator());
        // Larger targets run longer: progress 0.5 gives 600 ms, and 1 gives 1200 ms.
        animator.setDuration((long) (1200 * progress));
        animator.addUpdateListener(updateListener);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending and dropping the animator stops updates to a view that is no longer attached.
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.end();
            animator = null;
        }
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float np = (Float) animation.getAnimatedValue();
            // Clamped again because an interpolated value could fall slightly outside the range.
            if (np < 0) np = 0;
            else if (np > 1) np = 1;
            progress = np;
            invalidate();
        }
    };

    //---以下是ViewGroup的必要实现---//

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored for this view's own size, so the ring is always size
        // pixels square regardless of layout params.
        setMeasuredDimension(size, size);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 只需要居中就好
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Centering uses the child's measured size; a child larger than the ring gets negative
            // left and top offsets.
            child.layout((getMeasuredWidth() - child.getMeasuredWidth()) / 2,
                    (getMeasuredHeight() - child.getMeasuredHeight()) / 2,
                    (getMeasuredWidth() + child.getMeasuredWidth()) / 2,
                    (getMeasuredHeight() + child.getMeasuredHeight()) / 2);
        }
    }
}
