package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ant.liao.GifView;
import com.quararex.youni.R;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.EmotionUtils.EmotionInfo;

import java.util.LinkedList;

public class EmotionPlayerActivity extends Activity implements View.OnClickListener {

    private GifView gifView;
    LinkedList<EmotionInfo> playQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emotion_player);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        EmotionUtils.ThreadGate.getInstance().enable();

        playQueue = new LinkedList<EmotionUtils.EmotionInfo>();

        gifView = (GifView) findViewById(R.id.gifView);
        gifView.setScaleType(ImageView.ScaleType.MATRIX);
        gifView.a(handler);
        gifView.b(true);
        gifView.a(GifView.b_2.COVER);
        gifView.a(1);

        gifView.f();
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        String msgId = intent.getStringExtra("msgId");
        String filename = intent.getStringExtra("filename");
        int repeat = intent.getIntExtra("repeatMode", 1);
        EmotionInfo emInfo = new EmotionInfo(msgId, filename, repeat);
        // A message id equal to the last queued one is not queued again, so a repeated intent for
        // the same emotion does not play twice in a row.
        if (emInfo != null
                && (playQueue.isEmpty() || (!TextUtils.equals(
                        playQueue.getLast().msgId, emInfo.msgId)))) {
            playQueue.add(emInfo);
        }

        if (emInfo != null) {
            // Only a repeat mode of 0 is pushed to the view here; any other mode is applied per
            // item when it starts playing.
            if (emInfo.repeatMode == 0) {
                gifView.a(emInfo.repeatMode);
            }
        }
        // The view's playing flag is checked and set under its own lock, so only the first intent
        // starts playback and later ones only add to the queue.
        synchronized (gifView) {
            if (gifView.a()) {
                return;
            }
            gifView.a(true);
        }
        showEmotion(playQueue.peek());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);

    }

    /**
     * Runs when the current emotion ends: its entry is dropped from the queue and the next one
     * starts. When the queue is empty, what 0 closes the screen and any other value only clears
     * the playing flag.
     */
    Handler handler = new Handler() {
        public final void handleMessage(android.os.Message msg) {
            try {
                // If the queue is empty, poll returns null and the dereference throws; the catch
                // below swallows it.
                EmotionUtils.removePlayItem(playQueue.poll().msgId);
                EmotionInfo item = playQueue.peek();
                if (item != null) {
                    showEmotion(item);
                } else {
                    if (msg.what == 0) {
                        finish();
                    } else {
                        gifView.a(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

    };

    private void showEmotion(EmotionInfo item) {
        if (item == null) {
            finish();
        } else {
            // decodeFile returns null for a missing or unreadable file; such an item is skipped
            // as if it had ended.
            Bitmap bcur = BitmapFactory.decodeFile(item.filename);
            if (bcur == null) {
                handler.sendEmptyMessage(0);
                return;
            }
            Matrix m = new Matrix();
            Display d = getWindowManager().getDefaultDisplay();
            float density = getResources().getDisplayMetrics().density;
            // The scale is capped at density / 1.5 * 1.25, e.g. 1.667 on a density 2.0 screen, and
            // may be smaller when the image does not fit the display.
            float scale = density / 1.5F * 1.25F;
            float yscale = Math.min((float) d.getHeight()
                    / (float) bcur.getHeight(), scale);
            float xscale = Math.min((float) d.getWidth()
                    / (float) bcur.getWidth(), scale);
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);
            // One factor for both axes keeps the aspect ratio; the layout size below uses the same
            // factor so the view fits the scaled bitmap exactly.
            float s = Math.min(xscale, yscale);
            m.setScale(s, s);
            gifView.setScaleType(ImageView.ScaleType.MATRIX);
            gifView.setImageMatrix(m);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    Math.round((float) bcur.getWidth() * s),
                    Math.round((float) bcur.getHeight() * s));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            gifView.setLayoutParams(lp);
            gifView.setImageBitmap(bcur);
            gifView.a(item.repeatMode);
            gifView.a(item.filename);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped and the bitmap released before the view is cleared, so a destroyed
        // activity no longer holds the image.
        gifView.c();
        gifView.a(false);
        gifView.setImageBitmap(null);
        gifView.f();
    }

    private Button backButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
        case R.id.emotion_player_layout:
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called, and the event still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);

    }
}
