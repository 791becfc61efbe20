/*
 * A recording screen that plays a start sound, records audio for at most 300 seconds and then
 * returns the duration to its caller, or closes with no result when cancelled. In long-press mode
 * a gesture broadcast carrying touch coordinates and an action decides the outcome; otherwise the
 * send and cancel buttons do. The start sound's completion callback starts recording, a
 * CountDownTimer drives the level meter and countdown, and stopRecording (cancel) or
 * finishRecording (send) releases the recorder and closes the screen. The timer, recorder and
 * media player are shared fields that these paths null out after releasing.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.AudioRecorder;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.widget.LightView;

import java.io.IOException;

/**
 * <p>
 * 录音对话框
 */
public class RecordAudioActivity extends Activity implements
		View.OnClickListener {
	/** 是否进入群聊天室 */
	private boolean mucMode;
	/** UI控件：倒计时时间进度 */
	private TextView timeView;
	/** 进度定时器 */
	private CountDownTimer timer;
	/**
	 * When true, the release position of the gesture chooses between sending and cancelling, and
	 * the timer running out sends automatically.
	 */
	private boolean longPress;
	ImageView imageBg;
	ImageView microphoneView;
	TextView hintView;
	/**
	 * Screen-coordinate bounds of the animation area and of the audio button, recomputed on every
	 * gesture broadcast.
	 */
	Rect recordAreaRect = new Rect();
	Rect buttonRect = new Rect();
	private BroadcastReceiver receiver;
	private MediaPlayer mediaPlayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.record_audio_activity);

		mucMode = getIntent().getBooleanExtra("muc_mode", false);
		longPress = getIntent().getBooleanExtra("long_press", false);
		
		// Marks in the default preferences that recording is in use, committed synchronously
		// before the views are set up.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("record-using", true);
		editor.commit();
		imageBg = (ImageView)findViewById(R.id.image_bg);
		microphoneView = (ImageView)findViewById(R.id.image_microphone);
		hintView = (TextView)findViewById(R.id.record_hint);
		timeView = (TextView) findViewById(R.id.record_time);
		
		findViewById(R.id.btn_audio).setOnClickListener(this);
		// Long-press mode hides the cancel and send buttons, because releasing the finger replaces
		// them.
		if (longPress) {
			findViewById(R.id.btn_cancel_record).setVisibility(View.GONE);
			findViewById(R.id.layout_input_attachment).setVisibility(View.VISIBLE);
			findViewById(R.id.record_hint2).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_send_audio).setVisibility(View.GONE);
		} else {
			hintView.setText(R.string.audio_recording);
			findViewById(R.id.btn_cancel_record).setOnClickListener(this);
			findViewById(R.id.btn_send_audio).setOnClickListener(this);
		}
		if (longPress) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// This activity's own dispatchTouchEvent broadcasts carry no action extra, so
					// for them action reads -1 and neither branch below runs.
					if (intent.getAction().endsWith("com.quararex.youni.basegesture")) {
						int x = (int)intent.getFloatExtra("x", -1);
						int y = (int)intent.getFloatExtra("y", -1);
						int action = intent.getIntExtra("action", -1);
						
						// Bounds are measured on each broadcast rather than once, so they match
						// the layout as currently drawn.
						int[] location = new int[2];
						View l = findViewById(R.id.audio_record_animation_area);
						l.getLocationOnScreen(location);
						int top = location[1];
						int left = location[0];
						int right = left + l.getWidth() - 1;
						int bottom = top + l.getHeight() - 1;
						recordAreaRect.left = left;
						recordAreaRect.top = top;
						recordAreaRect.right = right;
						recordAreaRect.bottom = bottom;
						
						l = findViewById(R.id.btn_audio);
						l.getLocationOnScreen(location);
						top = location[1];
						left = location[0];
						right = left + l.getWidth() - 1;
						bottom = top + l.getHeight() - 1;
						buttonRect = new Rect();
						buttonRect.left = left;
						buttonRect.top = top;
						buttonRect.right = right;
						buttonRect.bottom = bottom;
						if (action == MotionEvent.ACTION_UP) {
							// touchHandled is set before acting, so only the first ACTION_UP ends
							// the recording; a release inside the animation area cancels, and any
							// other release sends.
							if (!touchHandled) {
								touchHandled = true;
								if (recordAreaRect.contains(x, y))
									stopRecording();
								else
									finishRecording();
							}
						}
						else if (action == MotionEvent.ACTION_MOVE) {
							// While moving, the button area shows the normal look, the animation
							// area shows the cancel prompt, and anywhere else shows the red
							// background.
							if (buttonRect.contains(x, y)) {
								imageBg.setImageResource(R.drawable.audio_record_bg);
								microphoneView.setImageResource(R.drawable.ic_audio_record_microphone);
								hintView.setText(R.string.audio_record_hint_text1);
							} else if (recordAreaRect.contains(x, y)) {
								imageBg.setImageResource(R.drawable.audio_record_bg_red);
								microphoneView.setImageResource(R.drawable.move_here_to_cancel_record2);
								hintView.setText(R.string.audio_record_hint_text2);
							} else {
								imageBg.setImageResource(R.drawable.audio_record_bg_red);
								microphoneView.setImageResource(R.drawable.move_here_to_cancel_record);
								hintView.setText(R.string.audio_record_hint_text1);
							}
						}
					}
				}
				
			};
			IntentFilter intentFilter = new IntentFilter("com.quararex.youni.basegesture");
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the static flag on BaseGestureActivity is set, the screen closes at once without
		// recording; otherwise message 0 plays the start sound, and recording begins when it ends.
		if (BaseGestureActivity.broadcastTouchEnded) {
			finish();
			overridePendingTransition(0, 0);
		}
		else {
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing counts as a cancel: stopRecording releases the recorder and finishes the screen
		// with no result.
		stopRecording();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// By now isFinishing is true, so stopRecording only releases resources and does not call
		// finish a second time.
		releasePlayer();
		stopRecording();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	
	/**
	 * 停止录音
	 */
	final void stopRecording() {
		// Cancel path that releases the timer and recorder without setting a result; the finally
		// block closes the screen even if release throws.
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (recorder != null) {
				
				recorder.release();
				recorder = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isFinishing() == false) {
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}
	
	/**
	 * Returns true only when the recorder started; on failure it shows a toast and stopRecording
	 * closes the screen.
	 */
	final boolean startRecording() {
		boolean ret = false;
		try {
			recorder=new AudioRecorder();
			// -1 marks that no timer tick has happened yet.
			elapsedSeconds = -1;
			if (!recorder.start()) {
				Toast.makeText(RecordAudioActivity.this, R.string.audio_record_start_error, Toast.LENGTH_SHORT).show();
				stopRecording();
			} else {
				ret = true;

				// 300 000 ms limit with a tick every 200 ms.
				timer = new CountDownTimer(300 * 1000 /* 300000 ms */, 200) {

					@Override
					public void onTick(long millisUntilFinished) {
						// For example, millisUntilFinished 295 400 gives (300000 - 295400) / 1000
						// = 4 seconds.
						elapsedSeconds = (300000 - (int)millisUntilFinished) / 1000;
						if (recorder == null) {
							cancel();
						} else {
			        		int amplitude = recorder.getAmplitude();
			        		// The next steps clamp the meter to min(amplitude / 100, 300):
			        		// amplitude 12 000 gives 120 - 300 = -180, then 120; amplitude 40 000
			        		// gives 400 - 300 = 100, clamped to 0, then 300.
			        		int level = amplitude / 100;
			        		int seconds = (int)(millisUntilFinished / 1000);
			        		// The countdown text changes only during the last nine seconds.
			        		if (seconds < 10) {
				        		timeView.setText(String.valueOf(seconds));
			        		}
			        		level = -(300 - level);
			        		if(level >0)
			        			level = 0;
			        		LightView lightView = (LightView)findViewById(R.id.light);
			        		lightView.setLevel(level + 300);
						}
					}

					@Override
					public void onFinish() {
						// In button mode the recorder is stopped but not released, so the user can
						// still press send to deliver the full 300 seconds.
						elapsedSeconds = 300;
						if (longPress) {
							finishRecording();
						} else {
							hintView.setText(R.string.audio_record_finish);
							timeView.setVisibility(View.GONE);
							try {
								recorder.stop();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				};
				timer.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private int elapsedSeconds;
	
	/**
	 * Send path: releases the timer and recorder, then in the finally block either rejects a
	 * zero-length take or schedules the stop sound and sets RESULT_OK with the duration, and
	 * closes the screen in both cases.
	 */
	final void finishRecording() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		} catch (IOException e) {
			SdCardUtil.isNoSpaceError(e);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// True only when elapsedSeconds is exactly 0; in that case the recorded file is moved
			// to the external attachment root and no result is set.
			if(elapsedSeconds <= 0 && elapsedSeconds >= 0) {
				Toast.makeText(RecordAudioActivity.this, R.string.record_audio_too_short, Toast.LENGTH_SHORT).show();
				FileUtils2.moveFile("youni_audio.amr", AttachmentPaths.externalRoot);
			} else {
				// The stop sound plays 300 ms later through the handler.
				handler.sendEmptyMessageDelayed(1, 300);
				Intent intent = new Intent();
				intent.putExtra("record_audio_duration", elapsedSeconds);
				setResult(RESULT_OK, intent);
			}
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The send button and the audio button both send; the cancel button discards.
		switch (v.getId()) {
		case R.id.btn_send_audio:
		case R.id.btn_audio:
			finishRecording();
			break;

		case R.id.btn_cancel_record:
			stopRecording();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without a result; the onPause that follows stops the recorder.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/** 录音实例 */
	private AudioRecorder recorder;
	
	/**
	 * Plays a raw resource on the ring stream, releasing any earlier player first so only one
	 * exists at a time; it returns silently if the descriptor cannot be opened.
	 */
	private void playRawResource(Context context, int rawResId,
			MediaPlayer.OnCompletionListener listener) {
		AssetFileDescriptor afd = context.getResources().openRawResourceFd(
				rawResId);
		if (afd == null)
			return;

		if (mediaPlayer != null) {
			releasePlayer();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The asset descriptor is closed here whether or not setDataSource succeeded.
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the shared player and nulls it, so later calls and playRawResource see no
	 * player.
	 */
	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The stop sound may start after onDestroy, so its player is released when it ends.
				playRawResource(RecordAudioActivity.this.getApplicationContext(),
						R.raw.record_stop, new MediaPlayer.OnCompletionListener() {

							@Override
							public final void onCompletion(MediaPlayer mp) {
								releasePlayer();
							}
						});
				break;
			default:
				// Message 0, sent from onResume, starts recording only once the start sound ends,
				// so the start sound is not captured in the recording.
				playRawResource(RecordAudioActivity.this.getApplicationContext(),
						R.raw.record_start, new MediaPlayer.OnCompletionListener() {

							@Override
							public final void onCompletion(MediaPlayer mp) {
								if (startRecording() == false) {
									finish();
									overridePendingTransition(0, 0);
								}
							}
						});

				break;
			}
		}

	};

	/**
	 * Set on the first handled ACTION_UP and never cleared in this class, so later releases are
	 * ignored.
	 */
	boolean touchHandled = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Rebroadcasts each touch's coordinates as a gesture intent, without an action extra,
		// before the normal dispatch.
		Intent intent = new Intent("com.quararex.youni.basegesture");
		intent.putExtra("x", ev.getX());
		intent.putExtra("y", ev.getY());
		sendBroadcast(intent);
		return super.dispatchTouchEvent(ev);
	}
	
}
