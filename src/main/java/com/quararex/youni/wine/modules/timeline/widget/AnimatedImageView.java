/*
 * Animates one child image between a start rectangle and an end size centered in this view.
 * Callers set the start bounds (and optionally a dp target size) and the aspect ratio, then call
 * animateTransition. That method fixes the end size, and a 250 ms ValueAnimator's update listener
 * interpolates width, height and center, then requests layout. onMeasure sizes the child to the
 * current values and onLayout centers it on the current center. The exit run goes from 1 to 0 and
 * calls loadUrl(null) on the image when it ends.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;

/**
 * 看大图的动画
 * 
 */
public class AnimatedImageView extends ViewGroup {

    /**
     * The start values are fixed by setStartBounds; the current and center values change every
     * frame; the target values are a pixel size, or -1 when unset.
     */
    private int startWidth, startHeight, startCenterX, startCenterY;
    private int currentWidth, currentHeight, centerX, centerY;
    private int targetWidth, targetHeight;
    /**
     * View size comes from the last measure pass; imageWidth and imageHeight are the animation's
     * end size.
     */
    private int viewWidth, viewHeight, imageWidth, imageHeight;
    private int viewCenterX, viewCenterY;

    private BasicLazyLoadImageView imageView;

    /**
     * Read as width divided by height by the fitting code in animateTransition.
     */
    private float aspectRatio = 1.0f;

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The start fields are still zero here, so the center is (0,0) until setStartBounds is
        // called.
        centerX = startCenterX;
        centerY = startCenterY;
        setWillNotDraw(false);
        imageView = new BasicLazyLoadImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);
    }

    public final void setStartBounds(int left, int top, int width, int height) {
        startWidth = width;
        startHeight = height;
        // Integer halves, e.g. left 10 and width 101 give center 60.
        startCenterX = left + width / 2;
        startCenterY = top + height / 2;
        centerX = startCenterX;
        centerY = startCenterY;
        currentWidth = startWidth;
        currentHeight = startHeight;
        // -1 marks that no target is set, so animateTransition fits the end size to the view.
        targetWidth = -1;
        targetHeight = -1;
    }

    /**
     * 设置起始bounds，并以dp数值设置目标尺寸，按屏幕密度换算成像素
     */
    public final void setStartAndTargetBounds(int startLeft, int startTop, int startWidth, int startHeight, int imageWidth, int imageHeight) {
        setStartBounds(startLeft, startTop, startWidth, startHeight);
        float scale = getContext().getResources().getDisplayMetrics().density;

        // Converts dp to pixels and truncates, e.g. 300 dp at density 2.0 gives 600 px.
        targetWidth = (int) (imageWidth * scale);
        targetHeight = (int) (imageHeight * scale);
    }

    public final BasicLazyLoadImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child is centered on centerX/centerY and ignores the bounds the parent passes in.
        int left = centerX - imageView.getMeasuredWidth() / 2;
        int top = centerY - imageView.getMeasuredHeight() / 2;
        l = left;
        t = top;
        r = left + imageView.getMeasuredWidth();
        b = top + imageView.getMeasuredHeight();
        imageView.layout(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The child is measured exactly at the interpolated size, so each frame's requestLayout
        // resizes it.
        int imageWSpec = currentWidth | MeasureSpec.EXACTLY;
        int imageHHSpec = currentHeight | MeasureSpec.EXACTLY;
        imageView.measure(imageWSpec, imageHHSpec);

        // The end center is the middle of the view.
        viewCenterX = viewWidth / 2;
        viewCenterY = viewHeight / 2;
    }

    /**
     * 设置图片的长宽比，用于计算动画终点
     */
    public final void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        // Uses the last measured width; every branch of animateTransition assigns imageHeight
        // again before it is used.
        imageHeight = (int) (viewWidth / aspectRatio);
    }

    /**
     * 图片显示动画
     *
     */
    public final void animateTransition(boolean out) {
        // use target
        float aspectRatio = this.aspectRatio;

        // 目标尺寸有效且小于视图时直接使用，否则按长宽比适配视图
        if (targetWidth > 0 && targetHeight > 0) {
            imageWidth = targetWidth;
            imageHeight = targetHeight;

            // The target size is kept only if it is strictly smaller than the view on both axes;
            // otherwise it is fitted like the branch below.
            if (!(imageWidth < viewWidth && imageHeight < viewHeight)) {
                // Fit: when the view is narrower than the image ratio the width binds. For a
                // 1080x1920 view (0.5625), ratio 1.5 gives 1080x720, while ratio 0.5 gives height
                // 1920 and width 960.
                if (1.0f * viewWidth / viewHeight < aspectRatio) {
                    imageWidth = viewWidth;
                    imageHeight = (int) (imageWidth / aspectRatio);
                } else {
                    imageHeight = viewHeight;
                    imageWidth = (int) (aspectRatio * imageHeight);
                }
            }
        } else {
            if (1.0f * viewWidth / viewHeight < aspectRatio) {
                imageWidth = viewWidth;
                imageHeight = (int) (imageWidth / aspectRatio);
            } else {
                imageHeight = viewHeight;
                imageWidth = (int) (aspectRatio * imageHeight);
            }
        }

        ValueAnimator animator;
        // The exit run goes from 1 to 0, so the frames move from the end size back to the start
        // rectangle.
        if (out) {
            animator = ValueAnimator.ofFloat(1.0f, 0f).setDuration(250L);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs only when the exit run ends, so the image stays in place while it
                    // shrinks.
                    imageView.loadUrl(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(250L);
        }

        // One shared listener drives both directions, because the ratio alone selects the
        // position.
        animator.addUpdateListener(updateListener);
        animator.start();
    }

    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float ratio = (Float) animation.getAnimatedValue();
            // Linear interpolation: start 200, end 1080 and ratio 0.5 give 200 + 440 = 640.
            currentWidth = startWidth + (int) ((imageWidth - startWidth) * ratio);
            currentHeight = startHeight + (int) ((imageHeight - startHeight) * ratio);

            centerX = startCenterX + (int) ((viewCenterX - startCenterX) * ratio);
            centerY = startCenterY + (int) ((viewCenterY - startCenterY) * ratio);
            requestLayout();
        }
    };
}
