package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.quararex.youni.R;

/**
 * Draws two or three dots that blink in a wave; run() advances one frame, and this view must be
 * posted to drive it.
 */
public class BlinkDots extends View implements Runnable {
    private static final int ORIENTATION_VERTICAL = 0;
    private static final int ORIENTATION_HORIZONTAL = 1;

    private int orientation;
    private Bitmap dotBitmap;
    private int dotSpacing;
    private int frame = -1;
    private Runnable endCallback;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private boolean reversed;
    private static Paint paint = new Paint();
    
    /**
     * Rows are alpha values per frame, columns per dot position; frames 0..5 are used by run(),
     * with -1 meaning idle alpha 26.
     */
    static final int blinkColors[][] = {
        {255, 26,  26 },
        {191, 128, 26 },
        {128, 255, 26 },
        {64,  191, 128},
        {26,  128, 255},
        {26,  26,  128},
        {26,  26,  26 }
    };
    
    public BlinkDots(Context context, int orientation, boolean reversed) {
        super(context);
        this.orientation = orientation;
        this.reversed = reversed;
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(350);
        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(350);
        dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_small);
        // The density is truncated to int before multiplying, so 1.5 density gives 6 px, not 9.
        dotSpacing = (int)getResources().getDisplayMetrics().density * 6;
    }
    
    /**
     * This path never loads dotBitmap, so measuring or drawing a view built from XML fails unless
     * the bitmap is set elsewhere.
     */
    public BlinkDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlinkDots);
        String o = a.getString(0);
        if ("vertical".equals(o)) {
            orientation = ORIENTATION_VERTICAL;
        } else if ("horizontal".equals(o)) {
            orientation = ORIENTATION_HORIZONTAL;
        } else if (o != null) {
            throw new IllegalArgumentException("the orientation is invalid!: " + o);
        }
        reversed = a.getBoolean(1, false);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == ORIENTATION_VERTICAL) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(dotBitmap.getWidth(), MeasureSpec.EXACTLY);
        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dotBitmap.getHeight(), MeasureSpec.EXACTLY);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int spacing = dotSpacing;
        int size = orientation == ORIENTATION_VERTICAL ? dotBitmap
                .getHeight() : dotBitmap.getWidth();
        int space = orientation == ORIENTATION_VERTICAL ? getHeight()
                : getWidth();
        int count, sizeWithSpace = 0;

        // Tries 3 dots, then 2, keeping the largest count that fits along the axis.
        for (count = 3; count > 1; count--) {
            sizeWithSpace = size * count + (count - 1) * spacing;

            if (sizeWithSpace <= space) {
                break;
            }
        }

        // fewer than two dots fit: draw nothing
        if (count <= 1) {
            count = 0;
            sizeWithSpace = 0;
        }

        canvas.save();
        if (orientation == ORIENTATION_VERTICAL) {
            canvas.translate(0, (getHeight() - sizeWithSpace) / 2);
        } else {
            canvas.translate((getWidth() - sizeWithSpace) / 2, 0);
        }

        int frame = this.frame;
        for (int i = 0; i < count; i++) {
            int l;
            // Reversed mode runs the wave from the far end.
            if (reversed) { 
                l = count - i - 1;
            } else {
                l = i;
            }
            
            if (frame == -1) {
                paint.setAlpha(26);
            } else {
                paint.setAlpha(blinkColors[frame][l]);
            }

            if (orientation == ORIENTATION_VERTICAL) {
                canvas.drawBitmap(dotBitmap, 0, (spacing + size) * i, paint);
            } else {
                canvas.drawBitmap(dotBitmap, (spacing + size) * i, 0, paint);
            }
        }
        
        canvas.restore();
    }

    public final void show() {
        removeCallbacks(this);
        clearAnimation();
        if (getVisibility() != View.VISIBLE) {
            fadeInAnimation.reset();
            fadeInAnimation.start();
            setAnimation(fadeInAnimation);
            setVisibility(View.VISIBLE);
        }
        
        // Begins the blink cycle 4 s after showing; any pending cycle is cancelled first.
        postDelayed(this, 4000);
    }
    
    public final void hide() {
        removeCallbacks(this);
        clearAnimation();
        if (getVisibility() != View.INVISIBLE) {
            fadeOutAnimation.reset();
            fadeOutAnimation.start();
            setAnimation(fadeOutAnimation);
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    public final void setEndCallback(Runnable endCallback) {
        this.endCallback = endCallback;
    }

    @Override
    public void run() {
        // Frames run 0..5 at 100 ms each, then reset to idle for 4 s.
        frame++;
        if (frame == 6) {
            frame = -1;
            postDelayed(this, 4000);
        } else {
            postDelayed(this, 100);
        }
        
        // The end callback fires as the last lit frame is drawn, once per cycle.
        if (frame == 5 && endCallback != null)
            endCallback.run();
        
        invalidate();
    }
}
