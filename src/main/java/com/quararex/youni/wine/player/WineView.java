/*
 * A GLSurfaceView that plays a raw YUV video file and a PCM audio file through the native player.
 * Its renderer runs on the GL thread and passes surface size changes and per-frame drawing to
 * WinePlayerJNI. The public controls call the same static native methods from the caller's thread,
 * so all playback state lives in the native library and every WineView instance shares it. The
 * prepared and completion listeners are only stored here.
 */
package com.quararex.youni.wine.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WineView extends GLSurfaceView {
    private static final boolean DEBUG = false;

    private static String LOG_TAG = WineView.class.getSimpleName();
    
    OnPreparedListener mPreparedListener;    
    OnCompletionListener mCompletionListener;
    
    /**
     * Holds no state. GLSurfaceView calls it on its own render thread, so the native init and draw
     * calls run there with the EGL context current.
     */
    private static final class WineRenderer implements GLSurfaceView.Renderer {

        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public final void onDrawFrame(GL10 gl) {
        	// In the default continuous render mode this runs over and over, and each call draws
        	// one frame through the native player.
        	WinePlayerJNI.drawGraphics();
        }

        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) {
        	// Runs after the surface is created and again on each size change, before the next
        	// draw, so native graphics always know the real surface size.
        	WinePlayerJNI.initGraphics(width, height);
        }
    }

    public interface OnPreparedListener{
       public void onPrepared();
    }
    public interface OnCompletionListener{
       public void onCompletion();
    }

    public WineView(Context context) {
        super(context);
        init(false, 0, 0);
    }

    public WineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false, 0, 0);
    }
    
    public WineView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        init(translucent, depth, stencil);
    }
    
    private void init(boolean translucent, int depth, int stencil) {
        final ActivityManager activityManager =
                (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        final int reqGlEsVersion = configurationInfo.reqGlEsVersion;
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 stands for 2.0.
        // Below that, the context version is left at the GLSurfaceView default.
        if (reqGlEsVersion >= 0x20000) {
            // OpenGL ES 2.0 or later
            setEGLContextClientVersion(2);
        }
        // GLSurfaceView needs the client version set before setRenderer, which starts the render
        // thread, so this call has to stay last.
        setRenderer(new WineRenderer());
    }
    
    /**
     * Stores the listener for the prepared event.
     *
     * @param l The listener
     */
    public void setOnPreparedListener(OnPreparedListener l)
    {
        mPreparedListener = l;
    }

    /**
     * Stores the listener for the completion event.
     *
     * @param l The listener
     */
    public void setOnCompletionListener(OnCompletionListener l)
    {
        mCompletionListener = l;
    }
    
    public void setVideoSource(String yuvFilePath, String pcmFilePath, int w, int h){
    	WinePlayerJNI.initYuvAndPcm(yuvFilePath, pcmFilePath, w, h);
    }
    
    public boolean isPlaying() {
    	// Any native value other than 1 reads as not playing.
    	return (WinePlayerJNI.isPlaying() == 1) ? true : false;
    }

    public void pause(){
    	WinePlayerJNI.pause();
    }

    public void start(){
    	WinePlayerJNI.start();
    }

    public void stop(){
    	WinePlayerJNI.stop();
    }
}
