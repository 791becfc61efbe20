/*
 * Plays one raw resource at a time on the ring stream. Any earlier player is stopped and released
 * before a new one starts, and stop can also be called directly.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public final class SoundPlayer {
    private MediaPlayer player;
    private boolean playing;

    public final void play(Context context, int resId, final MediaPlayer.OnCompletionListener listener) {
        AssetFileDescriptor afd;
        Resources r = context.getResources();
        // When no descriptor comes back, nothing plays and any current sound keeps going.
        if ((afd = r.openRawResourceFd(resId)) != null) {

            if (player != null) {
                stop();
            }

            player = new MediaPlayer();
            try {
                player.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The descriptor is closed after setDataSource, whether or not that call
                    // succeeded.
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null listener is accepted, and completion then does nothing here.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onCompletion(mp);
                    }
                }
            });
            // The ring stream makes the sound follow the ringer volume. It must be set before
            // prepare, as MediaPlayer requires.
            player.setAudioStreamType(AudioManager.STREAM_RING);
            try {
                player.prepare();
                player.start();
                playing = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The reference and the flag are cleared even when stop throws, so the next play
            // creates a fresh player.
            player = null;
            playing = false;
        }
    }
}
