package com.quararex.youni.mms.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sd.android.mms.model.MediaModel;
import com.sd.android.mms.model.MmsSession;
import com.sd.android.mms.model.Slide;
import com.google.android.mms.MmsException;

/**
 * Plays the MMS the intent's data names, slide by slide: each slide's image or video and its text,
 * with its audio playing; a tap goes on to the next slide, and after the last one the screen
 * closes.
 */
public class SlideshowActivity extends Activity implements View.OnClickListener {
    private MmsSession session;
    private int index;
    private ImageView imageView;
    private VideoView videoView;
    private TextView textView;
    private MediaPlayer audioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try {
            session = uri == null ? null : MmsSession.load(this, uri);
        } catch (MmsException e) {
            e.printStackTrace();
        }
        if (session == null || session.size() == 0) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        imageView = new ImageView(this);
        videoView = new VideoView(this);
        textView = new TextView(this);
        layout.addView(imageView);
        layout.addView(videoView);
        layout.addView(textView);
        layout.setOnClickListener(this);
        setContentView(layout);
        showSlide(0);
    }

    private void showSlide(int i) {
        stopAudio();
        index = i;
        Slide slide = session.getSlide(i);
        imageView.setVisibility(slide.hasImage() ? View.VISIBLE : View.GONE);
        if (slide.hasImage()) {
            imageView.setImageBitmap(slide.getImage().getBitmap());
        }
        videoView.setVisibility(slide.hasVideo() ? View.VISIBLE : View.GONE);
        if (slide.hasVideo()) {
            videoView.setVideoURI(slide.getVideo().getUri());
            videoView.start();
        }
        textView.setText(slide.hasText() ? slide.getText().getText() : "");
        if (slide.hasAudio()) {
            MediaModel audio = slide.getAudio();
            if (audio.getUri() != null) {
                audioPlayer = MediaPlayer.create(this, audio.getUri());
                if (audioPlayer != null) {
                    audioPlayer.start();
                }
            }
        }
    }

    private void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (index + 1 < session.size()) {
            showSlide(index + 1);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopAudio();
        super.onDestroy();
    }
}
