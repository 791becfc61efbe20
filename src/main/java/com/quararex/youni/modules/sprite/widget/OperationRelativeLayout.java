/*
 * A RelativeLayout for one action target that animates its own alpha between 0.6 and 1 and its
 * scale, and resizes its child TextView (id text) to match the scale. pivotY comes from styleable
 * index 0 with a default of 0.5 and is the vertical pivot for scaling. text and textSize are read
 * in onAttachedToWindow, so enlarge, shrink and resetTextSize need the view to be attached first.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class OperationRelativeLayout
extends RelativeLayout
{
    private AnimationSet animations;
    public float pivotY;
    private TextView text;
    private float textSize;

    Paint paint;

    public OperationRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        textSize = 0.0F;
        paint = new Paint();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.OperationRelativeLayout);
        pivotY = array.getFloat(0, 0.5F);
        array.recycle();
        // The flash set rises from 0.6 to 1 over 200 ms, then from 200 ms falls back to 0.6; the
        // fill flags hold 0.6 after it ends.
        animations = new AnimationSet(true);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.6F, 1.0F);
        fadeInAnimation.setDuration(200L);
        AlphaAnimation alphaanimation = new AlphaAnimation(1.0F, 0.6F);
        alphaanimation.setDuration(200L);
        alphaanimation.setStartOffset(200L);
        animations.addAnimation(fadeInAnimation);
        animations.addAnimation(alphaanimation);
        animations.setFillAfter(true);
        animations.setFillBefore(true);
        animations.setFillEnabled(true);
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        text = (TextView)findViewById(R.id.text);
        textSize = text.getTextSize();
    }

    public final void flash()
    {
        // The shared set is reset so each flash replays from its start.
        animations.reset();
        animations.start();
        startAnimation(animations);
    }

    public final void dimImmediately()
    {
        // A zero-length animation with fill holds the view at 0.6 alpha at once.
        AlphaAnimation animation = new AlphaAnimation(0.6F, 0.6F);
        animation.setDuration(0L);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        startAnimation(animation);
    }

    public final void fadeToDim()
    {
        // The current animation is cleared first so the fade starts from a stopped state.
        clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.6F);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        animation.setFillEnabled(true);
        startAnimation(animation);
    }

    public final void fadeToFull()
    {
        AlphaAnimation animation = new AlphaAnimation(0.6F, 1.0F);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        animation.setFillEnabled(true);
        startAnimation(animation);
    }

    public final void enlarge()
    {
        // The text is drawn at 1/0.6 of its base size while the view scales from 0.6 to 1, so at
        // the start it looks unchanged; e.g. 24px text becomes 40px, which looks like 24px at
        // scale 0.6.
        ScaleAnimation animation = new ScaleAnimation(0.6F, 1.0F, 0.6F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, pivotY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 0.6F);
        startAnimation(animation);
    }

    public final void shrink()
    {
        // 1.667 is about 1/0.6: the text goes back to its base size while the view starts
        // enlarged, so e.g. 24px at scale 1.667 first looks like 40px.
        ScaleAnimation animation = new ScaleAnimation(1.667F, 1.0F, 1.667F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, pivotY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        startAnimation(animation);
    }

    public final void resetTextSize()
    {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void draw(Canvas canvas)
    {
        // The translucent green fill is drawn under the children, because super.draw runs after
        // it.
        paint.setColor(0x3f00ff33);
        canvas.drawRect(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), paint);
        super.draw(canvas);
    }

}
