/*
 * Records audio to a raw PCM file and plays such a file back through native methods in the
 * wineplayerjni library. Three flags follow the recorder lifecycle: open, start, pause or resume,
 * stop and close. Calls that repeat a step or come out of order do nothing instead of reaching the
 * native layer twice.
 */
package com.quararex.youni.wine.recorder;

import java.io.File;

public class AudioPCMEngine {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = AudioPCMEngine.class.getSimpleName();
    
    /**
     * Creation time in milliseconds; toString returns it so each instance prints as its
     * construction time.
     */
    long time = -1;
    private boolean started = false;
    private boolean paused = false;
    private boolean inited = false;
    public AudioPCMEngine() {
    	time = System.currentTimeMillis();
    }
    
    public String toString() {
    	return "" + time;
    }

    void open(int sampleRate) {
    	createAudioRecorder();
    	inited = true;
    }
    
    void start(String pcmFilePath) {
    	// start opens the native recorder lazily, so callers may skip open.
    	if (!inited) {
    		open(0);
    	}
    	
    	// Delete any previous recording
		File file = new File(pcmFilePath);
		if (file.exists()) file.delete();
    	startRecording(pcmFilePath);
    	started = true;
    	paused = false;
    }    
    
    void pause() {
    	// Only a running, unpaused recording is paused; a second pause call does nothing.
    	if (started && !paused) {
	    	pauseRecording();
	    	paused = true;
    	}
    }
    void resume() {
    	if (started && paused) {
		    resumeRecording();
		    paused = false;
    	}
    }
    /**
     * Playback ignores the recording flags and builds a new buffer-queue player on each call
     * before playing the file.
     */
    void playback(String pcmFilePath) {
    	//Create bufferqueue for playing.
    	createBufferQueueAudioPlayer();
    	playAudio(pcmFilePath);
    }
    
    void stop() {
    	if (started) {
    		stopRecording();
    		started = false;
    	}
    }
    void close() {
    	// Shutdown runs only if open ran in this lifecycle. Clearing inited afterwards makes the
    	// next start open a new native recorder.
    	if (inited) {
    		shutdown();
    	}
    	started = false;
    	inited = false;
    }
    boolean isStarted() {
    	return started;
    }
    
    /** Native methods */
    public static native void createBufferQueueAudioPlayer();
    public static native boolean createAudioRecorder();
    public static native void startRecording(String pcmFilePath);
    public static native void pauseRecording();
    public static native void resumeRecording();
    public static native void stopRecording();
    public static native void shutdown();
    public static native boolean playAudio(String pcmFilePath);
    
    /** Load jni .so on initialization */
    static {
    	 // System.loadLibrary ignores repeat loads of the same library, so sharing it with
    	 // WinePlayerJNI loads it only once.
    	 System.loadLibrary("wineplayerjni");
    }
}
