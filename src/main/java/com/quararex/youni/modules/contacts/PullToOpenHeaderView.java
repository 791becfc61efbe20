/*
 * A single-child header whose visible height stays at or above a default read from a dimension
 * resource, except after collapse(). It sizes itself to currentHeight while measuring the child at
 * full size. animateTo drives setCurrentHeight from a 15 ms CountDownTimer along a decelerating
 * curve, and when the animation ends it asks the owning PullToOpenListView to collapse item 0.
 * collapse() and expand() write the height directly and set the flag that onMeasure uses to choose
 * between 0 and the default.
 */
package com.quararex.youni.modules.contacts;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.quararex.youni.R;

public final class PullToOpenHeaderView extends ViewGroup
{
    private int childHeight;

    private int currentHeight;

    private int defaultHeight;
    
    private int distance;
    
    private int startOffset;
    
    private PullToOpenListView listView;
    
    private int pendingPosition = -1;
    
    private boolean collapsed = false;
    
    private static final Interpolator decelerateInterpolator = new Interpolator()
    {
        @Override
        public final float getInterpolation(float x)
        {
            x -= 1.0f;
            return 1.0f + x * (x * x);
        }
    };

    public PullToOpenHeaderView(Context context, PullToOpenListView listView)
    {
        super(context);
        this.listView = listView;
        defaultHeight = (int) context.getResources().getDimension(R.dimen.contacts_list_grid_header_height);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View child = getChildView();
        if (child != null)
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // A zero or negative height becomes 0 after collapse() and defaultHeight otherwise, so a
        // collapsed header stays hidden until expand().
        if (currentHeight <= 0) {
            if (collapsed)
                currentHeight = 0;
            else
                currentHeight = defaultHeight;
        }
        
        int height = currentHeight;

        setMeasuredDimension(width, height);
        View child = getChildView();
        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
            childHeight = child.getMeasuredHeight();
        }
    }
    
    private View getChildView()
    {
        if (getChildCount() != 1)
            return null;
        else
            return getChildAt(0);
    }
    
    @Override
    public final void addView(View child)
    {
        if (getChildCount() > 0) {
            throw new IllegalStateException(
                    "ListHeaderView can only have one child view");
        }
        super.addView(child);
    }

    public final void setCurrentHeight(int height)
    {
        // Heights below defaultHeight are raised to it: with a default of 120, a request for 40
        // sets 120. A repeated request for 0 while the height is already 0 is skipped.
        if ((currentHeight != height) || (height != 0)) {
            currentHeight = height < defaultHeight ? defaultHeight : height;
            requestLayout();
        }
    }
    
    /**
     * A positive dest shrinks the height by dest; otherwise the target is 0, which
     * setCurrentHeight lifts to defaultHeight. From 300 with dest 100, the header ends at 200, and
     * 100 px at 4 ms each gives 400 ms, capped at 350.
     */
    public final void animateTo(final int position, int dest)
    {
        if (dest > 0) {
            distance = dest;
            startOffset = currentHeight;
        } else {
            startOffset = currentHeight;
            distance = startOffset;
        }
        long duration = distance * 4;
        duration = duration > 350 ? 350 : duration;
        pendingPosition = 0;
        PullHeaderScrollTimer timer = new PullHeaderScrollTimer(duration);
        timer.startAnimation();
    }
    
    private final class PullHeaderScrollTimer extends CountDownTimer
    {
        private long startTime;

        private float timeScale;

        public PullHeaderScrollTimer(long totalDuration)
        {
            super(totalDuration, 15L);
            timeScale = 1.0f / totalDuration;
        }

        public final void startAnimation()
        {
            startTime = AnimationUtils.currentAnimationTimeMillis();
            start();
        }

        @Override
        public final void onFinish()
        {
            // animateTo sets pendingPosition to 0, so each finished animation collapses item 0
            // once and then resets the marker to -1.
            if (pendingPosition != -1) {
                listView.collapseItem(pendingPosition);
                pendingPosition = -1;
            }
            setCurrentHeight((int) (startOffset - distance * 1.0f));
        }

        @Override
        public final void onTick(long millisUntilFinished)
        {
            int elapsed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            float t = decelerateInterpolator.getInterpolation(elapsed * timeScale);
            setCurrentHeight((int) (startOffset - t * distance));
        }
    }

    public final void syncHeightToChild()
    {
        // Takes the child's last measured height directly, without the defaultHeight clamp that
        // setCurrentHeight applies.
        View child = getChildView();
        if (child != null) {
            currentHeight = child.getMeasuredHeight();
            requestLayout();
        }
    }

    public final int getCurrentHeight()
    {
        return currentHeight;
    }

    public final int getDefaultHeight()
    {
        return defaultHeight;
    }

    public final int getChildHeight()
    {
        return childHeight;
    }
    
    public final void collapse()
    {
        this.collapsed = true;
        currentHeight = 0;
        requestLayout();
    }
    
    public final void expand()
    {
        this.collapsed = false;
        currentHeight = defaultHeight;
        requestLayout();
    }
}
