/*
 * Static bridge to the native wineplayerjni library, loaded on first use, that sets up YUV and PCM
 * playback, switches play state and draws GL frames.
 */
package com.quararex.youni.wine.player;

public class WinePlayerJNI {
    static {
        System.loadLibrary("wineplayerjni");
    }

	public static native void initYuvAndPcm(String yuvFilePath, String pcmFilePath, int width, int height);
	/**
	 * Returns an int flag; WineView treats only exactly 1 as playing.
	 */
	public static native int isPlaying();
	public static native void pause();
	public static native void start();
	public static native void stop();
	public static native void initGraphics(int width, int height);
    public static native void drawGraphics();
}
