/*
 * Forwards encoding, cancel and frame-transform requests to native methods in the library loaded
 * below, adding a library path argument to most of them. The Context constructor builds two paths
 * inside the app's native library directory, and each file-level entry point passes one of them as
 * the first native argument. The task-taking methods store their FinishProcessTask in one shared
 * weak-reference field, replacing whatever was stored before, and callback(int) hands its value to
 * that task. Only the most recently registered task receives values, and none once it has been
 * collected or a null task was registered.
 */
package com.quararex.youni.wine.recorder;

import android.content.Context;
import android.os.Build;

import com.quararex.youni.wine.recorder.WineRecorder.FinishProcessTask;

import java.lang.ref.WeakReference;

public class FFmpegInvoke {
    static {
        // Runs once when the class is initialised, so every native method below is bound before
        // any instance exists; if the library cannot be loaded, class initialisation fails with an
        // error.
        System.loadLibrary("ffmpeginvoke"); 
    }
    
    /**
     * Passed to every native call that takes a path except encodeAAC; it is null after the
     * no-argument constructor or below API level 9.
     */
    private String mLibFFmpegPath;
    /**
     * Passed only by encodePCM2AAC.
     */
    private String mLibFaacPath;
    /**
     * Weak so this object does not keep the task reachable; each task-taking method overwrites it
     * and callback reads it.
     */
    private WeakReference<FinishProcessTask> mTask;
    
    /**
     * Leaves both library paths null, so the path-taking wrappers hand null to native code.
     */
    public FFmpegInvoke() {
    }
    
    /**
     * 初始化ffmpeg相关配置加载路径
     * 
     * @param context
     */
    public FFmpegInvoke(Context context) {
        // ApplicationInfo.nativeLibraryDir exists from API level 9, so older platforms get null
        // paths instead.
        if (Build.VERSION.SDK_INT >= 9) {
            mLibFFmpegPath = context.getApplicationInfo().nativeLibraryDir + "/libencoding.so";
            mLibFaacPath = context.getApplicationInfo().nativeLibraryDir + "/libaudioencoding.so";
        } else {
            mLibFFmpegPath = null;
            mLibFaacPath = null;
        }
    }
    
    public int run(String[] args) {
        return run(mLibFFmpegPath, args);
    }
    
    public int encodeH264(String yuv, String output, int width, int height, int videoBitRate, int frameRate) {
        return encodeH264(mLibFFmpegPath, yuv, output, width, height, videoBitRate, frameRate);
    }
    
    public int encodeYUV2H264(String mYuvPath, String mOutPath, int mWidth,
            int mHeight, int videoBitRate, int millPerFrame, FinishProcessTask task) {
        // Stored before the native call so any callback made during that call reaches this task; a
        // null task clears the previous registration instead of leaving a stale task in place.
        if (task != null) {
            mTask = new WeakReference<WineRecorder.FinishProcessTask>(task);
        } else {
            mTask = null;
        }
        return encodeH264(mLibFFmpegPath, mYuvPath, mOutPath, mWidth, mHeight,
                videoBitRate, millPerFrame);
    }

    public int encodePCM2AAC(String mPcmPath, String mAacPath, int audioBitRate, FinishProcessTask task) {
        if (task != null) {
            mTask = new WeakReference<WineRecorder.FinishProcessTask>(task);
        } else {
            mTask = null;
        }
        // The only wrapper that uses the audio library path.
        return encodeAAC(mLibFaacPath, mPcmPath, mAacPath, audioBitRate);
    }
    
    public int encodeYuvAndPcm(String mYuvPath, String mPcmPath, String mOutPath,
                int mWidth, int mHeight, int millPerFrame, int audioSampleRateInHz, int audioBitRate,
                FinishProcessTask task) {
        if (task != null) {
            mTask = new WeakReference<WineRecorder.FinishProcessTask>(task);
        } else {
            mTask = null;
        }
        return encodeMP4(mLibFFmpegPath, mYuvPath, mPcmPath, mOutPath, mWidth, mHeight, millPerFrame, audioSampleRateInHz, audioBitRate);
    }
    
    /**
     * Registers the task in the same shared field as the encode methods, so later callback values
     * go to this task.
     */
    public int cancel(FinishProcessTask task) {
        if (task != null) {
            mTask = new WeakReference<WineRecorder.FinishProcessTask>(task);
        } else {
            mTask = null;
        }
        return cancel(mLibFFmpegPath);
    }

    private native int run(String libPath, String[] args);
    
    /**
     * 将源YUV数据进行翻转、剪切并缩放后输出
     */
    public void transform(byte[] input, byte[] output, int size, int out_size, boolean flag, int left, int top, int right, int bottom, int srcLength, int outLength) {
        // The native status code is discarded, so callers cannot see it through this wrapper; the
        // same holds for flipAndCrop and scaleAndConvertFrame.
        transformFrame(input, output, size, out_size, flag, left, top, right, bottom, srcLength, outLength);
    }
    
    public native int transformFrame(byte[] input, byte[] output, int size, int out_size, boolean flag, int left, int top, int right, int bottom, int srcLength, int outLength);
    
    /**
     * transform step 1.
     */
    public void flipAndCrop(byte[] input, byte[] output, int size, int out_size, boolean flag, int left, int top, int right, int bottom) {
        flipHorizontalAndCrop(input, output, size, out_size, flag, left, top, right, bottom);
    }
    
    private native int flipHorizontalAndCrop(byte[] input, byte[] output, int size, int out_size, boolean flag, int left, int top, int right, int bottom);
    
    /**
     * transform step 2.
     */
    public void scaleAndConvertFrame(byte[] input, byte[] output, int width, int size, int outSize) {
        scaleAndConvert( input, output, width, size, outSize);
    }
    
    /**
     * transform step 2.
     */
    public native int scaleAndConvert(byte[] input, byte[] output, int width, int size, int outSize);

    private native int encodeH264(String libPath, String mYuvPath, String mH264Path,
            int mWidth, int mHeight, int videoBitRate, int millPerFrame);
    
    private native int encodeAAC(String libPath, String mPcmPath, String mAacPath, int audioBitRate);
    
    private native int encodeMP4(String libPath, String mYuvPath, String mPcmPath,
            String mMp4Path, int mWidth, int mHeight, int millPerFrame, int audioSampleRateInHz, int audioBitRate);
    
    private native int cancel(String libPath);
    
    private native int YUV2RBG(String libPath, int[] rgb, byte[] yuv, int width, int height);
    
    /**
     * 直接做YUV2RBG转换
     * 
     * @param rgb
     * @param yuv
     * @param width
     * @param height
     */
    public native void YUVtoRBG(int[] rgb, byte[] yuv, int width, int height);

    /**
     * 以下为逐帧传入YUV数据进行编码
     */
    public native int initYuvEncoder(String outputPath, int frameWidth, int frameHeight);
    
    public native int encodeYuvFrame(byte[] input, int srcWidth, int srcHeight, int outSize, boolean flag, boolean isLandscape, int y, int u, int v, int va, 
                    int pts);
    
    public native int releaseYuvEncoder();
    
    /**
     * Passes i to publish on the registered task; it does nothing when no task is registered or
     * the referenced task has already been collected.
     */
    public void callback(int i) {
        if (mTask != null) {
            FinishProcessTask task = mTask.get();
            if (task != null) {
                task.publish(i);
            }
        }
    }
    
}
