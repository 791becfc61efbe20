/*
 * VolumeView draws a recording volume meter by stacking bitmaps: a background edge image, a second
 * edge image, and one of ten level images. The constructor loads the twelve bitmaps, reusing
 * entries from ResourceManager's static cache when their names are indexed there. It also reports
 * the bitmap size and a button height to the shared ResourceManager. setVolume only stores the
 * clamped value, and the matching level appears on the next onDraw. onDraw positions the layers at
 * ResourceManager.originX and originY, which are static values shared with other code.
 */
package com.quararex.asr.recoginition.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.quararex.asr.recoginition.resource.ResourceManager;

/**
 * 音量显示图片
 * 
 */
public class VolumeView extends View
{
    private final String TAG = VolumeView.class.getName();

    /**
     * Not read anywhere in this class; loadBitmaps reads only animationNames.
     */
    private static String[] shortAnimationNames =
    { "recorder_animation_00", "recorder_animation_01", "recorder_animation_02", "recorder_animation_03", "recorder_animation_04",
            "recorder_animation_05", "recorder_animation_06", "recorder_animation_07", "recorder_animation_08", "recorder_animation_09" };
    /**
     * Order matters: the first two names fill edgeBitmaps[0..1] and the remaining ten fill
     * levelBitmaps[0..9], so this list must keep exactly 2 + levelBitmaps.length entries.
     */
    private static String[] animationNames =
    { "recorder_animation_00", "recorder_animation_01", "recorder_animation_02", "recorder_animation_03", "recorder_animation_04",
            "recorder_animation_05", "recorder_animation_06", "recorder_animation_07", "recorder_animation_08", "recorder_animation_09",
            "recorder_animation_10", "recorder_animation_11", };

    private Paint paint;
    private Bitmap[] headerBitmaps = new Bitmap[2];
    private Bitmap[] reserveBitmaps = new Bitmap[8];// 备用资源
    private Bitmap[] edgeBitmaps = new Bitmap[2];// 两个边缘背景声音
    private Bitmap[] levelBitmaps = new Bitmap[10];// 中间的等级程度的声音显示图片

    /**
     * This is capped at 100 by setVolume but has no lower bound, and onDraw treats any value at or
     * below zero as silence.
     */
    private float volume;
    private Context context = null;
    private boolean running = false;
    /**
     * This starts true and is not reassigned in this class, so onDraw takes the raised branch.
     */
    private boolean raised = true;

    /**
     * This singleton receives the bitmap size and button height in loadBitmaps, so it must be
     * assigned before loadBitmaps runs.
     */
    private ResourceManager resourceManager = null;

    /**
     * Bitmaps are loaded here, so edgeBitmaps[0] must exist before the first onDraw and before the
     * size is passed to ResourceManager.
     */
    public VolumeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        running = false;

        // This assignment must stay ahead of loadBitmaps, which dereferences resourceManager.
        resourceManager = ResourceManager.getInstance(context);

        loadBitmaps();
    }

    /**
     * 加载资源
     */
    private void loadBitmaps()
    {
        for (int i = 0; i < animationNames.length; i++)
        {
            // Membership in cacheIndex decides the source: names not indexed are loaded through
            // loadBitmap, and indexed names are read from bitmapCache.
            if (!ResourceManager.cacheIndex.containsKey(animationNames[i]))
            {
                if (i <= 1)
                {
                    edgeBitmaps[i] = ResourceManager.getInstance(context).loadBitmap(context, animationNames[i]);
                }
                else
                {
                    // Shifts by two because indices 0 and 1 went to edgeBitmaps;
                    // "recorder_animation_02" becomes levelBitmaps[0].
                    levelBitmaps[i - 2] = ResourceManager.getInstance(context).loadBitmap(context, animationNames[i]);
                }
            }
            else
            {
                if (i <= 1)
                {
                    // The same index split as the load branch applies here, so both branches fill
                    // identical slots.
                    edgeBitmaps[i] = ResourceManager.bitmapCache.get(animationNames[i]);
                }
                else
                {
                    levelBitmaps[i - 2] = ResourceManager.bitmapCache.get(animationNames[i]);
                }
            }
        }

        // length computing
        resourceManager.setBitmapSize(edgeBitmaps[0].getWidth(), edgeBitmaps[0].getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        // 这里获取底栏按钮背景的高度
        resourceManager.setButtonHeight(ResourceManager.getDrawable(context,
                "recorder_button_on").getMinimumHeight());
    }

    /**
     * 拿到音量,根据音量绘制显示
     * 
     * @param volume
     */
    public final void setVolume(float volume)
    {
        // For example, 150 is stored as 100 and draws levelBitmaps[9], while -5 is kept as -5 and
        // draws only the background.
        this.volume = volume;
        if (this.volume > 100)
        {
            this.volume = 100f;
        }
    }
    
    /**
     * This rectangle is reused across draws instead of being allocated inside onDraw, and every
     * call rewrites all four sides.
     */
    RectF bounds = new RectF();

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // While raised, the image is drawn 20 pixels above ResourceManager.originY.
        float raisedOffset = 0;
        if (raised)
        {
            // For example, with originY at 300, the top edge is 280 while raised and 300
            // otherwise.
            raisedOffset = ResourceManager.originY - 20.0F;
        }
        else
        {
            raisedOffset = ResourceManager.originY;
        }
        
        // The rectangle has the size of the first edge bitmap, and every layer is stretched into
        // it so they stack exactly.
        bounds.left = ResourceManager.originX;
        // Width and height come from edgeBitmaps[0], the same size given to
        // ResourceManager.setBitmapSize.
        bounds.right = ResourceManager.originX + edgeBitmaps[0].getWidth();
        bounds.top = raisedOffset;
        bounds.bottom = raisedOffset + edgeBitmaps[0].getHeight();
        
        // The background edge is always drawn; the level layers below are painted on top of it.
        canvas.drawBitmap(edgeBitmaps[0], null, bounds, paint);

        // 没有音量时只绘制背景
        if (volume <= 0)
        {
        }
        else
        if (volume <= 10)
        {
            // The bands are tested in ascending order, and the first upper bound that fits picks
            // the layer. For example, 12 fails the 10 test, passes 15, and draws levelBitmaps[1].
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            // Every positive volume draws edgeBitmaps[1] before its level layer, so only the level
            // image changes between bands.
            canvas.drawBitmap(levelBitmaps[0], null, bounds, paint);
        }
        else
        if (volume <= 15)
        {
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[1], null, bounds, paint);
        }
        else
        if (volume <= 20)
        {
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[2], null, bounds, paint);
        }
        else
        if (volume <= 25)
        {
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[3], null, bounds, paint);
        }
        else
        if (volume <= 30)
        {
            // Each band spans 5 units, so 28 lands here with levelBitmaps[4].
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[4], null, bounds, paint);
        }
        else
        if (volume <= 35)
        {
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[5], null, bounds, paint);
        }
        else
        if (volume <= 40)
        {
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[6], null, bounds, paint);
        }
        else
        if (volume <= 45)
        {
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[7], null, bounds, paint);
        }
        else
        if (volume < 50)
        {
            // This band uses a strict less-than, so exactly 50 skips it and falls to the last
            // branch.
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[8], null, bounds, paint);
        }
        else
        if (volume >= 50)
        {
            // Every value from 50 up to the cap of 100 shares levelBitmaps[9], so the meter is
            // full at half of the clamped range.
            canvas.drawBitmap(edgeBitmaps[1], null, bounds, paint);
            canvas.drawBitmap(levelBitmaps[9], null, bounds, paint);
        }
    }
}
