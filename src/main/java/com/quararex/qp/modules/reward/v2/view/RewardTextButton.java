/*
 * Turns a text button into a drag-to-pay control. Once armDrag is called, each move event is
 * classified by whether the finger is over the button, over the delete image or elsewhere, and the
 * coin animation and delete image are updated to match. On release or cancel, it either plays a
 * coin sound and reports success, or stops the coin animation and reports failure, through
 * CoinStateListener. setCoinView and setDelImage must be called before any touch, since
 * onTouchEvent uses both without a null check.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.qp.modules.sendmoney.SoundPlayer;
import com.quararex.youni.R;

public class RewardTextButton extends TextView {
    private RewardsCoinView coinView;
    private Rect coinRect;
    private Rect delRect;
    private ImageView delImage;
    /**
     * States: 0 idle, 1 over the button, 2 outside both, 3 over the delete image, 4 cancelled and
     * 5 paid. States 4 and 5 are set only on release.
     */
    private int touchState;

    public RewardTextButton(Context context) {
        super(context);
    }

    public RewardTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RewardTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setCoinView(RewardsCoinView coinView) {
        this.coinView = coinView;
    }
    public final void setDelImage(ImageView delImage) {
        this.delImage = delImage;
    }
    public final void setListener(CoinStateListener listener) {
        this.listener = listener;
    }

    private CoinStateListener listener;
    
    private SoundPlayer coinSound;
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean touchRes = super.dispatchTouchEvent(event);
        return touchRes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The button's screen rectangle is measured once and cached. A location of (0,0) is
        // treated as not yet placed, and the measurement is retried on the next event.
        if (coinRect == null) {
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            if (loc[0] == 0 && loc[1] == 0) {
                // nothing
            } else {
                coinRect = new Rect(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
            }
        }

        // The delete image's rectangle is re-measured on every event rather than cached.
        int[] loc = new int[2];
        delImage.getLocationOnScreen(loc);
        if (loc[0] == 0 && loc[1] == 0) {
            // nothing
        } else {
            delRect = new Rect(loc[0], loc[1], loc[0] + delImage.getWidth(), loc[1]
                    + delImage.getHeight());
        }
        int action = event.getAction();

        // Raw coordinates are used because both rectangles are in screen space.
        if (armed && action == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            if (coinRect.contains(x, y)) {
                touchState = 1;
            } else {
                if (delRect.contains(x, y)) {
                    touchState = 3;
                } else {
                    touchState = 2;
                }
            }
            touchState = touchState;
        }

        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Releasing while armed counts as payment unless the last move ended over the delete
            // image; releasing while not armed always cancels.
            if (touchState != 3 && armed) {
                touchState = 5;
            } else {
                touchState = 4;
            }
            armed = false;
        }

        if (touchState == 1) {
            hideDelImage();
            if (!coinView.isRunning()) {
                coinView.resume();
            }
        } else if (touchState == 3) {
            coinView.pause();
            delImage.setImageResource(R.drawable.img_del0);
            delImage.setVisibility(View.VISIBLE);
        } else if (touchState == 2) {
            coinView.pause();
            delImage.setImageResource(R.drawable.img_del1);
            delImage.setVisibility(View.VISIBLE);
        } else if (touchState == 4) {
            // Cancel returns to idle before reporting false, so the next gesture starts from state
            // 0.
            touchState = 0;
            coinView.stop();
            if (null != listener) {
                listener.onResult(false);
            }
        } else if (touchState == 5) {
            // Success is reported only when a listener is set. The sound player is created on
            // first use and reused after that.
            if (null != listener) {
                if (coinSound == null) {
                    coinSound = new SoundPlayer();
                }
                coinSound.play(getContext(), R.raw.qp_coin_pay, null);
                touchState = 0;
                listener.onResult(true);
            }
        }
        
        // The TextView's own touch handling still runs, and its result is what this method
        // returns.
        boolean superRes = super.onTouchEvent(event);
        Log.i("superRes", "superRes--->" + superRes);
        return superRes;
    }

    public interface CoinStateListener {
        void onResult(boolean success);

    }

    public final void dismissDelImage() {
        hideDelImage();
    }

    private void hideDelImage() {
        delImage.setVisibility(View.GONE);
    }
    
    /**
     * Only armDrag sets this and every release clears it, so each drag must be armed again.
     */
    private boolean armed = false;

    public final void armDrag(boolean transaction) {

        armed = true;
    }

}
