/*
 * A transparent SurfaceView on top of the window that animates a stack of up to 30 coins on a
 * background DropThread and plays a sound for each coin. The thread starts when the surface is
 * created. It adds each coin at a random x and one step higher than the last, then redraws the
 * whole stack. Pausing uses the DropThread object as the monitor: setPaused flips the flag and
 * notifies, while the thread clears the surface and waits while paused. The thread reads the
 * view's tag as the parent input view to decide when to stop and commit the amount. release ends
 * the thread and frees the sound pool.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quararex.youni.R;

import java.util.ArrayList;

public class CoinView extends SurfaceView implements Handler.Callback, SurfaceHolder.Callback {

    private float baseY;

    private final float centerX;

    private final float spread;

    private final float stepHeight;

    private boolean running;

    private boolean paused;

    private SurfaceHolder holder;

    private DropThread dropThread;

    private long lastDropTime = 0;

    private ArrayList<CoinPosition> coins;

    private final Bitmap coinBitmap;

    private final float coinHeight;

    private final TextPaint textPaint;

    private boolean touchHeld = false;

    private SoundPool soundPool;

    private int soundId;

    public CoinView(Context context, AttributeSet attr) {
        super(context, attr);
        // Together with the TRANSLUCENT format below, this lets cleared areas show the views
        // underneath.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);
        dropThread = new DropThread();
        coins = new ArrayList<CoinPosition>();
        float density = getResources().getDisplayMetrics().density;
        // Coin x falls in centerX ± spread, from -3dp to 17dp. Each coin sits 4.4dp above the
        // previous one, so 30 coins rise 132dp above baseY.
        centerX = 7 * density;
        spread = 10 * density;
        stepHeight = 4.4f * density;
        coinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qp_wzf_coin);
        coinHeight = coinBitmap.getHeight();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(13.5f * density);
        textPaint.setColor(0xFF3B454B);
        // Allows up to 10 coin sounds to overlap.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(getContext(), R.raw.qp_coin, 1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        running = true;
        // A Thread can only be started once, so a surface recreated after the thread has finished
        // does not restart the drops.
        if (dropThread.getState() == Thread.State.NEW) {
            dropThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The drop loop sees this at its next check and ends.
        running = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first coin rests on the bottom edge, and later coins rise from there.
        baseY = getMeasuredHeight() - coinHeight;
    }
    
    public final int getCoinCount() {
        return coins.size();
    }

    public final void setPaused(boolean pause) {
        if (pause != paused) {
            // Same monitor as the thread's synchronized(this) blocks, so the flag change and
            // notify cannot slip between its check and its wait.
            synchronized (dropThread) {
                paused = pause;
                if (!paused) {
                    dropThread.notify();
                }
                // With 30 coins, or once the thread has stopped, nothing else draws, so the UI
                // thread redraws or clears the surface itself.
                if (coins.size() == 30 || !running) {
                    if (!paused) {
                        drawCoins();
                    } else {
                        clearCanvas();
                    }
                } else {
                    // other thread is drawing, so ui-thread just wait.
                }
            }
        }
    }

    private void clearCanvas() {
        Canvas canvas = null;
        try {
            // lockCanvas gives null when the surface is not available, and unlock happens only for
            // a canvas that was locked.
            canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawCoins() {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int size = coins.size();
            for (int i = 0; i < size; i++) {
                CoinPosition pos = coins.get(i);
                canvas.drawBitmap(coinBitmap, pos.offsetX, pos.offsetY, null);
            }
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public final void release() {
        // Notifying wakes a paused thread so it sees running is false and leaves its loop.
        if (dropThread != null) {
            synchronized (dropThread) {
                running = false;
                dropThread.notify();
            }
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    static final class CoinPosition {
        float offsetX;
        float offsetY;

        CoinPosition(float x, float y) {
            offsetX = x;
            offsetY = y;
        }
    }

    // 金币掉落的节奏
    final class DropThread extends Thread {

        public final void run() {
            // lastDropTime is set only here, so delay below is the time since the thread started.
            lastDropTime = System.currentTimeMillis();
            int count = coins.size();
            while (count < 30 && running) {
                long delay = System.currentTimeMillis() - lastDropTime;
                // Only the first pass sleeps this extra 300ms. Later passes are spaced by the
                // 100ms sleep, roughly one coin every 100ms.
                if (delay < 300) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After 800ms the parent's inBounds decides the outcome. If it is still true,
                // touchHeld stays true and the check is never made again. If not, the amount is
                // committed and dropping stops.
                if (!touchHeld) {
                    if (delay > 800) {
                        QpPressInputMoneyView parent = (QpPressInputMoneyView) getTag();
                        touchHeld = parent.inBounds.get();
                        if (!touchHeld) {
                            parent.commitAmountAsync();
                            break;
                        }
                    }
                }
                float offsetX = (float)(centerX + (Math.random() * 2 - 1) * spread);
                // count is the number of coins already stacked, so coin n is drawn n steps above
                // baseY.
                float offsetY = baseY - count * stepHeight;
                CoinPosition position = new CoinPosition(offsetX, offsetY);
                // this is the DropThread, the same monitor that setPaused uses.
                synchronized (this) {
                    coins.add(position);
                }
                count = coins.size();
                drawCoins();
                
                soundPool.play(soundId, 1, 1, 1, 0, 1);
                
                synchronized (this) {
                    // Checked both before and after the 100ms sleep, so a pause takes effect
                    // within one coin.
                    if (running && paused) {
                        clearCanvas();
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!running) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (this) {
                    if (running && paused) {
                        clearCanvas();
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
