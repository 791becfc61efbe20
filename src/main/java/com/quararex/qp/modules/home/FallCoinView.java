/*
 * Draws a falling-coin animation on a transparent SurfaceView placed above the window.
 * startFalling starts a main-thread handler loop that adds a batch of coins every 200 ms while the
 * last call is under 800 ms old. Batches go into the shared coins list, which is also the lock.
 * FallThread waits on that list while it is empty; otherwise it clears the surface, moves and
 * draws each coin about every 50 ms, drops coins that have left the screen, and tells the listener
 * once none remain. Coin objects are recycled through a static pool.
 */
package com.quararex.qp.modules.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * 金币雨效果的SurfaceView
 */
public class FallCoinView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private FallThread thread;

    /**
     * Created without a Looper, so it runs on the thread that builds the view; message 100 drives
     * the spawn loop.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each startFalling keeps the loop going for 800 ms: batches fire at about 0, 200, 400
            // and 600 ms, roughly 32 coins, and then the loop stops rescheduling.
            if (System.currentTimeMillis() - lastTouchTime < 800) {
                try {
                    spawnCoins(8);
                } catch (Exception e) {
                }
                handler.sendEmptyMessageDelayed(100, 200);
            }
        };
    };

    /**
     * One falling coin; the static fields hold the settings and bitmaps shared by all coins and
     * must be set by init before obtain.
     */
    public static final class Coin {

        int style;
        /**
         * 当前的坐标值
         */
        float x, y, dx;
        long startTime;

        private static Random random;
        private static int screenWidth;
        private static int screenHeight;
        private static float scale;
        private static Bitmap[] bitmaps;

        /**
         * Guards the pool, which the main thread takes from in obtain and FallThread returns to in
         * step.
         */
        private static final Object poolLock = new Object();
        private static Coin pool;
        private static int poolSize = 0;
        private Coin poolNext;
        private static final int POOL_MAX_SIZE = 75;

        /**
         * Reuses a pooled coin when one exists, then randomises it. screenWidth must be positive,
         * or nextInt throws.
         */
        public static Coin obtain() {
            synchronized (poolLock) {
                Coin coin;
                if (pool == null) {
                    coin = new Coin();
                } else {
                    coin = pool;
                    pool = pool.poolNext;
                    coin.poolNext = null;
                    poolSize--;
                }
                coin.style = random.nextInt(4);
                // x lies in [-width, screenWidth - width), so a coin may start partly past the
                // left edge.
                coin.x = random.nextInt(screenWidth) - bitmaps[coin.style].getWidth();

                int coinHeight = bitmaps[coin.style].getHeight();
                // For a 40 px coin, nextInt(200) puts y between -239 and -40, up to six coin
                // heights above the top.
                coin.y = -coinHeight - random.nextInt(coinHeight * 5); // 随机分布在指定起点坐标之上
                // (1 - nextInt(3)) gives 1, 0 or -1, scaled by density, so at density 2 a coin
                // drifts 2 px right, 2 px left or not at all per frame.
                coin.dx = (1 - random.nextInt(3)) * scale; // 0则表示静止不动
                int curScreenNum = Math.round(coin.y / (-coinHeight));
                // curScreenNum is at least 1 because y is at most -coinHeight. With y = -120 and
                // height 40 it is 3, so startTime is pushed back by up to 119 ms plus 500 ms and
                // the coin enters already falling.
                coin.startTime = System.currentTimeMillis() - random.nextInt(coinHeight * curScreenNum) - 500;
                return coin;
            }
        }

        /**
         * Empties the pool and drops the bitmaps and random, so the next init decodes the bitmaps
         * again.
         */
        public static void clearPool(){
            while(pool!=null){
                Coin coin = pool;
                pool = pool.poolNext;
                coin.poolNext=null;
            }
            if(bitmaps!=null){
                for(int i=0;i<4;i++){
                    bitmaps[i]=null;
                }
                bitmaps=null;
            }
            random=null;
            
        }
        public static void init(Resources res, int screenWidth, int screenHeight) {
            // The size is refreshed on every call; the rest runs only once until clearPool resets
            // random.
            Coin.screenWidth = screenWidth;
            Coin.screenHeight = screenHeight;
            if (random == null) {
                random = new Random();
                bitmaps = new Bitmap[4];
                bitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.qp_fall_coin_style1);
                bitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.qp_fall_coin_style2);
                bitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.qp_fall_coin_style3);
                bitmaps[3] = BitmapFactory.decodeResource(res, R.drawable.qp_fall_coin_style4);
                // 屏幕密度比例
                scale = res.getDisplayMetrics().density;
            }
        }

        /**
         * 步进方法
         * 
         * @return true 终止使用
         */
        private boolean step(long currentTime) {
            // X轴坐标
            x = x + dx;
            // Y轴加速下落
            float g = (currentTime - startTime) / 40f;// 时间间隔
            // The fall per frame grows with the square of elapsed time: at 500 ms g is 12.5 and y
            // moves 3.1 px; at 1000 ms g is 25 and y moves 12.5 px.
            y = y + g * (0.02f * g);
            // 移出屏幕后回收到对象池
            if (x > screenWidth || y > screenHeight || x < -bitmaps[style].getWidth()) {
                // Once off screen the coin goes back to the pool while it holds fewer than 75;
                // otherwise it is left for garbage collection. The caller still removes it from
                // the coins list.
                synchronized (poolLock) {
                    if (poolSize < POOL_MAX_SIZE) {
                        this.poolNext = pool;
                        pool = this;
                        poolSize++;
                    }
                }
                return true;
            }
            return false;
        }

        public boolean drawFrame(Canvas canvas, long currentTime) {
            boolean terminal = step(currentTime);
            if (!terminal) {
                canvas.drawBitmap(bitmaps[style], x, y, null);
            }
            return terminal;
        }

    }

    public FallCoinView(Context context) {
        super(context);
        initView();
    }

    public FallCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FallCoinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        holder = getHolder();
        // The surface is on top with a translucent format, so transparent pixels show the window
        // content beneath.
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);
        coins = new ArrayList<FallCoinView.Coin>();
        finishedCoins = new ArrayList<FallCoinView.Coin>();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread cannot be restarted, so after surfaceDestroyed clears the thread a new one is
        // made here.
        if (thread == null) {
            thread = new FallThread();

        }
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drops pending spawn batches so no coins are queued for a surface that is gone.
        handler.removeMessages(100);
        // stopThread clears runFlag and notifies the coins lock, so a thread blocked in
        // coins.wait() wakes and exits.
        thread.stopThread();
        thread = null;
    }

    final class FallThread extends Thread {
        private volatile boolean runFlag = true;

        @Override
        public void run() {
            while (runFlag) {
                try {
                    // The whole frame runs under the coins lock, so spawnCoins blocks until the
                    // frame is drawn.
                    synchronized (coins) {
                        if (coins.isEmpty() && runFlag) {
                            try {
                                coins.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Checked again after waking, since stopThread notifies to end the wait.
                        if (!runFlag) {
                            break;
                        }
                        Canvas canvas = null;
                        try {
                            canvas = holder.lockCanvas();
                            if (canvas != null) {
                                // Surface buffers keep old pixels, so each frame is cleared to
                                // transparent before drawing.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                long currentTime = System.currentTimeMillis();
                                for (Coin coin : coins) {
                                    if (coin.drawFrame(canvas, currentTime)) {
                                        finishedCoins.add(coin);
                                    }
                                }
                            }
                        } finally {
                            if (canvas != null)
                                holder.unlockCanvasAndPost(canvas);
                        }
                        // 过滤过期移动的元素
                        coins.removeAll(finishedCoins);
                        // onFinished runs on FallThread, not on the main thread.
                        if (coins.isEmpty() && listener != null) {
                            listener.onFinished();
                        }
                    }
                    finishedCoins.clear();
                    Thread.sleep(50);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        public void stopThread() {
            runFlag = false;
            synchronized (coins) {
                coins.notifyAll();
            }
        }
    }

    private ArrayList<Coin> coins;
    private ArrayList<Coin> finishedCoins;

    /**
     * 生成一批金币（固定8个）
     */
    public final void spawnCoins(int count) {
        // Bounds come from the measured size on each batch. Before measurement they are 0,
        // obtain's nextInt(0) throws, and the handler's catch drops that batch.
        Coin.init(getResources(), getMeasuredWidth(), getMeasuredHeight());
        synchronized (coins) {
            for (int i = 0; i < 8; i++) {
                coins.add(Coin.obtain());
            }
            // Wakes FallThread if it is waiting on an empty list.
            coins.notifyAll();
        }
    }

    private OnFinishListener listener;
    private long lastTouchTime = 0;

    public final void startFalling() {
        lastTouchTime = System.currentTimeMillis();
        // Repeated calls only extend the 800 ms window; this check keeps a second loop from
        // starting.
        if (!handler.hasMessages(100)) {
            handler.sendEmptyMessage(100);
        }

    }

    public final void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public static interface OnFinishListener {
        public void onFinished();
    }

}
