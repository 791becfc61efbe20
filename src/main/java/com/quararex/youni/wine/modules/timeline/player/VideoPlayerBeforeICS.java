/*
 * Offers the same thumbnail, play icon and download flow as VideoPlayer, but on a platform
 * VideoView that is a child from construction and lies under the thumbnail. startPlayback sets the
 * path, hides the thumbnail and starts the video at once, broadcasting its sessionId so other
 * players pause. onPrepared turns on looping. The play receiver is registered on attach and
 * removed on detach rather than for each playback. reset hides the whole view, and play makes it
 * visible again before acting like a tap.
 */
package com.quararex.youni.wine.modules.timeline.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.quararex.youni.R;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;

public class VideoPlayerBeforeICS extends ViewGroup implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, Playable {
	private static final String PLAY_ACTION = "Action_Video_Play";

	// pauses this player when another player starts playing
	private BroadcastReceiver playReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context paramContext, Intent paramIntent) {
			// A broadcast carrying this player's own id leaves it playing; any other id pauses it.
			if (paramIntent.getDoubleExtra("id", 0.0D) != VideoPlayerBeforeICS.this.sessionId) {
				pausePlayback();
			}
		}
	};

	VideoView videoView;

	BasicLazyLoadImageView thumbnail;

	ImageView playIcon;

	ProgressBar progressBar;

	String videoUrl;

	String videoPath;

	BeforeIcsListener listener;

	// 0 = idle, 1 = playing, 2 = paused, 3 = downloading
	private int playState = 0;

	private Paint progressPaint;

	private int barHeight;

	/**
	 * Random for each instance, so the receiver can tell this player's own broadcasts from those
	 * of other players.
	 */
	private double sessionId = Math.random();

	boolean pendingPlay = false;

	/**
	 * Repaints the progress bar about every 15 ms until the state goes back to 0, which happens
	 * only through reset or onError.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			invalidate();
			if (playState != 0) {
				postDelayed(this, 15L);
			}
		}
	};

	public VideoPlayerBeforeICS(Context context) {
		super(context);
		initViews(context);
	}

	public VideoPlayerBeforeICS(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		videoView = new VideoView(getContext());
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// Added first, so the thumbnail added next is drawn on top of it until startPlayback hides
		// the thumbnail.
		addView(videoView);

		thumbnail = new BasicLazyLoadImageView(getContext());
		thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(thumbnail);

		playIcon = new ImageView(getContext());
		playIcon.setImageResource(R.drawable.wine_selector_publish_icon_video);
		addView(playIcon);

		progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(View.GONE);
		addView(progressBar);

		setWillNotDraw(false);

		final float density = context.getResources().getDisplayMetrics().density;
		// Four dp rounded to whole pixels, e.g. density 3.0 gives 12.5, truncated to 12.
		barHeight = (int) (density * 4 + 0.5F);

		progressPaint = new Paint();
		setOnClickListener(this);
	}

	@Override
	protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2,
			int paramInt3, int paramInt4) {
		// The video and the thumbnail both fill the whole view, so the thumbnail's visibility
		// decides which one shows.
		videoView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		thumbnail.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		if (playIcon.getVisibility() == View.VISIBLE) {
			int left = (getMeasuredWidth() - playIcon.getMeasuredWidth()) / 2;
			int top = (getMeasuredHeight() - playIcon.getMeasuredHeight()) / 2;
			playIcon.layout(left, top,
					left + playIcon.getMeasuredWidth(),
					top + playIcon.getMeasuredHeight());
		}
		if (progressBar.getVisibility() == View.VISIBLE) {
			int left2 = (getMeasuredWidth() - progressBar.getMeasuredWidth()) / 2;
			int top2 = (getMeasuredHeight() - progressBar.getMeasuredHeight()) / 2;
			progressBar.layout(left2, top2,
					left2 + progressBar.getMeasuredWidth(),
					top2 + progressBar.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int width, int height) {
		// The width spec is reused for the height, giving a square player when the width is exact.
		super.onMeasure(width, width);
		measureChildren(width, width);
	}

	@Override
	public void draw(Canvas paramCanvas) {
		super.draw(paramCanvas);

		if (playState == 0) {
			return;
		}

		// No bar is drawn until the video reports a positive duration.
		if (videoView.getDuration() <= 0) {
			return;
		}

		int i = getHeight() - barHeight;
		progressPaint.setColor(0x99000000);
		paramCanvas.drawRect(0.0F, i, getWidth(), getHeight(), progressPaint);
		progressPaint.setColor(0xff3b9fc9);
		// For example, width 480, position 5000 ms and duration 20000 ms give 480 * 5000 / 20000 =
		// 120 pixels of fill.
		paramCanvas.drawRect(
				0.0F,
				i,
				getWidth() * videoView.getCurrentPosition()
						/ videoView.getDuration(), getHeight(),
				progressPaint);
	}

	@Override
	public final void setVideoUrl(String url) {
		// Setting a URL neither resets playback nor ignores a repeat; an empty URL clears the
		// path, after which a tap neither plays nor downloads.
		videoUrl = url;
		if (!TextUtils.isEmpty(videoUrl)) {
			videoPath = MediaFileUtils.getVideoCacheFile(getContext(), url).getAbsolutePath();
		} else {
			videoPath = null;
		}
	}

	@Override
	public final void play() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		// A tap while playing pauses; otherwise it starts playback or begins a download.
		onClick(null);
	}

	// Starts or resumes playback; returns false when the video file is not available.
	public final boolean startPlayback() {
		// The file is checked on each call, so a file that finished downloading since the last tap
		// is picked up.
		if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
			return false;
		}

		if (playState == 1) {
			return true;
		} else {
			if (playState == 0 || playState == 3) {
				progressBar.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				videoView.setVideoPath(videoPath);
				thumbnail.setVisibility(View.INVISIBLE);
				// start is called right after setVideoPath; VideoView waits until the media is
				// prepared before playing.
				videoView.start();
				pendingPlay = true;
				Intent startIntent = new Intent(PLAY_ACTION);
				startIntent.putExtra("id", sessionId);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
						startIntent);
				if (listener != null) {
					BeforeIcsListener current = listener;
				}
			} else if (playState == 2) {
				// Resuming from pause broadcasts again, so any other playing player pauses.
				videoView.start();
				Intent localIntent = new Intent(PLAY_ACTION);
				localIntent.putExtra("id", sessionId);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
						localIntent);
			}
			// Idle, downloading and paused all end in state 1 here, and the progress updater is
			// restarted.
			playState = 1;
			removeCallbacks(progressUpdater);
			postDelayed(progressUpdater, 15L);
			playIcon.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
				playReceiver);
		removeCallbacks(progressUpdater);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The receiver stays registered for as long as the view is attached, so idle and paused
		// players also get play broadcasts; pausePlayback acts only in state 1.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				playReceiver, new IntentFilter(PLAY_ACTION));
	}

	public final void pausePlayback() {
		// The icon reappears, and a layout pass is requested because onLayout positions only
		// visible children.
		if (playState == 1) {
			playState = 2;
			videoView.pause();
			removeCallbacks(progressUpdater);
			playIcon.setVisibility(View.VISIBLE);
			requestLayout();
		}
	}

	@Override
	public final void reset() {
		// Acts only on a visible player and ends by hiding the whole view; play makes it visible
		// again.
		if (getVisibility() == View.VISIBLE) {
			playIcon.setVisibility(View.VISIBLE);
			videoView.stopPlayback();
			setVisibility(View.GONE);
			playState = 0;
			progressBar.setVisibility(View.GONE);
			if (listener != null) {
				BeforeIcsListener current = listener;
			}
			invalidate();
			removeCallbacks(progressUpdater);
		}
	}

	@Override
	public void onPrepared(MediaPlayer paramMediaPlayer) {
		// With looping on, the video starts over when it reaches the end, and the state stays 1.
		paramMediaPlayer.setLooping(true);
	}

	@Override
	public void onClick(View paramView) {
		if (playState != 1) {
			if (!startPlayback() && !TextUtils.isEmpty(videoPath)) {
				if (!VideoDownloadManager.getInstance().updateCallback(videoUrl, this)) {
					VideoDownloadManager.getInstance().startDownload(getContext(), videoUrl, this);
				}
				// Same download step as VideoPlayer: the callback of an existing download is
				// updated, or else a new download is started, then the spinner shows in state 3.
				playState = 3;
				playIcon.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			pausePlayback();
		}
	}

	@Override
	public void onCompletion(MediaPlayer paramMediaPlayer) {
		// Only redraws; the play state is left unchanged.
		invalidate();
	}

	@Override
	public final BasicLazyLoadImageView getThumbnail() {
		return thumbnail;
	}

	@Override
	public boolean onError(MediaPlayer paramMediaPlayer, int paramInt1,
			int paramInt2) {
		// Returning true consumes the error, so no platform dialog appears. The player goes back to
		// idle and shows the play icon so the user can try again.
		playState = 0;
		removeCallbacks(progressUpdater);
		// Stopping the media and showing the thumbnail again gives the player the look it has
		// before any start.
		videoView.stopPlayback();
		progressBar.setVisibility(View.GONE);
		thumbnail.setVisibility(View.VISIBLE);
		playIcon.setVisibility(View.VISIBLE);
		requestLayout();
		invalidate();
		return true;
	}

	public interface BeforeIcsListener {
	}
}
