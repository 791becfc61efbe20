/*
 * Plays one video onto a TextureView surface through a MediaPlayer, and acts as the player behind
 * an optional MediaController. Playback follows two integer states. currentState is what the
 * player has reached (-1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5
 * completed), and targetState is what the caller last asked for. The player is created only once
 * both a video URI and a surface exist, so setVideoPath and onSurfaceTextureAvailable can come in
 * either order. A start or seek asked for earlier is kept and applied by the prepared and surface
 * callbacks. The view measures itself square and passes prepare, completion and error events on to
 * listeners set by its owner.
 */
package com.quararex.youni.wine.modules.timeline.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

@TargetApi(14)
public class WineVideoView extends TextureView implements SurfaceTextureListener, MediaPlayerControl {

    /**
     * Last path given to setVideoPath, kept readable by other classes.
     */
    public String videoPath;
    private String tag = "VideoView";
    private int currentState;
    /**
     * Requested state, using the same numbers as currentState; start and pause set it even before
     * the player can act, and the prepared and surface callbacks start playback when it is 3.
     */
    private int targetState;
    private Uri videoUri;
    private Map<String, String> headers;
    private int duration;
    /**
     * Seek position in milliseconds, held while no player is in a playback state; zero means no
     * seek is waiting.
     */
    private int seekWhenPrepared;
    private boolean canPauseFlag;
    private boolean canSeekBackwardFlag;
    private boolean canSeekForwardFlag;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private OnCompletionListener completionCallback;
    private OnPreparedListener preparedCallback;
    private OnErrorListener errorCallback;
    private OnInfoListener infoCallback;
    private Context context;
    private int videoWidth;
    private int videoHeight;
    /**
     * Last surface size from onSurfaceTextureSizeChanged; the prepared and size callbacks start
     * playback only when it equals the video size.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private Surface surface;
    /**
     * Latest buffering percentage reported by the player; reset to 0 each time a player is opened.
     */
    private int bufferPercent;
    OnVideoSizeChangedListener videoSizeChangedListener = new OnVideoSizeChangedListener() {

        @Override
        public final void onVideoSizeChanged(final MediaPlayer player, final int width, final int height) {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            // A zero dimension means the size is not known yet, and no relayout is requested for
            // it.
            if (videoWidth != 0 && videoHeight != 0) {
                requestLayout();
            }
        }
    };
    OnPreparedListener preparedListener = new OnPreparedListener() {
        public final void onPrepared(final MediaPlayer player) {
            // Prepared: from here on isInPlaybackState is true, so start, seekTo and getDuration
            // reach the player.
            currentState = 2;
            if (preparedCallback != null) {
                preparedCallback.onPrepared(mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            final int mSeekWhenPrepared = seekWhenPrepared;
            // Applies a seek that seekTo queued while the player was still preparing.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (videoWidth != 0 && videoHeight != 0) {
                // Starts at once only when the surface already matches the video size, e.g. a
                // 480x480 video on a 480x480 surface; otherwise the size-changed or frame-updated
                // callback starts it later.
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    if (targetState == 3) {
                        start();
                        if (mediaController != null) {
                            mediaController.show();
                        }
                    } else if (!isPlaying() && (mSeekWhenPrepared != 0 || getCurrentPosition() > 0) && mediaController != null) {
                        mediaController.show(0);
                    }
                }
            } else if (targetState == 3) {
                start();
            }
        }
    };
    private OnCompletionListener completionListener = new OnCompletionListener() {
        public final void onCompletion(final MediaPlayer player) {
            // Both states become completed, so a later surface callback does not restart playback
            // by itself.
            currentState = 5;
            targetState = 5;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (completionCallback != null) {
                completionCallback.onCompletion(mediaPlayer);
            }
        }
    };
    private OnErrorListener errorListener = new OnErrorListener() {
        public final boolean onError(final MediaPlayer player, final int framework_err, final int impl_err) {
            currentState = -1;
            targetState = -1;
            if (mediaController != null) {
                mediaController.hide();
            }
            // An external listener that returns true takes over; otherwise, and only while the
            // view is attached to a window, the owner gets a completion call and a toast is shown.
            if (errorCallback != null && errorCallback.onError(mediaPlayer, framework_err, impl_err)) {
                // handled by the external error listener
            } else if (getWindowToken() != null) {
                if (completionCallback != null) {
                    completionCallback.onCompletion(mediaPlayer);
                }
                Toast.makeText(context, "can't play video", Toast.LENGTH_SHORT).show();
            }
            // Returning true reports the error as handled, so MediaPlayer does not also call its
            // completion listener.
            return true;
        }
    };
    private OnBufferingUpdateListener bufferingListener = new OnBufferingUpdateListener() {
        public final void onBufferingUpdate(final MediaPlayer mp, final int percent) {
            bufferPercent = percent;
        }
    };

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Height is set equal to width and heightMeasureSpec is ignored; the video width is used
        // only for an unspecified spec. Example: an exact or at-most spec of 720 gives 720x720,
        // while an unspecified spec with a 480-wide video gives 480x480.
        final int width = getDefaultSize(videoWidth, widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(WineVideoView.class.getName());
    }

    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(WineVideoView.class.getName());
    }

    public WineVideoView(final Context context) {
        super(context);
        currentState = 0;
        targetState = 0;
        mediaPlayer = null;
        initVideoView();
    }

    public WineVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        currentState = 0;
        targetState = 0;
        mediaPlayer = null;
        initVideoView();
    }

    public WineVideoView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView();
    }

    /**
     * Registers this view for its own surface callbacks, which open and release the player, and
     * makes it focusable so key events arrive.
     */
    private void initVideoView() {
        this.context = getContext();
        videoWidth = 0;
        videoHeight = 0;
        setSurfaceTextureListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = 0;
        targetState = 0;
    }

    /**
     * Clears the headers and any queued seek, then opens at once if a surface exists; otherwise
     * onSurfaceTextureAvailable opens it.
     */
    public final void setVideoPath(final String path) {
        videoPath = path;
        videoUri = Uri.parse(path);
        headers = null;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Does nothing when there is no player; otherwise both states go back to idle.
     */
    public final void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            targetState = 0;
        }
    }

    private void openVideo() {
        // Without both a URI and a surface this does nothing; whichever of setVideoPath and
        // onSurfaceTextureAvailable comes later opens the video.
        if (videoUri != null && surface != null) {
            // ask the music service to pause while the video plays
            final Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            context.sendBroadcast(i);
            // The old player is released without clearing targetState, so a start asked for before
            // reopening still takes effect.
            releasePlayer(false);
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
                // -1 makes getDuration ask the new player once it is prepared.
                duration = -1;
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnInfoListener(infoCallback);
                mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                bufferPercent = 0;
                mediaPlayer.setDataSource(context, videoUri, headers);
                mediaPlayer.setSurface(surface);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(true);
                // prepareAsync returns at once; the state stays preparing (1) until
                // preparedListener moves it to 2.
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(true);
                currentState = 1;
                if (mediaPlayer != null && mediaController != null) {
                    mediaController.setMediaPlayer(this);
                    View anchorView;
                    // The controller anchors to the parent view when there is one, else to this
                    // view.
                    if (getParent() instanceof View) {
                        anchorView = (View) getParent();
                    } else {
                        anchorView = this;
                    }
                    mediaController.setAnchorView(anchorView);
                    mediaController.setEnabled(isInPlaybackState());
                }
            } catch (IOException ex) {
                currentState = -1;
                targetState = -1;
                errorListener.onError(mediaPlayer, 1, 0);
            } catch (IllegalArgumentException ex2) {
                currentState = -1;
                targetState = -1;
                errorListener.onError(mediaPlayer, 1, 0);
            }
        }
    }

    public final void setOnPreparedListener(final OnPreparedListener l) {
        preparedCallback = l;
    }

    public final void setOnCompletionListener(final OnCompletionListener l) {
        completionCallback = l;
    }

    public final void setOnErrorListener(final OnErrorListener l) {
        errorCallback = l;
    }

    /**
     * Only onSurfaceTextureDestroyed passes true; reopening passes false to keep the state the
     * caller asked for.
     */
    private void releasePlayer(final boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (clearTargetState) {
                targetState = 0;
            }
        }
    }

    /**
     * Toggles the controller when the video is playable, but returns false, so the touch is not
     * consumed.
     */
    public boolean onTouchEvent(final MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaControls();
        }
        return false;
    }

    public boolean onTrackballEvent(final MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaControls();
        }
        return false;
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back, volume, menu and call keys are left to the default handling.
        final boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mediaPlayer.isPlaying()) {
                    start();
                    mediaController.hide();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                }
                return true;
            }
            // Any other supported key toggles the controller and still reaches the superclass.
            toggleMediaControls();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toggleMediaControls() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * When the player is not yet playable, only targetState is set to 3, and the prepared or
     * surface callbacks start playback later; the view is made visible either way.
     */
    public void start() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;
        }
        targetState = 3;

    }

    /**
     * Like start, this records the request (4) even when the player cannot pause yet.
     */
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = 4;
        }
        targetState = 4;
    }

    /**
     * Caches the player's duration after the first positive read; outside a playback state it
     * resets the cache and returns -1. Example: a 6000 ms clip returns 6000, and later calls skip
     * the player.
     */
    public int getDuration() {
        int duration;
        if (isInPlaybackState()) {
            if (this.duration > 0) {
                duration = this.duration;
            } else {
                this.duration = mediaPlayer.getDuration();
                duration = this.duration;
            }
        } else {
            this.duration = -1;
            duration = this.duration;
        }
        return duration;
    }

    public int getCurrentPosition() {
        int currentPosition;
        if (isInPlaybackState()) {
            currentPosition = mediaPlayer.getCurrentPosition();
        } else {
            currentPosition = 0;
        }
        return currentPosition;
    }

    /**
     * Outside a playback state the position is queued and applied when preparing ends or a surface
     * callback runs; a direct seek clears the queue.
     */
    public void seekTo(final int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        // Without a player the percentage reads as 0 rather than an old value.
        if (mediaPlayer != null) {
            return bufferPercent;
        }
        return 0;
    }

    // states -1 (error), 0 (idle) and 1 (preparing) are not playable
    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1;
    }

    public boolean canPause() {
        return canPauseFlag;
    }

    public boolean canSeekBackward() {
        return canSeekBackwardFlag;
    }

    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        this.surface = new Surface(surface);
        openVideo();
    }

    /**
     * Releases the player and clears targetState, so a recreated surface does not resume playback
     * by itself; returning true lets the TextureView release the SurfaceTexture.
     */
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        if (mediaController != null) {
            mediaController.hide();
        }
        releasePlayer(true);
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        return true;
    }

    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        // Resumes a requested start only once the new size equals the video size.
        surfaceWidth = width;
        surfaceHeight = height;
        final boolean isValidState = targetState == 3;
        final boolean hasValidSize = videoWidth == width && videoHeight == height;
        if (mediaPlayer != null && isValidState && hasValidSize) {
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            start();
        }
    }

    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        // Rebuilds the Surface wrapper if it was cleared.
        if (this.surface == null) {
            this.surface = new Surface(surface);
        }
        // Runs for every frame: while targetState is 3 it applies any queued seek again and calls
        // start again.
        if (mediaPlayer != null && targetState == 3) {
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            start();
        }
    }
}
