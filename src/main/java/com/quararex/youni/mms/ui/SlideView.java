package com.quararex.youni.mms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What a view showing one MMS slide offers its presenter: the slide's text, image, audio and video,
 * shown, hidden and played.
 */
public interface SlideView extends SizedView {
    void startAudio();

    void stopAudio();

    void setAudio(Uri uri, String src);

    void setThumbnail(String name, Bitmap thumbnail);

    void reset();

    void setAudioShown(boolean shown);

    void bindText(String text);

    void setTextShown(boolean shown);

    void bindImage(Uri uri);

    void setVideoShown(boolean shown);

    void pausePlayback();

    void resumePlayback();

    void hideImage();

    void onVideoStop();

    void onVideoPause();

    void seekAudio(int position);

    void seekVideo(int position);
}
