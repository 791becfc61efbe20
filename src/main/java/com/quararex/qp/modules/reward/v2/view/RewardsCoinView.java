/*
 * Animates a growing coin stack inside a custom View. A Handler message with what 1 adds one
 * CoinParticle per handling, plays the coin sound, invalidates and reposts itself. onDraw, once
 * the view has a measured height, decodes and scales the coin bitmap on its first pass, then draws
 * every particle while running is true. reset, pause, resume and stop drive the loop through the
 * running flag and the pending messages. Since running starts true, resume does nothing on a new
 * view, and only reset starts the first animation.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.qp.modules.reward.ImageScale;
import com.quararex.youni.R;

import java.util.ArrayList;

/**
 * Stacks up to 30 coin images upward from the bottom, one every 100 ms, with a sound per coin.
 */
public class RewardsCoinView extends View {
    /**
     * Scaled copy built in onDraw; being null is what triggers decoding, so it is built once and
     * keeps its first size.
     */
    private Bitmap coinBitmap;

    /**
     * Top y of the bottom coin: measured height minus one coin height, recomputed on every draw.
     */
    private float baseY;

    private float stepHeight;

    private boolean running = true;

    /**
     * Maximum sideways jitter for each coin after the first, 10 dp, set in initResources.
     */
    private float spreadWidth;

    private ArrayList<CoinParticle> coins = new ArrayList<CoinParticle>(30);

    /**
     * Pixels per stacking step, derived from the measured height; getCoinWidth and getCoinHeight
     * also scale from it.
     */
    private float scale;

    /**
     * Top-left pixel position of one drawn coin, fixed once the particle is added.
     */
    static final class CoinParticle {
        float offsetX;

        float offsetY;
    }

    private Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message status) {
            if (status.what == 1) {
                int maxCoinCount = 30;
                // At the cap, pending messages are dropped and the final invalidate redraws the
                // full stack, so the loop ends until reset or resume.
                if (coins.size() >= maxCoinCount) {
                    frameHandler.removeMessages(1);
                    invalidate();
                    return;
                }
                // integer halving of the view width
                float x = RewardsCoinView.this.getWidth() / 2 - getCoinWidth() / 2;
                // Each coin sits stepHeight higher than the previous one, starting at baseY.
                float y = baseY - coins.size() * stepHeight;

                // Math.random gives [0,1), so later coins shift by [-spreadWidth, spreadWidth),
                // e.g. up to about 20 px each way at density 2.
                if (coins.size() == 0) {

                } else {
                    x = (float) (x + (Math.random() * 2 - 1) * spreadWidth);
                }

                CoinParticle newCoin = new CoinParticle();
                newCoin.offsetX = x;
                newCoin.offsetY = y;
                coins.add(newCoin);
                invalidate();
                // soundPool is null after detach, so any coins still added then stack silently.
                if (null != soundPool) {
                    soundPool.play(soundId, 1, 1, 1, 0, 1f);
                }
                // Reposts itself until 30 coins exist or pause or stop removes pending messages.
                sendEmptyMessageDelayed(1, 100);
            }
        }

    };

    private float bitmapHeight;

    private float bitmapWidth;

    private SoundPool soundPool;

    private int soundId;

    private float density;

    public RewardsCoinView(Context context) {
        super(context);
        initResources();
    }

    public RewardsCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public RewardsCoinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the measured height is zero, and scale, baseY and the coin size would all
        // collapse to zero.
        if (getMeasuredHeight() > 0) {
            float height = bitmapHeight;
            // Sizing depends on bitmapHeight, which is zero until the bitmap is first decoded
            // below, so sizing is computed again once the bitmap is decoded.
            int half5 = (int) ((height - 4.4f * density) / (4.4f * density));
            // Height is split into half5 + 30 steps, so 30 stacked coins fit above one coin's
            // height.
            scale = getMeasuredHeight() / (float) (half5 + 30);
            baseY = getMeasuredHeight() - getCoinHeight();
            stepHeight = scale;
            if (coinBitmap == null) {
                Bitmap origbm = BitmapFactory.decodeResource(getResources(), R.drawable.qp_wzf_coin);
                bitmapHeight = origbm.getHeight();
                bitmapWidth = origbm.getWidth();
                // Example: an 88 px bitmap at density 2 gives (88 - 8.8) / 8.8 = 9, so scale = 780
                // / 39 = 20 for a 780 px view; the coin is then 200 px tall, baseY is 580, and the
                // 30th coin sits at 580 - 29 x 20 = 0.
                half5 = (int) ((bitmapHeight - 4.4f * density) / (4.4f * density));
                scale = getMeasuredHeight() / (float) (half5 + 30);
                baseY = getMeasuredHeight() - getCoinHeight();
                stepHeight = scale;

                
                // Truncated to whole pixels; the bitmap is scaled to this size only here.
                int w = (int) getCoinWidth();
                int h = (int) getCoinHeight();
                // With FIT, rectSrc is the whole bitmap and only the destination rectangle changes
                // the shape.
                ImageScale.Mode scaleMode = ImageScale.Mode.FIT;
                Rect rectSrc = null;
                Bitmap temp = origbm;

                // CROP cuts a centered region matching the target ratio, e.g. 100x50 into a square
                // target takes the middle 50x50.
                if (scaleMode == ImageScale.Mode.CROP) {
                    float scalew = (float) w / h;
                    if ((float) temp.getWidth() / temp.getHeight() > scalew) {
                        int cropWidth = (int) (temp.getHeight() * scalew);
                        int xoffset = (temp.getWidth() - cropWidth) / 2;
                        rectSrc = new Rect(xoffset, 0, cropWidth + xoffset,
                                temp.getHeight());
                        
                    } else {
                        int cropHeight = (int) (temp.getWidth() / scalew);
                        int yoffset = (temp.getHeight() - cropHeight) / 2;
                        rectSrc = new Rect(0, yoffset, temp.getWidth(),
                                cropHeight + yoffset);
                    }
                } else {
                    rectSrc = new Rect(0, 0, temp.getWidth(), temp.getHeight());
                }

                float scalew = (float) temp.getWidth() / temp.getHeight();
                Rect rectDst = null;
                // FIT keeps the aspect ratio, e.g. a 100x50 bitmap into 40x40 gives 40x20.
                if (scaleMode == ImageScale.Mode.FIT) {
                    if (scalew > (float) w / h) {
                        rectDst = new Rect(0, 0, w, (int) (w / scalew));
                    } else {
                        rectDst = new Rect(0, 0, (int) (h * scalew), h);
                    }
                } else {
                    rectDst = new Rect(0, 0, w, h);
                }

                Bitmap dest = Bitmap.createBitmap(rectDst.width(), rectDst.height(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas1 = new Canvas(dest);
                canvas1.drawBitmap(temp, rectSrc, rectDst, new Paint(Paint.FILTER_BITMAP_FLAG));
                coinBitmap = dest;
                // The scaled copy is cached; the decoded original is released.
                origbm.recycle();
            }
            if (running) {
                drawCoins(canvas);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Draws with no Paint at the stored positions; coinBitmap is already set because onDraw builds
     * it before this call.
     */
    private void drawCoins(Canvas canvas) {
        for (CoinParticle each : coins) {
            canvas.drawBitmap(coinBitmap, each.offsetX, each.offsetY, null);
        }
    }

    public final void reset() {
        // Clears and restarts at once; resume only restarts when paused and keeps existing coins.
        coins.clear();
        running = true;
        frameHandler.sendEmptyMessage(1);
    }

    /**
     * Keeps the coins, but onDraw skips them while running is false, so the view looks empty until
     * resume or reset.
     */
    public final void pause() {
        running = false;
        frameHandler.removeMessages(1);
        invalidate();
    }

    public final void resume() {
        if (!running) {
            running = true;
            frameHandler.sendEmptyMessage(1);
        }
    }


    /**
     * A later resume starts again from zero coins, because running is false and the list is empty.
     */
    public final void stop() {
        running = false;
        coins.clear();
        frameHandler.removeMessages(1);
        invalidate();
    }

    private float getCoinHeight() {
        // Coin size is scale per 4.4 dp of bitmap size, e.g. scale 8.8 at density 2 gives
        // bitmapHeight x 1.
        return scale / (4.4f * density) * bitmapHeight;
    }

    private float getCoinWidth() {
        return scale / (4.4f * density) * bitmapWidth;
    }

    /**
     * Runs from each constructor, and again on attach when a detach has released the pool.
     * SoundPool.load returns before loading finishes, so early play calls may be silent.
     */
    private void initResources() {
        density = getResources().getDisplayMetrics().density;
        spreadWidth = 10 * density;
        int maxStreams = 10;
        // Up to 10 overlapping coin sounds on the ring stream.
        soundPool = new SoundPool(maxStreams , AudioManager.STREAM_RING, 0);
        soundId = soundPool.load(this.getContext(), R.raw.qp_coin, 1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (soundPool == null) {
            initResources();
        }
    }

    /**
     * The pool is nulled after release so that onAttachedToWindow builds a new one and the handler
     * skips play.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Counts the coins added since the last reset or stop, never more than 30.
     */
    public final int getCoinCount() {
        return coins.size();
    }

    public final boolean isRunning() {
        return running;
    }
}
