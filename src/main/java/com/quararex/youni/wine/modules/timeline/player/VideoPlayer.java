/*
 * Shows a video's thumbnail with a centered play icon and, on tap, plays the video from a local
 * cache file, downloading the file first when it is missing. setVideoUrl maps a URL to its cache
 * path, and onClick or play calls startPlayback; when that fails, the download manager is asked
 * for the file and the view shows a spinner in state 3. Starting adds the video view above the
 * thumbnail, and onPrepared then starts the media and broadcasts this player's sessionId so other
 * registered players pause. reset and onDetachedFromWindow undo the receiver registration, the
 * posted callbacks and the attached video.
 */
package com.quararex.youni.wine.modules.timeline.player;

import android.annotation.SuppressLint;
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

import com.quararex.youni.R;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;

@SuppressLint("NewApi")
public class VideoPlayer extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, Playable {
	private static final String PLAY_ACTION = "Action_Video_Play";

	// pauses this player when another player starts playing
	private BroadcastReceiver playReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context paramContext, Intent paramIntent) {
			// A broadcast from this player carries its own sessionId and is ignored here; any
			// other id, including a missing one read as 0.0, pauses playback.
			if (paramIntent.getDoubleExtra("id", 0.0D) != sessionId) {
				pausePlayback();
			}
		}
	};

	WineVideoView videoView;

	BasicLazyLoadImageView thumbnail;

	ImageView playIcon;

	ProgressBar progressBar;

	String videoUrl;

	String videoPath;

	PlayListener listener;

	// 0 = idle, 1 = playing, 2 = paused, 3 = downloading
	private int playState = 0;

	private Paint progressPaint;

	private int barHeight;

	/**
	 * Random value set in initViews that tags this player's play broadcasts, so its own receiver
	 * can tell them from those of other players.
	 */
	private double sessionId;

	private String pendingUrl;

	/**
	 * Set when a path is handed to the video view; onPrepared starts the media only while this
	 * flag is set and the state is 1, then clears it.
	 */
	boolean pendingPlay = false;

	/**
	 * Whether videoView is currently a child; it guards onLayout and makes startPlayback add the
	 * view once and reset remove it once.
	 */
	boolean videoAttached = false;

	/**
	 * Redraws the progress bar about every 15 ms and stops rescheduling once the state returns to
	 * 0; callers remove it before posting, so only one copy runs.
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

	/**
	 * Plays only if the URL it was queued for is still the current one, so a queued start left
	 * over from an earlier URL does nothing.
	 */
	Runnable delayedPlay = new Runnable() {

		@Override
		public final void run() {
			if (pendingUrl != null && pendingUrl.equals(videoUrl)) {
				startPlayback();
			}
		}
	};

	public VideoPlayer(Context context) {
		super(context);
		initViews(context);
	}

	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		sessionId = Math.random();
		initVideoView();

		thumbnail = new BasicLazyLoadImageView(getContext());
		thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
		thumbnail.showPlaceholder();
		addView(thumbnail);

		playIcon = new ImageView(getContext());
		playIcon.setImageResource(R.drawable.wine_selector_publish_icon_video);
		addView(playIcon);

		progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(View.GONE);
		addView(progressBar);

		// ViewGroups are flagged as not drawing by default, so clearing the flag lets the
		// overridden draw run and paint the progress bar.
		setWillNotDraw(false);

		final float density = context.getResources().getDisplayMetrics().density;
		// Four density-independent pixels rounded to whole pixels, e.g. density 2.0 gives 8.5,
		// truncated to 8, and density 1.5 gives 6.5, truncated to 6.
		barHeight = (int) (density * 4 + 0.5F);

		progressPaint = new Paint();
		setOnClickListener(this);
	}

	private void initVideoView() {
		videoView = new WineVideoView(getContext());
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
	}

	@Override
	protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2,
			int paramInt3, int paramInt4) {
		if (videoAttached) {
			// The video view keeps its own measured size, which onMeasure derived from the width
			// spec in both directions.
			videoView.layout(0, 0, videoView.getMeasuredWidth(), videoView.getMeasuredHeight());
		}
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
		// The width spec is passed for the height too, so with an exact width the player and its
		// children come out square.
		super.onMeasure(width, width);
		measureChildren(width, width);
	}

	@Override
	public void draw(Canvas paramCanvas) {
		super.draw(paramCanvas);

		if (playState == 0) {
			return;
		}

		// The duration is not positive before the media is prepared, so no bar is drawn until the
		// duration is known.
		if (videoView.getDuration() <= 0) {
			return;
		}

		int i = getHeight() - barHeight;
		progressPaint.setColor(0x99000000);
		paramCanvas.drawRect(0.0F, i, getWidth(), getHeight(), progressPaint);
		progressPaint.setColor(0xff3b9fc9);
		// The filled part is computed in integer arithmetic, e.g. width 720, position 3000 ms and
		// duration 12000 ms give 720 * 3000 / 12000 = 180 pixels.
		paramCanvas.drawRect(
				0.0F,
				i,
				getWidth() * videoView.getCurrentPosition()
						/ videoView.getDuration(), getHeight(),
				progressPaint);
	}

	@Override
	public final void setVideoUrl(String url) {
		// Empty URLs and the URL already set are ignored, so binding the same item again keeps any
		// playback or download in progress.
		if (TextUtils.isEmpty(url) || url.equals(videoUrl)) {
			return;
		}
		reset();
		videoUrl = url;
		// The path is computed even if the file does not exist yet; startPlayback checks for the
		// file on each call.
		videoPath = MediaFileUtils.getVideoCacheFile(getContext(), videoUrl).getAbsolutePath();
	}

	@Override
	public final void play() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		// Goes through onClick, so a missing file starts the download just as a tap does; if the
		// video is already playing, this pauses it instead.
		onClick(null);
	}

	// Starts or resumes playback; returns false when the video file is not available.
	public final boolean startPlayback() {
		
		// A direct start replaces any queued delayed start.
		removeCallbacks(delayedPlay);
		
		if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
			return false;
		}

		if (playState == 1) {
			return true;
		} else {
			if (playState == 0 || playState == 3) {
				if (!videoAttached) {
					videoAttached = true;
					// Index 1 places the video above the thumbnail but below the play icon and the
					// spinner.
					addView(videoView, 1);
					requestLayout();
				}
				progressBar.setVisibility(View.GONE);
				videoView.setVideoPath(videoPath);
				// The media is started in onPrepared rather than here, because the path has only
				// just been set.
				pendingPlay = true;
				if (listener != null) {
					listener.onPlaybackStarted(this);
				}
			} else if (playState == 2) {
				// A paused video is already prepared, so it resumes at once and broadcasts its id
				// to pause the other players.
				videoView.start();
				Intent localIntent = new Intent(PLAY_ACTION);
				localIntent.putExtra("id", sessionId);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
						localIntent);
			}
			// The state is set to 1 before onPrepared can run, because that callback starts the
			// media only in state 1.
			playState = 1;
			removeCallbacks(progressUpdater);
			postDelayed(progressUpdater, 15L);
			playIcon.setVisibility(View.INVISIBLE);
			// The receiver is registered on every start and removed by pausePlayback, reset and
			// onDetachedFromWindow, so only a playing player reacts to others starting.
			LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(playReceiver, 
				      new IntentFilter(PLAY_ACTION));
			return true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(playReceiver);
		removeCallbacks(progressUpdater);
		
		VideoDownloadManager.getInstance().unregisterCallback(videoUrl, this);
		thumbnail.setImageBitmap(null);
		removeAllViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public final void pausePlayback() {
		// The receiver is removed even when the player is not playing, so a pause call in any
		// state stops it reacting to other players.
		LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(playReceiver);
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
		// Removing the queued start first keeps it from playing the old URL after the reset.
		removeCallbacks(delayedPlay);
		LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(playReceiver);
		// A running download is detached from this player and its spinner hidden. Only an attached
		// video has anything further to release.
		if (playState == 3) {
			VideoDownloadManager.getInstance().unregisterCallback(videoUrl, this);
			progressBar.setVisibility(View.GONE);
			playIcon.setVisibility(View.VISIBLE);
			playState = 0;
		}
		// Listeners get onPlaybackStopped only when a video view was attached, matching the
		// onPlaybackStarted call in startPlayback.
		if (videoAttached) {
			if (playState == 3) {
				progressBar.setVisibility(View.GONE);
			}
			if (listener != null) {
				listener.onPlaybackStopped(this);
			}
			videoAttached = false;
			playIcon.setVisibility(View.VISIBLE);
			playState = 0;
			videoView.stopPlayback();
			removeView(videoView);
			// A fresh video view with the same three listeners replaces the stopped one, so the
			// next start attaches a new view.
			initVideoView();
			invalidate();
			removeCallbacks(progressUpdater);
		}
	}

	@Override
	public void onPrepared(MediaPlayer paramMediaPlayer) {
		// A prepare that arrives after a reset finds the state at 0 and does nothing, and one that
		// arrives after a pause finds it at 2.
		if (pendingPlay && playState == 1) {
			videoView.start();
			Intent localIntent = new Intent(PLAY_ACTION);
			localIntent.putExtra("id", sessionId);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);
			videoView.setVisibility(VISIBLE);
			pendingPlay = false;
		}
	}

	@Override
	public void onClick(View paramView) {
		if (playState != 1) {
			// When the file is missing but a path exists, the callback of an existing download for
			// the URL is updated, and a new download is started only if that fails.
			if (!startPlayback() && !TextUtils.isEmpty(videoPath)) {
				if (!VideoDownloadManager.getInstance().updateCallback(videoUrl, this)) {
					VideoDownloadManager.getInstance().startDownload(getContext(), videoUrl, this);
				}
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
		// Completion returns the player to idle, which stops progressUpdater's rescheduling and
		// hides the bar in draw; the video view stays attached until reset.
		playState = 0;
		removeCallbacks(progressUpdater);
		playIcon.setVisibility(View.VISIBLE);
		requestLayout();
		invalidate();
	}

	@Override
	public final BasicLazyLoadImageView getThumbnail() {
		return thumbnail;
	}

	@Override
	public boolean onError(MediaPlayer paramMediaPlayer, int paramInt1,
			int paramInt2) {
		// Returning true tells MediaPlayer the error has been handled, and the player falls back
		// to the same idle state as a finished video.
		onCompletion(paramMediaPlayer);
		return true;
	}

	public interface PlayListener {
		void onPlaybackStarted(VideoPlayer paramVideoPlayer);

		void onPlaybackStopped(VideoPlayer paramVideoPlayer);
	}
}
