/*
 * Draws the layout at half opacity while setTranslucent(true) is in effect. On API 11 and later it
 * uses View.setAlpha; on older versions dispatchDraw paints a cached bitmap of the children with a
 * 50% paint. The cache is dropped when translucency changes or the view is detached.
 */
package com.quararex.youni.modules.sprite.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TranslucentRelativeLayout
extends RelativeLayout
{
    private Bitmap cache;
    private Paint paint;
    private boolean translucent;

    public TranslucentRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint();
    }

    // Without View.setAlpha, the children are drawn once into a bitmap that is painted half transparent.
    protected void dispatchDraw(Canvas canvas)
    {
        if(!isHoneycomb() && translucent)
        {
            // The cache is built only once, so later redraws reuse it and changes to the children
            // stay hidden until the cache is dropped.
            if(cache == null)
            {
                cache = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                if(cache != null)
                {
                    super.dispatchDraw(new Canvas(cache));
                    // 0x80 is 128 of 255, about half opacity.
                    paint.setAlpha(0x80);
                }
            }
            canvas.drawBitmap(cache, 0.0F, 0.0F, paint);
        } else
        {
            super.dispatchDraw(canvas);
        }
    }

    @SuppressLint({"NewApi"})
    public final void setTranslucent(boolean flag)
    {
        if(translucent != flag)
        {
            translucent = flag;
            if(isHoneycomb())
            {
                // Alpha is 0.5 when translucent and 1 otherwise.
                float f = 1.0F;
                if(flag)
                    f = 0.5F;
                setAlpha(f);
            } else
            {
                // On older versions the old cache is dropped, so the next draw either builds a new
                // one or draws the children normally.
                recycleCache();
                invalidate();
            }
        }
    }

    private static boolean isHoneycomb()
    {
        return Build.VERSION.SDK_INT >= 11;
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Frees the bitmap when the view is detached; the next translucent draw rebuilds it.
        recycleCache();
    }

    private void recycleCache()
    {
        if(cache != null)
        {
            cache.recycle();
            cache = null;
        }
    }
}
