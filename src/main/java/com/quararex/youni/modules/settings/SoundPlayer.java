/*
 * Plays short notification sounds through one shared MediaPlayer at a time. Each static entry
 * point gets the lazily created singleton. A request made while a sound is still playing is
 * dropped. Otherwise the old player is released, and a new one is prepared on the ring stream and
 * started unless the ringer is silent or set to vibrate. Completion, errors, stopSound and the
 * timed StopTask all release the current player, and the synchronized methods share one lock.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static SoundPlayer instance = null;
    private MediaPlayer player;
    private Context appContext;

    private SoundPlayer(final Context context) {
        // Holding the application context keeps the long-lived singleton from retaining an
        // activity.
        appContext = context.getApplicationContext();
    }
    
    public static void stopSound() {
    	if (instance != null) {
    		instance.release();
    	}
    }
    
    public static void playSound(Context context, int duration) {  	
    	
    	// A sound type of 0 picks a built-in tone. Any other number plays the saved custom URI.
    	if (Integer.parseInt(AppContext.getPreference("sound_type_name", 
    			String.valueOf(0))) == 0) {
    		int index = Integer.parseInt(AppContext.getPreference("sound_youni_name", 
    				String.valueOf(0))); 
    		// 将设置中的序号换算为铃声列表中的位置
        	index = (index + 6) % 12;
        	playBuiltin(context, index);
        	
    	} else {
    		String path = AppContext.getPreference("sound_uri_name", "");
    		Uri customSchemeUri = Uri.parse(path);
        	
    		try {
    			final SoundPlayer player = getInstance(context);
    			// This is the same monitor the synchronized instance methods use, so the
    			// non-synchronized prepare and startPlayback run under the lock here.
    			synchronized (player) {
        		try {
    				if (player.player != null) {
    					if (player.player.isPlaying()) {
    						return;
    					} else {
    						player.release();
    					}
    				}
    			} catch (IllegalStateException e) {
    				e.printStackTrace();
    			}
    			player.player = new MediaPlayer();
    			player.player.setDataSource(player.appContext, customSchemeUri);
            	player.prepare();
    			player.startPlayback();
    			}
    			
    			if (duration > 0) {
    				// Each timed call starts its own Timer. The task releases whichever player is
    				// current when it fires.
    				new Timer().schedule(player.new StopTask(), duration);
    			}

    		} catch (Exception e) {
    			e.printStackTrace();
    			// Any failure on the custom path, such as an unparsable or empty URI, falls back
    			// to list position 6. That is the same tone that built-in setting 0 maps to.
    			playBuiltin(context, 6);
    		}

    	}
    }
    
    public static void playBuiltin(Context context, int index) {
    	Resources res = context.getResources();
    	TypedArray soundFiles = res.obtainTypedArray(R.array.sound_details_file_name);
    	
    	String packageName = context.getPackageName();
    	// getIdentifier returns 0 for an unknown name, so a missing file is skipped silently and
    	// the array is still recycled.
    	int resId = res.getIdentifier(soundFiles.getString(index), "raw", packageName);
		if (resId > 0) {
			try {
				final SoundPlayer player = getInstance(context);
				player.playRaw(resId);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
    	soundFiles.recycle();
    }
    
    public static void playChatTone(Context context) {
    	try {
			final SoundPlayer player = getInstance(context);
			player.playRaw(R.raw.when_chating);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public static void playRawResource(Context context, int rawFile) {
    	try {
			final SoundPlayer player = getInstance(context);
			player.playRaw(rawFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private synchronized static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    private synchronized void release() {
    	try {
			if (player != null) {
				// stop can throw IllegalStateException in some player states. Catching it lets
				// release and the null assignment still run.
				player.stop();
			} else {
				return;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
        player.release();
        player = null;
    }

    private synchronized void playRaw(final int rawFile) throws IOException {
    	
    	try {
			if (player != null) {
				// A tone that is still playing wins, and the new request is ignored rather than
				// interrupting it.
				if (player.isPlaying()) {
					return;
				} else {
					release();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
    	
        final AssetFileDescriptor afd = appContext.getResources().openRawResourceFd(rawFile);
        if (afd == null) return;

        player = new MediaPlayer();
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
            // closing it in finally is needed whether or not that call succeeded.
            afd.close();
        }

        prepare();
        startPlayback();
    }

    private void prepare() throws IOException {
        if (player != null) {
        	try {
				player.setOnCompletionListener(this);
	        	player.setOnErrorListener(this);
	            // The stream type has to be set before prepare for it to take effect.
	            player.setAudioStreamType(AudioManager.STREAM_RING);
	            player.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
        }
    }

    private void startPlayback() {
        if (player != null) {
            final AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            final int ringerMode = audioManager.getRingerMode();

            try {
				if (ringerMode != AudioManager.RINGER_MODE_SILENT &&
				        ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
				    player.start();
				} else {
				    // In silent or vibrate mode the player is released unstarted, and the field
				    // keeps referring to it. Later isPlaying or stop calls on it throw
				    // IllegalStateException, which the callers catch.
				    player.release();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    public final synchronized boolean onError(final MediaPlayer mp, final int what, final int extra) {

        if (player != null) {
            player.release();
            player = null;
        }
        // Returning false makes MediaPlayer also call onCompletion. That call finds the field
        // already null and does nothing.
        return false;
    }

    @Override
    public final synchronized void onCompletion(final MediaPlayer mp) {
        // The current field is released whatever mp is, which also frees the lock-protected player
        // slot for the next sound.
        if (player != null) {
            player.release();
            player = null;
        }
    }
    
    /**
     * Runs on a Timer thread; release is synchronized with the main thread's use of the same player.
     */
    private final class StopTask extends TimerTask {
    	@Override
    	public final void run() {
    		release();
    	}
    }
}
