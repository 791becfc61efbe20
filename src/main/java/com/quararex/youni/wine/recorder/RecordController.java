/*
 * Connects a camera preview surface to a raw recording pipeline. Surface callbacks notify the
 * parent listener and restart the preview, and openDefaultCamera and startPreview configure the
 * camera through CameraManager. start creates a YUV frame writer and a PCM audio engine, and the
 * writer targets raw.yuv on external storage. While isRecording is set, each preview frame is
 * cropped by the WineProcessor into a writer buffer, encoded, and handed back to the camera. start
 * requires openDefaultCamera and switchSurface first, setRecording has no effect before start, and
 * the pause, resume, reset and stop writer methods act on video and audio together.
 */
package com.quararex.youni.wine.recorder;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordController implements
        Camera.AutoFocusCallback, Camera.PictureCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = RecordController.class.getSimpleName();

    SurfaceHolder mSurfaceHolder;
    private CamcorderProfile mProfile;
    private Surface mSurface;

    public static final int mTargetResolution = 480;
    public static final int mTargetRate = 15;

    /**
     * Volatile so that a change made through setRecording is visible to onPreviewFrame when the
     * two run on different threads.
     */
    private volatile boolean isRecording = false;
    /**
     * Set by start and cleared by stop; while it is false, setRecording ignores every request.
     */
    private volatile boolean isRecordingStarted = false;
    
    /**
     * -1 until the first switch to recording, then the wall-clock time of the latest such switch.
     */
    private long startTime = -1;
    /**
     * -1 until setRotation is called; it is passed unchanged to both the preview and picture
     * orientation setters.
     */
    private int mRotation = -1;

    private boolean mAutoFocus = true;
    private boolean mFlash = false;

    private YuvFrameWriter mFrameRecorder;

    /**
     * The manager is given this controller, which implements the autofocus, picture and preview
     * callbacks.
     */
    private final CameraManager mCameraManager = new CameraManager(this);

    private WineProcessor mProcessor;

    private int mScreenWidth, mScreenHeight;
    /**
     * Pixel margins trimmed from each side of a preview frame, so a recorded frame is (width -
     * left - right) by (height - top - bottom).
     */
    public int mCropLeft, mCropRight, mCropTop, mCropBottom;

    // activity linked listener
    OnRecorderControllerStateChangedListener mParentListener = null;

    public interface OnRecorderControllerStateChangedListener {
        /**
         * When the surface view created.
         */
        void onSurfaceReady();

        /**
         * When surface view destroyed.
         */
        void onSurfaceDestroyed();

        /**
         * When the camera is set to different size of frame, we need to reset the
         * ui layout components.
         * 
         * @param cameraFrameWidth
         * @param cameraFrameHeight
         */
        void onCameraUIReset(int cameraFrameWidth, int cameraFrameHeight, int rotation);

        /**
         * When the camera finished the auto-focus process.
         * 
         * @param success
         */
        void onCameraFocused(boolean success);

        void onPictureTaken();
        
        boolean isPictureTaking();
    }

    /**
     * Constructor
     */
    public RecordController(WineRecorder listener, WineProcessor processor) {
        // Assigning the WineRecorder here compiles only because it implements
        // OnRecorderControllerStateChangedListener; it receives every state notification.
        mParentListener = listener;
        mProcessor = processor;
    }

    /**
     * Set the crop rectangle applied to camera frames.
     * 
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setCropRect(int left, int top, int right, int bottom) {
        mCropLeft = left;
        mCropRight = right;
        mCropTop = top;
        mCropBottom = bottom;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    /**
     * Use the holder of the given surface view for the camera preview.
     */
    public void switchSurface(SurfaceView sv, int screenWidth, int screenHeight) {
        mSurfaceHolder = sv.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        // The screen size is kept for picture resolution and for mapping focus touches, and is
        // also given to the camera manager.
        mCameraManager.setScreenResolution(screenWidth, screenHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder.getSurface();
        onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurface = holder.getSurface();
        // A size or format change is handled like a new surface, and then the preview is restarted
        // so the camera uses the updated holder.
        onSurfaceCreated();
        onSurfaceUpdated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceDestroyed();
    }

    /**
     * When the surface is created we set it ready for camera preview
     */
    private void onSurfaceCreated() {
        mParentListener.onSurfaceReady();
    }

    private void onSurfaceDestroyed() {
        // Clearing mSurface first makes isSurfaceReady report false and stops startPreview from
        // starting a preview on the dead surface.
        mSurface = null;
        stopWriter();
        mParentListener.onSurfaceDestroyed();
    }

    private void onSurfaceUpdated() {
        if (!isRecordingStarted) {
            mCameraManager.isPreviewing();
        }

        // The preview is stopped first, with any failure only printed, so the check below can find
        // it stopped and restart it with current settings.
        try {
            stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!mCameraManager.isPreviewing()) {
            if (startPreview()) {
                // The listener hears the frame size and rotation only when the camera was ready,
                // so the layout can follow the chosen preview size.
                mParentListener.onCameraUIReset(
                        getCameraFrameWidth(), 
                        getCameraFrameHeight(),
                        getDisplayRotation());
            }
        }
    }

    public boolean openDefaultCamera(boolean force) {
        // The profile is null when no camera opened, and that is what the return value reports;
        // startPreview decides separately whether to notify the listener.
        mProfile = mCameraManager.openDefaultCamera(force);
        if (startPreview()) {
            mParentListener.onCameraUIReset(
                    getCameraFrameWidth(), 
                    getCameraFrameHeight(),
                    getDisplayRotation());
        }
        return mProfile != null;
    }

    /**
     * Stop the camera preview
     */
    private void stopPreview() {
        mCameraManager.stopPreview();
    }

    /**
     * Start preview
     * 
     * @return whether the camera was ready
     */
    protected boolean startPreview() {
        boolean ret = false;
        // even though the preview surface is ready, but if the camera is not
        // ready, just return false
        if (this.isCameraReady()) {
            // NOTE: set the preview resolution, picture resolution, and frame
            // rate
            mCameraManager.fixPreviewResolution(mTargetResolution);
            mCameraManager.fixPreviewRate(mTargetRate);

            // The rotation from setRotation is applied to both the preview and the picture, and it
            // is -1 if setRotation was never called.
            mCameraManager.fixPreviewOrientation(this.mRotation);
            mCameraManager.fixPictureResolution(mScreenWidth, mScreenHeight);
            mCameraManager.fixPictureOrientation(this.mRotation);
            // the preview is only started when a surface is available
            if (mSurface != null) {
                // The parent decides whether the preview is set up for picture taking; the flash
                // and autofocus flags come from switchFlash and setAutoFocus.
                mCameraManager.startPreview(mSurfaceHolder, mParentListener.isPictureTaking(),
                        mFlash, mAutoFocus);
            }

            // True means the camera was configured, even when there was no surface and no preview
            // was started.
            ret = true;
        }

        return ret;
    }

    /**
     * Try to start focus
     */
    public void startFocus() {
        mCameraManager.autoFocus();
    }

    public void takePicture() {
        mCameraManager.takePicture(this);
    }

    /**
     * Whether the camera was ready for shooting.
     */
    public boolean isCameraReady() {
        return mCameraManager.isCameraReady();
    }

    /**
     * Whether the current device is supporting flash
     */
    public boolean isFlashSupported() {
        return mCameraManager.isFlashSupported();
    }

    /**
     * Both back and front camera is supported by this device?
     */
    public boolean isBothFrontAndBackCameraSupported() {
        return mCameraManager.isFrontCameraSupported() && mCameraManager.isBackCameraSupported();
    }

    /**
     * whether current camera/device supports focus area
     */
    public boolean isFocusAreasSupported() {
        return mCameraManager.isFocusAreasSupported();
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isRecordingStarted() {
        return isRecordingStarted;
    }

    /**
     * Turn frame recording on or off, only once recording has been started.
     * 
     * @param recording
     */
    public void setRecording(boolean recording) {
        // Before start has run this does nothing; each switch to on stamps startTime again.
        if (isRecordingStarted()) {
            if (recording) {
                startTime = System.currentTimeMillis();
            }
                
            this.isRecording = recording;
        }
    }

    public void onResume() {
    }

    /**
     * When activity onPause, we need to release resources.
     */
    public void onPause() {
        // Recording is switched off before the writers pause so that onPreviewFrame stops passing
        // frames on; then the camera is released, while the writers stay allocated.
        setRecording(false);
        if (mFrameRecorder != null) {
            mFrameRecorder.pause();
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.pause();
        }
        mCameraManager.releaseCameraAndPreview();
    }

    /**
     * Release the camera and its preview
     */
    private void releaseCameraAndPreview() {
        mCameraManager.releaseCameraAndPreview();
    }

    public boolean isSurfaceReady() {
        return mSurface != null;
    }

    public void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    /**
     * Throws a RuntimeException when called before a camera is open or before switchSurface has
     * set a holder.
     */
    public boolean start(Activity myActivity) {
        if (!mCameraManager.isCameraReady()) {
            throw new RuntimeException("You have to choose a camera via open() first.");
        }

        if (mSurfaceHolder == null) {
            throw new RuntimeException("You have to set a preview surface via switchSurface first.");
        }

        // Raw files from an earlier session are deleted so the new writer and the audio engine
        // start from empty files.
        if (new File("/mnt/sdcard" + File.separator + "raw.yuv").exists()) {
            new File("/mnt/sdcard" + File.separator + "raw.yuv").delete();
        }
        mFrameRecorder = new YuvFrameWriter("/mnt/sdcard" + File.separator + "raw.yuv");
        
        if (new File("/mnt/sdcard" + File.separator + "raw.pcm").exists()) {
            new File("/mnt/sdcard" + File.separator + "raw.pcm").delete();
        }

        mAudioRecorder = new AudioPCMEngine();
        // The audio engine is opened here but starts writing raw.pcm only on the first
        // resumeWriter.
        mAudioRecorder.open(0);
        
        mFrameRecorder.prepare();
        // The writer is prepared, started and left paused, so frames are written only after
        // resumeWriter; isRecordingStarted is set last, which lets setRecording take effect.
        mFrameRecorder.startAndPauseImmediately();
        mFrameRecorder.pause();
        isRecordingStarted = true;
        
        return true;
    }

    public void stop() {
        if (this.isRecordingStarted) {
            // Only clears the started flag and releases the camera; stopWriter calls this after it
            // has stopped both writers.
            try {
                this.isRecordingStarted = false;
                mCameraManager.releaseCameraAndPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean switchFlash() {
        mFlash = !mFlash;
        mCameraManager.changeFlashState(mFlash);
        return mFlash;
    }

    byte[] getBuffer() {
        return new byte[345600];
    }

    long last_time = 0;

    int total_count = 0;
    
    /**
     * -1 means the preview format has not been read yet; after that, 1 marks NV16 and 0 marks any
     * other format, and the value is passed to the frame writer.
     */
    private int mImageFormat = -1;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The camera parameters are queried only on the first frame because the result is cached
        // in mImageFormat.
        if (mImageFormat == -1) {
            Camera.Parameters camParam = camera.getParameters();
            int imageFormat = camParam.getPreviewFormat();

            if (imageFormat == ImageFormat.NV16) {
                mImageFormat = 1;
            } else {
                mImageFormat = 0;
            }
            mFrameRecorder.setImageFormat(mImageFormat);
        }

        long now = System.currentTimeMillis();
        last_time = now;
        if (mFrameRecorder != null && this.isRecording) {
            total_count++;

            int previewWidth = mCameraManager.getPreviewWidth();
            int previewHeight = mCameraManager.getPreviewHeight();
            // Size of a 4:2:0 frame at the cropped size. Example: a 640x480 preview with 80-pixel
            // left and right margins and no vertical crop needs 480*480*3/2 = 345600 bytes.
            int requiredLength = (previewWidth - mCropLeft - mCropRight)
                    * (previewHeight - mCropTop - mCropBottom) * 3 / 2;
            byte[] freeframe = mFrameRecorder.getFreeFrameBufferForPreview(requiredLength, false);

            // The processor writes the cropped frame into the writer's buffer, given the full
            // preview size, the front-camera flag, the crop origin and the cropped width and
            // height.
            mProcessor.flipAndCrop(data/* input frame */,
                    freeframe/* output frame */,
                    previewWidth,
                    previewHeight,
                    mCameraManager.isCurrentFront(),
                    mCropLeft,
                    mCropTop,
                    previewWidth - mCropLeft - mCropRight,
                    previewHeight - mCropTop - mCropBottom);

            // The writer receives the uncropped preview size together with all four margins, the
            // display rotation and the 480 target size.
            mFrameRecorder.encodeFrame(freeframe, previewWidth, previewHeight,
                    mCameraManager.isCurrentFront(), mCropLeft, mCropTop,
                    mCropRight, mCropBottom, mCameraManager.getDisplayRotation(),
                    mTargetResolution, true);

            // Returns the array to the camera so it can be filled with a later preview frame; this
            // happens only on the recording path.
            camera.addCallbackBuffer(data);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            mParentListener.onCameraFocused(true);
        } else {
            mParentListener.onCameraFocused(false);
        }
    }

    /**
     * Pause the writer.
     */
    public void pauseWriter() {
        // Recording is switched off first so that no further frame reaches encodeFrame while the
        // writers pause.
        setRecording(false);
        mCameraManager.addCallbackBuffer(null);
        if (mFrameRecorder != null) {
            mFrameRecorder.pause();
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.pause();
        }
    }

    public void resumeWriter() {
        byte[] u8BufferReusable;
        int previewWidth, previewHeight;
        previewWidth = mCameraManager.getPreviewWidth();
        previewHeight = mCameraManager.getPreviewHeight();
        // For previews under 720 on both sides, the camera fills a buffer from the writer's pool
        // sized by getFrameSize. Larger previews get a separate array, and the cropped-size writer
        // buffer is only requested.
        if ((previewWidth < 720) && (previewHeight < 720)) {
            u8BufferReusable = mFrameRecorder.getFreeFrameBufferForPreview(mCameraManager.getFrameSize(), true);
        } else {
            int requiredLength = (previewWidth - mCropLeft - mCropRight)
                    * (previewHeight - mCropTop - mCropBottom) * 3 / 2;
            mFrameRecorder.getFreeFrameBufferForPreview(requiredLength, true); // just allocate a memory buffer but stop using it
            u8BufferReusable = new byte[mCameraManager.getFrameSize()];
        }
        mCameraManager.addCallbackBuffer(u8BufferReusable);
        // The recording flag is set only after the camera has a buffer to fill.
        setRecording(true);

        mFrameRecorder.resume();
        if (mAudioRecorder != null) {
            // The first resume starts the audio engine writing raw.pcm, and later resumes continue
            // it.
            if (!mAudioRecorder.isStarted()) {
                mAudioRecorder.start("/mnt/sdcard" + File.separator + "raw.pcm");
            } else {
                mAudioRecorder.resume();
            }
        }
    }

    /**
     * Reset the writer
     */
    public void resetWriter() {
        // After pausing, the frame writer is reset and the audio engine is closed, its file
        // deleted and the engine reopened, so the next resumeWriter starts audio from an empty
        // raw.pcm.
        pauseWriter();
        
        mFrameRecorder.reset();
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.close();

            new File("/mnt/sdcard" + File.separator + "raw.pcm").delete();

            mAudioRecorder.open(0);
        }
    }
    
    /**
     * Stop and release all resources.
     */
    public void stopWriter() {
        // Pauses first so that no frame or audio is written while both writers stop and release;
        // stop then releases the camera.
        pauseWriter();
        
        if (mFrameRecorder != null) {
            mFrameRecorder.stop();
            mFrameRecorder.release();
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.close();
        }
        
        stop();
    }

    public int getRecordedAudioSampleRate() {
        if (mAudioRecorder != null) {
            // The rate is a fixed 44100 whenever an audio engine exists, and 0 otherwise.
            return 44100;
        } else {
            return 0;
        }
    }

    public int getRecordedAudioTime() {
        int audioLength = 0;
        if (mAudioRecorder != null && new File("/mnt/sdcard" + File.separator + "raw.pcm").exists()) {
            // Milliseconds derived from the file size at 88200 bytes per second; for example, a
            // 441000-byte file gives 441000*1000/88200 = 5000 ms.
            audioLength = (int) (new File("/mnt/sdcard" + File.separator + "raw.pcm").length() * 1000L / 88200L);
        }
        return audioLength;
    }

    public int getRecordedFrameNum() {
        // The file size is divided by the bytes in one 480x480 frame at the camera format's bits
        // per pixel; at 12 bits per pixel one frame is 12*480*480/8 = 345600 bytes.
        int fileSize = (int) ((new File("/mnt/sdcard" + File.separator + "raw.yuv").length())
                / (ImageFormat.getBitsPerPixel(mCameraManager.getImageFormat()) * 480 * 480 / 8));

        return fileSize;
    }

    public int getDisplayRotation() {
        return mCameraManager.getDisplayRotation();
    }

    public int getCameraFrameWidth() {
        return mCameraManager.getPreviewWidth();
    }

    public int getCameraFrameHeight() {
        return mCameraManager.getPreviewHeight();
    }

    public boolean isStopped() {
        return mFrameRecorder.isStopped();
    }

    public int getLeftProcessingFrameNb() {
        int leftNb = mFrameRecorder.getLeftProcessingFrameNb();
        return leftNb;
    }

    public void addFocusArea(int x, int y) {
        int rotation = mCameraManager.getDisplayRotation();
        // Maps a screen point to the camera's -1000..1000 focus range; for example, x = 270 on a
        // 1080-wide screen gives 2000*270/1080 - 1000 = -500. At 90 or 270 degrees the axes are
        // swapped.
        int newX = 2000 * x / mScreenWidth - 1000;
        int newY = 2000 * y / mScreenHeight - 1000; // -1000 ~ +1000
        if (rotation == 90 || rotation == 270) {
            mCameraManager.addFocusArea(newY, newX);
        } else
            mCameraManager.addFocusArea(newX, newY);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        FileOutputStream outStream = null;
        // Write to SD Card
        try {
            // The picture bytes overwrite output.jpg, and the listener is notified only after a
            // successful write; finally closes the stream in every case.
            String PHOTO_FILE_NAME = "/mnt/sdcard" + File.separator + "output.jpg";
            outStream = new FileOutputStream(PHOTO_FILE_NAME);
            outStream.write(data);

            mParentListener.onPictureTaken();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void toPictureTaking() {
        mCameraManager.setForPictureTaking();
    }

    public void toVideoRecording() {
        mCameraManager.setForVideoRecording();
    }

    /**
     * Created by start and null before that, which the null checks in the pause, resume, reset and
     * audio getters allow for.
     */
    private AudioPCMEngine mAudioRecorder;
}
