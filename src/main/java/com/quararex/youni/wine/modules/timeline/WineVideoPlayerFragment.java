/*
 * Plays one video whose path and thumbnail URL arrive as arguments from newInstance.
 * onActivityCreated binds the Playable view and starts playback. progressUpdater polls
 * ProgressTracker every 100 ms on the fragment's Handler to show a circular indicator while the
 * video is still downloading. onResume restarts polling and, after a stop, playback. onStop resets
 * the player, and onDestroy stops polling and releases the listener.
 */
package com.quararex.youni.wine.modules.timeline;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.youni.R;
import com.quararex.youni.wine.imageloader.ProgressTracker;
import com.quararex.youni.wine.modules.timeline.player.Playable;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.quararex.youni.wine.modules.timeline.view.TimelineActionListener;
import com.quararex.youni.wine.widget.ProgressIndicator;

import java.io.File;

public class WineVideoPlayerFragment extends WineBaseFragment {

	private Playable player;

	// 处理缓存视频界面的圆形进度条显示
	private Handler handler;
	private ProgressIndicator progressIndicator;
	private String videoPath;

	/**
	 * Starts true so the first onResume does not replay what onActivityCreated already started.
	 * onStop sets it false, so every later resume calls play again.
	 */
	private boolean paused = true;

	Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polling stops while attachedContext, the indicator or the path is null.
			if (null == attachedContext || null == progressIndicator || null == videoPath)
				return;

			// The first pass shows the indicator only if the cache file can be resolved and does
			// not exist yet; otherwise polling ends without showing it.
			if (progressIndicator.getVisibility() != View.VISIBLE) {
				// 尚未开始加载, 缓存文件也不存在时, 才显示进度指示器
				File origin = MediaFileUtils.getVideoCacheFile(attachedContext, videoPath);
				if (origin == null || origin.exists()) {
					return;
				} else {
					progressIndicator.setVisibility(View.VISIBLE);
				}
			}

			float progress = ProgressTracker.getInstance().getProgress(videoPath);
			progressIndicator.setProgress(progress);
			// Exactly 1.0 hides the indicator and ends polling. Any lower value, such as 0.4, is
			// drawn and checked again 100 ms later.
			if (progress == 1.0f) {
				progressIndicator.setVisibility(View.INVISIBLE);
			} else {
				handler.postDelayed(this, 100);
			}
		}
	};

	public static WineVideoPlayerFragment newInstance(String videoPath, String videoThumbnailPath) {
		WineVideoPlayerFragment f = new WineVideoPlayerFragment();
		Bundle args = new Bundle();
		args.putString("thumbnail", videoThumbnailPath);
		args.putString("path", videoPath);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		// 如果是再次恢复, 则直接移除视图
		if (savedInstanceState != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.detach(this);
			ft.commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		player = (Playable) getView().findViewById(R.id.video_player);
		// Requires the arguments set by newInstance; without them getArguments() is null and this
		// line throws.
		String path = getArguments().getString("path");
		String url = getArguments().getString("thumbnail");
		videoPath = path;
		player.getThumbnail().loadUrl(url);
		player.setVideoUrl(path);
		player.play();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wine_videoplayer, container, false);
		progressIndicator = (ProgressIndicator) view.findViewById(R.id.progress);
		return view;
	}

	private TimelineActionListener listener;

	public final void setListener(TimelineActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!paused) {
			player.play();
		}

		if (handler != null) {
			// Removing the callback first keeps a single polling chain when onResume runs
			// repeatedly.
			handler.removeCallbacks(progressUpdater);
			handler.postDelayed(progressUpdater, 100);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		paused = false;
		player.reset();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (handler != null) {
			handler.removeCallbacks(progressUpdater);
		}

		if (listener != null) {
			listener.release();
		}
	}
}
