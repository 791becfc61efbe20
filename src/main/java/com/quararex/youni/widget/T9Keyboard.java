/*
 * Provides a numeric keypad view that turns presses into integer key codes for a single
 * KeyListener. Digits give 0 to 9; the delete key gives 12 on click and 13 on long click; the hide
 * key gives 10, 11 or 14 depending on the mode set by setMode. Touch-down on a digit also plays a
 * DTMF tone through a ToneGenerator guarded by mToneLock and triggers haptic feedback; touch-up or
 * cancel stops the tone. initTones creates the generator, and releaseTones frees it so a later
 * initTones can build a new one.
 */
package com.quararex.youni.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

public class T9Keyboard extends FrameLayout implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener {

	private static final String TAG = T9Keyboard.class.getSimpleName();

	/**
	 * Index i holds the key for digit i, so ten entries cover 0 to 9; the hide and delete keys are
	 * kept apart.
	 */
	private View[] mKeys = new View[1 + 9];
	private View mHideKey;
	private View mDelKey;

	private ImageView mHideImage;
	private TextView mAddText;

	private KeyListener mListener = null;

	private boolean mToneEnabled;
	private ToneGenerator mToneGenerator;
	/**
	 * Starts at 0, which matches none of the three modes, so the constructor's setMode(CALL) call
	 * is not skipped by its same-mode check.
	 */
	private int mMode = 0;
	/**
	 * Guards every creation, use and release of mToneGenerator.
	 */
	private Object mToneLock = new Object();

	private HapticFeedback mHaptic = new HapticFeedback();
	private Context mContext;

	private final static int NEW_CONTACT = 1;
	private final static int ADD = 2;
	private final static int CALL = 3;

	/**
	 * Labels by key code: codes 0 to 9 give the digit and code 10 gives "+".
	 */
	private final static String[] KEYS = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "+" };

	public T9Keyboard(Context context) {
		this(context, null);
	}

	public T9Keyboard(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;

		LayoutInflater.from(context).inflate(R.layout.t9_keyboard, this, true);

		mHideKey = findViewById(R.id.key_hide);
		mHideImage = (ImageView) findViewById(R.id.key_hide_image);
		mAddText = (TextView) findViewById(R.id.add);
		mDelKey = findViewById(R.id.key_del);

		mKeys[0] = findViewById(R.id.key_0);
		mKeys[1] = findViewById(R.id.key_1);
		mKeys[2] = findViewById(R.id.key_2);
		mKeys[3] = findViewById(R.id.key_3);
		mKeys[4] = findViewById(R.id.key_4);
		mKeys[5] = findViewById(R.id.key_5);
		mKeys[6] = findViewById(R.id.key_6);
		mKeys[7] = findViewById(R.id.key_7);
		mKeys[8] = findViewById(R.id.key_8);
		mKeys[9] = findViewById(R.id.key_9);

		// Each digit key gets both listeners: touch for the tone and haptics on press, click for
		// dispatching the key code.
		for (int i = 0; i < mKeys.length; i++) {
			mKeys[i].setOnTouchListener(this);
			mKeys[i].setOnClickListener(this);
		}
		mHideKey.setOnTouchListener(this);
		mHideKey.setOnClickListener(this);
		mDelKey.setOnTouchListener(this);
		mDelKey.setOnClickListener(this);
		mDelKey.setOnLongClickListener(this);

		mHaptic.init(mContext, false);

		setMode(CALL);
	}

	public final void initTones() {
		ContentResolver cr = mContext.getContentResolver();
		mToneEnabled = Settings.System.getInt(cr, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		
		// DTMF tones are always turned off, regardless of the system setting.
		mToneEnabled = false;
				                              
		// Creates the ToneGenerator instance.
		synchronized (mToneLock) {
			if (mToneGenerator == null) {
				try {
					// 80 is the tone volume on the music stream. A RuntimeException from the
					// constructor leaves the generator null, and playTone then stays silent.
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
					// Override standard hardware volume button keys behaviour,
					// so that when
					// Dialpad is displayed, volume buttons controls DTMF tone
					// volume as to other applications running on a device.
					if (mContext instanceof Activity) {
						((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
					}
				} catch (RuntimeException e) {
					mToneGenerator = null;
				}
			}
		}
		// Runs even when the generator could not be created.
		mHaptic.loadSetting();
	}

	public final void releaseTones() {
		synchronized (mToneLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				// Cleared so a later initTones builds a new generator instead of reusing a
				// released one.
				mToneGenerator = null;
			}
		}
	}

	public final void setKeyListener(KeyListener listener) {
		mListener = listener;
	}

	private void dispatchKey(int key) {

		// With no listener set, key presses are dropped.
		if (mListener != null) {
			mListener.onKey(key);
		}

	}

	public final void hideDigitBadges() {
		// Starts at the key for digit 2, leaving keys 0 and 1 alone. Each of these keys must be a
		// ViewGroup whose second child is the badge, or the cast or getChildAt(1) fails.
		for (int i = 2; i < mKeys.length; i++) {
			ViewGroup key = (ViewGroup) mKeys[i];
			key.getChildAt(1).setVisibility(View.GONE);
		}
	}

	public interface KeyListener {
		public void onKey(int key);
	}

	public final void setToneEnabled(boolean enabled) {
		mToneEnabled = false;

		mToneEnabled = false;
	}

	public boolean onLongClick(View paramView) {
		int k = -1;
		// Only the delete key is registered for long clicks and gives 13. Returning true consumes
		// the event, so the click for 12 does not follow.
		switch (paramView.getId()) {
		default:
			break;
		case R.id.key_del:
			k = 13;
			break;
		}
		dispatchKey(k);
		return true;
	}

	public void onClick(View paramView) {

		int k = -1;

		switch (paramView.getId()) {
		case R.id.key_1:
			k = 1;
			break;
		case R.id.key_2:
			k = 2;
			break;
		case R.id.key_3:
			k = 3;
			break;
		case R.id.key_4:
			k = 4;
			break;
		case R.id.key_5:
			k = 5;
			break;
		case R.id.key_6:
			k = 6;
			break;
		case R.id.key_7:
			k = 7;
			break;
		case R.id.key_8:
			k = 8;
			break;
		case R.id.key_9:
			k = 9;
			break;
		case R.id.key_0:
			k = 0;
			break;
		// The hide key's code depends on the mode: 11 in NEW_CONTACT, 14 in ADD and 10 in CALL; in
		// any other mode k stays -1.
		case R.id.key_hide:
			if (mMode == NEW_CONTACT) {
				k = 11;
			} else if (mMode == ADD) {
				k = 14;
			} else if (mMode == CALL) {
				k = 10;
			}
			break;
		case R.id.key_del:
			k = 12;
		}

		// Unmatched ids still dispatch -1.
		dispatchKey(k);
	}

	public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {

		switch (paramMotionEvent.getAction()) {
		default:
			break;
		case MotionEvent.ACTION_DOWN:

			switch (paramView.getId()) {
			default:
				break;
			case R.id.key_1:
				playTone(1);
				break;
			case R.id.key_2:
				playTone(2);
				break;
			case R.id.key_3:
				playTone(3);
				break;
			case R.id.key_4:
				playTone(4);
				break;
			case R.id.key_5:
				playTone(5);
				break;
			case R.id.key_6:
				playTone(6);
				break;
			case R.id.key_7:
				playTone(7);
				break;
			case R.id.key_8:
				playTone(8);
				break;
			case R.id.key_9:
				playTone(9);
				break;
			case R.id.key_0:
				playTone(0);
				break;

			}

			// Haptics run on every touch-down, including the hide and delete keys, which play no
			// tone.
			mHaptic.performHaptic();

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Stops a tone only when tones are enabled, matching playTone, which starts none
			// otherwise.
			if (mToneEnabled) {
				synchronized (mToneLock) {
					if (mToneGenerator != null) {
						mToneGenerator.stopTone();
					}
				}
			}
			break;
		}
		// Returning false lets the view go on to handle the click and long click.
		return false;
	}

	public static String keyLabel(int i) {
		// Out-of-range codes, including the hide and delete codes 11 to 14, give an empty label.
		if (i < 0 || i > 10) {
			return "";
		}
		return KEYS[0 + i];
	}

	public final void setMode(int mode) {
		// A repeat call for the current mode changes nothing.
		if (mMode == mode) {
			return;
		}
		// Each mode starts from text hidden and image shown: NEW_CONTACT and ADD swap the image,
		// and CALL shows the text instead. An unknown mode leaves this reset in place and keeps
		// the old mMode.
		mAddText.setVisibility(View.GONE);
		mHideImage.setVisibility(View.VISIBLE);
		if (mode == NEW_CONTACT) {
			mMode = NEW_CONTACT;
			mHideImage.setImageResource(R.drawable.t9_key_hide);
		} else if (mode == ADD) {
			mMode = ADD;
			mHideImage.setImageResource(R.drawable.t9_key_ok);
		} else if (mode == CALL) {
			mMode = CALL;
			mAddText.setVisibility(View.VISIBLE);
			mHideImage.setVisibility(View.GONE);
		}
	}

	private void playTone(int tone) {
		if (!mToneEnabled) {
			return;
		}

		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// No tone is played while the ringer is silent or vibrate-only.
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		synchronized (mToneLock) {
			if (mToneGenerator == null) {
				return;
			}

			// Tone ids 0 to 9 are the DTMF digit tones, so the tone matches the key's digit; it
			// lasts 150 ms unless touch-up stops it first.
			mToneGenerator.startTone(tone, 150);
		}
	}
}
