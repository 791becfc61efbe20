/*
 * Video preview pane with start, pause, replay and fullscreen controls and a time label; it
 * registers itself as listener for the buttons and for the VideoView's prepared, completion and
 * error events. progressHandler refreshes the time label when it receives message 0x01, and
 * onCompletion cancels progressTimer and resets the cover, start button and label.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quararex.youni.utils.TimeFormatter;

import java.util.Timer;

public class PlayVideoView extends LinearLayout implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {
	private VideoView videoView;
	private ImageView coverImage;
	private Button startButton;
	private Button pauseButton;
	private Button replayButton;
	private ImageButton fullscreenButton;
	private TextView timeText;
	private long startTime;
	private int duration;
	private Timer progressTimer;
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x01:
				// Until a full second has passed since startTime, only the total duration is
				// shown. After that the label reads position/duration, for example 65 and 120
				// formatted by TimeFormatter, or just the position when duration is not positive.
				long time = System.currentTimeMillis() - startTime;
				if (time / 1000 > 0) {
					int currentDuration = videoView.getCurrentPosition() / 1000;
					if (duration > 0) {
						timeText.setText(String.valueOf(TimeFormatter
								.formatDuration((long) currentDuration)
								+ "/"
								+ TimeFormatter.formatDuration((long) duration)));
					} else {
						timeText.setText(String.valueOf(TimeFormatter
								.formatDuration((long) currentDuration)));
					}
				} else {
					if (duration > 0) {
						timeText.setText(String.valueOf(TimeFormatter
								.formatDuration((long) duration)));
					} else {
						timeText.setText(String.valueOf(""));
					}
				}
			}
		}
	};
	private Context context;

	public PlayVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fullscreenButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		replayButton.setOnClickListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// Keeps the screen on while the video view is shown.
		videoView.setKeepScreenOn(true);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false tells MediaPlayer the error was not handled, so it goes on to call
		// onCompletion.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		coverImage.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.VISIBLE);
		// Shows zero over the total so the label is ready for a replay; with no known duration the
		// label is emptied.
		if (duration > 0) {
			timeText.setText(String.valueOf(TimeFormatter.formatDuration(0L) + "/"
					+ TimeFormatter.formatDuration((long) duration)));
		} else {
			timeText.setText(String.valueOf(""));
		}
	}
}
