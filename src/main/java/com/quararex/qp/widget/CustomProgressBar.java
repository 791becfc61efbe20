/*
 * A loading indicator that draws one bitmap under the matrix of an animation loaded from
 * resources, and redraws itself frame by frame while attached and visible. The constructor decodes
 * the bitmap and decides whether its size is fixed. onMeasure then either scales the bitmap once
 * to the measured width or measures exactly at the fixed size. Attach, detach and visibility
 * changes call startLoading or stopLoading to flip the animating flag. onDraw advances the
 * animation by drawing time and keeps scheduling frames only while that flag and the animation
 * both allow it.
 */
package com.quararex.qp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.quararex.youni.R;

/**
 * 自定义进度条
 * 	用法：在要显示的地方引用 com.quararex.qp.widget.CustomProgressBar 就行了。
 * 
 */
public class CustomProgressBar extends View {

    /**
     * Half of fixedSize, the centre used to offset the animation matrix. For example, fixedSize 48
     * gives pivot 24.
     */
    private int       pivot; // 中点
    private int       defaultSize;
    /**
     * Zero means the size is not settled yet. A positive value makes onMeasure measure exactly at
     * it.
     */
    private int       fixedSize;

    private Bitmap    bitmap;
    /**
     * Set by startLoading and cleared by stopLoading. onDraw draws and schedules frames only while
     * it is true.
     */
    private boolean   animating   = false;
    private Transformation transformation;
    private Animation animation;

    public CustomProgressBar(Context context) {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fixedSize = 0;
        defaultSize = 0;
        bitmap = BitmapFactory
                .decodeResource(getResources(), R.drawable.qp_ic_loading);
        defaultSize = bitmap.getWidth();
        TypedArray typed = getContext().obtainStyledAttributes(attrs, R.styleable.Progress, 0, 0);
        // Indexes 0 and 1 of the Progress styleable are read as raw strings, so their units can be
        // checked.
        String width = typed.getString(0);
        String height = typed.getString(1);
        // 宽高未给出时按测量结果缩放
        if (width != null && height != null && (!width.endsWith("dip") || !height.endsWith("dip"))) {
            // For example, width "wrap_content" with height "40dip" keeps the decoded bitmap
            // width. When both end in "dip", or either is missing, fixedSize stays 0 and onMeasure
            // scales.
            fixedSize = defaultSize;
        }
        typed.recycle();
    }

    private void startLoading() {
        // Not started while hidden. onVisibilityChanged and setVisibility start it once the view
        // is shown.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        animating = true;
        // Objects are reused across restarts. reset makes the next getTransformation start the
        // animation over from the current time.
        if (transformation == null) {
            transformation = new Transformation();
        } else {
            transformation.clear();
        }
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.qp_loading_rotate);
        } else {
            animation.reset();
        }
        // This triggers onDraw, which then drives every following frame itself.
        postInvalidate();
    }

    private void stopLoading() {
        animating = false;
        // The resulting onDraw skips drawing, so the bitmap is no longer shown.
        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scales the bitmap to the measured width once. fixedSize then becomes positive, so later
        // passes skip this branch. The source is treated as square.
        if (fixedSize <= 0) { // measure it if not fixed
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            fixedSize = getMeasuredWidth();
            int bitmapSize = bitmap.getWidth();
            Matrix matrix = new Matrix();
            // For example, a measured width of 96 with a 48 px bitmap gives scale 2.0.
            float scale = fixedSize / (float) bitmapSize;
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapSize, bitmapSize, matrix, true);
            pivot = fixedSize / 2;
        } else {
            pivot = fixedSize / 2;
            // A fixed size always measures exactly at the current bitmap width.
            super.onMeasure(MeasureSpec.makeMeasureSpec(fixedSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(fixedSize, MeasureSpec.EXACTLY));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void invalidateDrawable(Drawable drawable) {
        super.invalidateDrawable(drawable);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == GONE || visibility == INVISIBLE) {
            stopLoading();
        } else {
            startLoading();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // A repeated value does nothing, so calling it again with the same visibility does not
        // restart the animation.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == GONE || visibility == INVISIBLE) {
                stopLoading();
            } else {
                startLoading();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long time = getDrawingTime();
        // Fills transformation with the animation state at this drawing time. It returns false
        // once the animation has finished.
        boolean more = animation.getTransformation(time, transformation);
        if (more && animating) {
            Matrix matrix = transformation.getMatrix();
            // Moves the origin to the centre, applies the animation matrix, and moves back, so the
            // image rotates about its middle.
            matrix.preTranslate(-pivot, -pivot);
            matrix.postTranslate(pivot, pivot);
            canvas.drawBitmap(bitmap, matrix, null);
            // The next frame is requested only while loading and while the animation still has
            // frames.
            postInvalidateOnAnimation();
        }
    }

}
