/*
 * Draws a microphone badge whose middle strip scrolls sideways in a loop, with blue bitmaps when
 * active and grey ones otherwise. The constructor centres mic3 on the background and prepares
 * source and destination rectangles for the mic2 strip, using a window as wide as mic1. Each
 * onDraw paints the background, then mic3, then the visible slice of the strip, then mic1 on top.
 * It then reposts a runnable that advances phase by 0.1 and invalidates, so each draw schedules
 * the next frame 200 ms later for as long as the view keeps being drawn.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

public class AsrView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean active; // whether set to be blue

    private Bitmap greyBackground = BitmapFactory.decodeResource(getResources(),
            R.drawable.asr_speech_search_grey_bg);

    private Bitmap blueBackground = BitmapFactory.decodeResource(getResources(),
            R.drawable.asr_speech_search_blue_bg);

    private Bitmap micGrey1 = BitmapFactory.decodeResource(getResources(),
            R.drawable.asr_speech_search_mic_1_grey);

    private Bitmap micBlue1 = BitmapFactory.decodeResource(getResources(),
            R.drawable.asr_speech_search_mic_1_blue);

    private Bitmap micGrey2 = BitmapFactory.decodeResource(getResources(),
            R.drawable.asr_speech_search_mic_2_grey);

    private Bitmap micBlue2 = BitmapFactory.decodeResource(getResources(),
            R.drawable.asr_speech_search_mic_2_blue);

    private Bitmap mic3 = BitmapFactory.decodeResource(getResources(),
            R.drawable.asr_speech_search_mic_3);

    private int micTop, micLeft;

    /**
     * The strip's width is its wrap period: the scroll offset is phase times this width.
     */
    private int mic2Width = micGrey2.getWidth();

    private int mic1Width = micGrey1.getWidth();

    private Rect srcLeftRect, srcRightRect;

    private Rect dstLeftRect, dstRightRect;

    /**
     * The fraction of the strip already scrolled; the runnable keeps it between 0 and about 1.
     */
    private float phase;

    public AsrView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int mic2Height = micGrey2.getHeight();

        // mic3 center
        micLeft = (greyBackground.getWidth() - mic3.getWidth()) >> 1;
        // Shifting right by one halves the gap to centre the bitmap; for example, a background 100
        // wide and mic3 60 wide give micLeft 20.
        micTop = (greyBackground.getHeight() - mic3.getHeight()) >> 1;

        srcLeftRect = new Rect(0, 0, mic1Width, mic2Height);
        // Starts with zero width; onDraw fills it in only on frames where the window wraps past
        // the strip's end.
        srcRightRect = new Rect(0, 0, 0, mic2Height);

        // Both destination rectangles are strip-height bands resting on mic3's bottom edge; the
        // left one starts at micLeft and is mic1 wide.
        dstLeftRect = new Rect(micLeft, micTop + mic3.getHeight() - mic2Height, micLeft + mic1Width,
                micTop + mic3.getHeight() - mic2Height + mic2Height);

        // The right rectangle's right edge stays at micLeft + mic1Width; onDraw moves only its
        // left edge, so the wrapped piece is right-aligned in the window.
        dstRightRect = new Rect(micLeft + mic1Width, micTop + mic3.getHeight() - mic2Height,
                micLeft + mic1Width, micTop + mic3.getHeight() - mic2Height + mic2Height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap background;
        Bitmap mic1;
        Bitmap mic2;

        if (active) {
            background = blueBackground;
            mic1 = micBlue1;
            mic2 = micBlue2;
        } else {
            background = greyBackground;
            mic1 = micGrey1;
            mic2 = micGrey2;
        }

        // draw background
        canvas.drawBitmap(background, 0f, 0f, paint);

        // draw mic3
        canvas.drawBitmap(mic3, micLeft, micTop, paint);

        // draw the scrolling mic2 strip, wrapping around its width
        int offset = (int) (phase * mic2Width);

        // For example, with mic2Width 100, mic1Width 40 and phase 0.7, the offset is 70 and the
        // window covers 70..110 of the strip.
        srcLeftRect.left = offset;
        srcLeftRect.right = offset + mic1Width;

        // When the window passes the strip's end, it splits: in the example, 70..100 is drawn on
        // the left and 0..10 on the right.
        if (srcLeftRect.right > mic2Width) {
            srcRightRect.left = 0;
            srcRightRect.right = srcLeftRect.right - mic2Width;
            srcLeftRect.right = mic2Width;

            // Each destination width matches its source width, so nothing is stretched; the
            // example gives a left part 30 wide and a right part 10 wide ending at micLeft + 40.
            dstLeftRect.right = dstLeftRect.left + srcLeftRect.right - srcLeftRect.left;
            dstRightRect.left = dstRightRect.right - (srcRightRect.right - srcRightRect.left);

            canvas.drawBitmap(mic2, srcLeftRect, dstLeftRect, paint);
            canvas.drawBitmap(mic2, srcRightRect, dstRightRect, paint);
        } else {
            // Restores the full window width after a wrapped frame narrowed it.
            dstLeftRect.right = dstLeftRect.left + mic1Width;
            canvas.drawBitmap(mic2, srcLeftRect, dstLeftRect, paint);
        }

        // draw mic1
        canvas.drawBitmap(mic1, micLeft, micTop, paint);

        // Removing the runnable first keeps at most one frame pending when onDraw runs again
        // before the delay ends.
        removeCallbacks(animationRunnable);
        postDelayed(animationRunnable, 200);
    }

    private Runnable animationRunnable = new Runnable() {

        @Override
        public void run() {
            float step = 0.1f;
            phase += step;

            if (phase > 1)
                phase -= 1;

            invalidate();
        }

    };

}
