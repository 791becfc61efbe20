/*
 * Opens one android.hardware.Camera at a time and sets it up for NV21 preview, video recording or
 * still pictures. The front and back camera IDs are listed once when the class loads.
 * openDefaultCamera picks one of them, releases any camera already held and returns a
 * CamcorderProfile for it. setScreenResolution has to come before fixPreviewResolution for aspect
 * matching. startPreview then measures the frame size and, for video, routes buffered preview
 * frames to the RecordController, which also receives autofocus results and JPEG data. Most
 * per-camera methods read mCamera, so they need a camera to be open.
 */
package com.quararex.youni.wine.recorder;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.SparseArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraManager {
    private static final boolean DEBUG = false;

    private static final String LOG_TAG = CameraManager.class.getSimpleName();

    /** Opened cameras by ID */
    private final SparseArray<Camera> mCameras = new SparseArray<Camera>();

    /** Currently using camera */
    private int mCurrentCamera = -1;

    /** Currently using camera is front or not */
    private boolean mIsCurrentFront = false;

    /** Preview image format */
    private int mImageFormat;

    /** Preview frame callback for record video to file and open camera */
    private RecordController mPreviewCallback;

    /** Front facing camera IDs supported on this device */
    private static final Integer[] mFrontFacing;

    /** Back facing camera IDs supported on this device */
    private static final Integer[] mBackFacing;

    /** The opened camera to take picture or record video */
    private Camera mCamera;

    /** The picture size selected by fixPictureResolution */
    private int mPictureWidth, mPictureHeight;

    /** The supported preview size, will found the best one according screen size */
    private int mPreviewWidth, mPreviewHeight;

    /** Store max digital zoom and current digital zoom, currently not used */
    private int mMaxZoom;
    private int mZoom;

    /** Current screen size */
    private int mScreenHeight;
    private int mScreenWidth;

    /** Whether is in previewing */
    private boolean isPreviewing;

    /** Rotation of current camera display */
    private int mFixedDegrees;

    static {
        // Runs once at class load. Each camera ID from 0 to n-1 is sorted in ascending order, and
        // any camera not reported as front facing counts as back facing. The first entry on each
        // side is the default for that side.
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        final int n = Camera.getNumberOfCameras();
        final ArrayList<Integer> frontFacing = new ArrayList<Integer>();
        final ArrayList<Integer> backFacing = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontFacing.add(i);
            } else {
                backFacing.add(i);
            }
        }
        mFrontFacing = frontFacing.toArray(new Integer[frontFacing.size()]);
        mBackFacing = backFacing.toArray(new Integer[backFacing.size()]);
    }

    /** The size (bytes) of video frame, used for buffer the preview buffer of camera */
    private int mFrameSize;

    public CameraManager(RecordController previewCallback) {
        mPreviewCallback = previewCallback;
    }

    /**
     * Used only by the aspect-ratio test in fixPreviewResolution, so it must be set before that
     * call. If both values stay 0, every size passes the ratio test, because both cross products
     * are then 0.
     */
    public void setScreenResolution(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    /** Returns the first supported back facing camera ID. */
    public static int getFirstBackFacingCameraId() {
        // Throws ArrayIndexOutOfBoundsException when the device has no back camera; check
        // hasBackFacingCamera first.
        return mBackFacing[0];
    }

    /** Returns true if this device has at least one back facing camera. */
    public static boolean hasBackFacingCamera() {
        return mBackFacing.length > 0;
    }

    /** Returns true if device has at least one camera. */
    public static boolean hasCamera() {
        return hasBackFacingCamera() || hasFrontFacingCamera();
    }

    /** Returns true if this device has at least one front facing camera. */
    public static boolean hasFrontFacingCamera() {
        return mFrontFacing.length > 0;
    }

    public boolean isCurrentFront() {
        return mIsCurrentFront;
    }

    /** Stops the preview and releases the current camera. */
    protected void releaseCameraAndPreview() {
        // Stops the preview and detaches the callback before release, so no frame is delivered for
        // a released camera. Any exception is printed and swallowed.
        try {
            if (mCamera != null){
                stopPreview();
                mCamera.setPreviewCallback(null);
                mCameras.remove(mCurrentCamera);
                mCamera.release();

                mCamera = null;
                mCurrentCamera = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CamcorderProfile openDefaultCamera(boolean isUseFrontCamera) {
        // Front is used only when asked for and present; otherwise the first back camera is used.
        // The ID stays -1 if neither exists, which makes safeCameraOpen return null.
        int cameraId = -1;
        if (isUseFrontCamera && hasFrontFacingCamera()) {
            cameraId = mFrontFacing[0];
        } else {
            if (hasBackFacingCamera()) {
                cameraId = mBackFacing[0];
            }
        }
        if (cameraId == mCurrentCamera) {
            releaseCameraAndPreview();
        }
        // Returns null when no camera matches or opening fails. The front flag is stored as
        // false when the code fell back to a back camera.
        return safeCameraOpen(isUseFrontCamera && hasFrontFacingCamera(), cameraId);
    }

    /**
     * Releases whatever camera is held, opens cameraId and forces NV21 preview. It then records
     * the zoom limit, the format, and the current ID and facing. Any exception is printed and
     * yields null, so callers cannot tell a missing profile from a failed open.
     */
    private CamcorderProfile safeCameraOpen(boolean isFront, int cameraId) {
        CamcorderProfile parameters = null;
        try {
            if (cameraId != -1) {
                releaseCameraAndPreview();
                mCamera = Camera.open(cameraId);
                if (mCamera != null) {
                    Camera.Parameters param = mCamera.getParameters();

                    List<Integer> formats = param.getSupportedPreviewFormats();
                    // NV21 is set without checking the supported list; it is the platform's
                    // default preview format.
                    param.setPreviewFormat(ImageFormat.NV21);
                    mCamera.setParameters(param);

                    // Set parameters
                    mMaxZoom = mCamera.getParameters().getMaxZoom();
                    mZoom = 1;
                    // Read back from the camera so the cached format matches what the driver
                    // accepted.
                    mImageFormat = mCamera.getParameters().getPreviewFormat();

                    // set current camera info
                    mCurrentCamera = cameraId;
                    mIsCurrentFront = isFront;
                    // Needs mCurrentCamera set just above, since the profile lookup goes by camera
                    // ID.
                    parameters = getCamcorderProfile();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return parameters;
    }

    public boolean isCameraReady() {
        return mCamera != null ? true : false;
    }

    protected boolean isPreviewing() {
        return isPreviewing;
    }

    protected void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        // The flag is cleared even when no camera is open, so it never stays true after this call.
        isPreviewing = false;
    }

    protected void startPreview(SurfaceHolder holder, boolean isPicture, boolean flashPower,
            boolean autoFocus) {
        // With no camera or no surface this returns silently, leaving preview off and mFrameSize
        // unchanged.
        if (mCamera == null || holder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
            // If the surface cannot be attached, this returns before preview starts, so
            // isPreviewing stays false.
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        int bpp = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
        Camera.Size previewSize = parameters.getPreviewSize();
        // Pixels times bits per pixel over 8 gives bytes. For example, 640x480 NV21 at 12 bits is
        // 640*480*12/8 = 460800 bytes. Multiplying before dividing keeps the result exact.
        mFrameSize = previewSize.width * previewSize.height * bpp / 8;
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        mCamera.startPreview();
        isPreviewing = true;

        // Finally let's turn on the fancy camera features that the caller has
        // requested
        enableFancyCameraFeatures(flashPower, autoFocus, isPicture);

        // Video mode uses the buffered callback, which delivers frames only while buffers queued
        // through addCallbackBuffer remain. Picture mode leaves the callback as it is.
        if (!isPicture) {
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    }

    /**
     * Adds a buffer to the camera's preview callback buffer queue.
     * 
     * @param callbackBuffer the buffer to add
     */
    public void addCallbackBuffer(byte[] callbackBuffer) {
        // Dropped silently when no camera is open.
        if (mCamera != null) {
            mCamera.addCallbackBuffer(callbackBuffer);
        }
    }

    public int getCurrentPreviewFormat() {
        // Requires an open camera; unlike getImageFormat, this asks the camera each time.
        return mCamera.getParameters().getPreviewFormat();
    }

    /** Returns the desired rotation of the display, as set by fixPreviewOrientation() */
    public int getFixedDegree(boolean fixed, int sensorDegree) {
        // With fixed true this returns the value cached by fixPreviewOrientation; otherwise it
        // recomputes from a Surface rotation constant for the current camera.
        return fixed ? mFixedDegrees : getCameraDisplayOrientation(sensorDegree, mCurrentCamera);
    }

    /** Returns the current preview image format */
    public int getImageFormat() {
        return mImageFormat;
    }

    public int getDisplayRotation() {
        return mFixedDegrees;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    /** Return the preview frame size in bytes */
    public int getFrameSize() {
        return mFrameSize;
    }

    public boolean isFrontCameraSupported() {
        return mFrontFacing != null && mFrontFacing.length > 0;
    }

    public boolean isBackCameraSupported() {
        return mBackFacing != null && mBackFacing.length > 0;
    }

    public boolean isFlashSupported() {
        // Requires an open camera. getSupportedFlashModes returns null when flash is not
        // supported.
        List<String> list = mCamera.getParameters().getSupportedFlashModes();
        if (list == null || list.size() == 0) {
            return false;
        } else {
            for (String s : list) {
                // A flash that fires on capture or a torch both count as support, though
                // changeFlashState always uses torch mode.
                if ("on".equals(s) || "torch".equals(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Torch mode keeps the light on continuously; off turns it off. Does nothing when no camera is
     * open.
     */
    public void changeFlashState(boolean isTurnOn) {
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            if (isTurnOn)
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(param);
        }
    }

    /** Returns true if focus areas are supported; requires API level 14. */
    @SuppressLint("NewApi")
    public boolean isFocusAreasSupported() {
        if (Build.VERSION.SDK_INT >= 14 && mCamera != null) {
            // A maximum of 0 focus areas means the camera does not take focus areas.
            return mCamera.getParameters().getMaxNumFocusAreas() > 0;
        }
        return false;
    }

    /** Adds a focus area around the given point; requires API level 14. */
    @SuppressLint("NewApi")
    public void addFocusArea(int x, int y) {
        if (mCamera != null) {
            // x and y are taken as camera area coordinates, with (0,0) at the center of the view;
            // no mapping from view pixels happens here.
            Camera.Parameters param = mCamera.getParameters();

            List<Camera.Area> list = param.getFocusAreas();
            if (list == null) {
                list = new ArrayList<Camera.Area>();
            }
            // valid x,y range: [-1000, 1000]
            x = x < -950 ? -950 : x;
            x = x > 950 ? 950 : x;
            y = y < -950 ? -950 : y;
            y = y > 950 ? 950 : y;
            // Clamping to [-950, 950] keeps the 100-unit square inside the valid range. x = 990
            // becomes 950 and spans 900 to 999; x = -1000 becomes -950 and spans -1000 to -901.
            // The weight of 500 is mid-range of 1 to 1000.
            Rect rect = new Rect(x - 50, y - 50, x + 49, y + 49);
            // Areas build up with each call up to the camera's maximum; the oldest areas are
            // dropped first.
            while (!list.isEmpty() && list.size() >= param.getMaxNumFocusAreas()) {
                list.remove(0);
            }
            list.add(new Camera.Area(rect, 500));
            param.setFocusAreas(list);
            mCamera.setParameters(param);
        }
    }

    /** Switches to auto focus mode if it is supported */
    private void startAutoFocus() {
        // Needs an open camera. When auto mode is not supported, the parameters are left
        // unchanged.
        Camera.Parameters param = mCamera.getParameters();
        param.getFocusMode();
        List<String> supportedFocusModes = param.getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(param);
        }
    }

    /** Switches to continuous video focus, or infinity focus if that is not supported */
    private void startContinuousAutoFocus() {
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            param.getFocusMode();
            List<String> supportedFocusModes = param.getSupportedFocusModes();
            // Continuous video focus is preferred and infinity is the fallback. If neither is
            // listed, the focus mode stays as it was and setParameters is not called.
            boolean ok = false;
            if (supportedFocusModes != null) {
                if (supportedFocusModes
                        .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    ok = true;
                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    ok = true;
                }
            }
            if (ok) {
                mCamera.setParameters(param);
            }
        }
    }

    public void enableFancyCameraFeatures(boolean enableFlash, boolean enableFocus, boolean isPicture) {
        // Video preview gets continuous focus while pictures get one-shot auto mode; flash is only
        // switched on here, never off.
        if (enableFocus) {
            if (!isPicture) {
                startContinuousAutoFocus();
            } else {
                startAutoFocus();
            }
        }
        if (enableFlash) {
            changeFlashState(true);
        }
    }

    /**
     * orientation is a Surface.ROTATION_* constant, and any other value is treated as 0 degrees.
     * The result is the angle for setDisplayOrientation.
     */
    public static int getCameraDisplayOrientation(int orientation, int cameraId) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (orientation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 with the display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // Back example: sensor 90 with the display at 0 gives 90, and at 90 gives 0. Adding 360
        // before the modulo keeps the result non-negative.
        return result;
    }

    /** Return the supported preview image formats */
    public List<Integer> getSupportedPreviewFormat() {
        // Requires an open camera.
        Camera.Parameters parameters = mCamera.getParameters();
        return parameters.getSupportedPreviewFormats();
    }

    /** Requires API level 8 */
    @SuppressLint("NewApi")
    public int fixPreviewOrientation(int sensorDegree) {
        // sensorDegree is passed on as a Surface rotation constant. The result is cached for
        // getDisplayRotation and getFixedDegree and needs an open camera.
        mFixedDegrees = CameraManager.getCameraDisplayOrientation(sensorDegree, mCurrentCamera);
        mCamera.setDisplayOrientation(mFixedDegrees);

        return mFixedDegrees;
    }

    public CamcorderProfile getCamcorderProfile() {
        CamcorderProfile parameters = null;
        // Qualities are tried in this order, so 480P wins whenever the camera has it, then 720P,
        // then the device's highest.
        final int CHECK_QUALITY[] = { CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_HIGH };
        for (int i = 0; i < CHECK_QUALITY.length; ++i) {
            // hasProfile with a camera ID needs API level 11, so older devices always get null.
            if (Build.VERSION.SDK_INT >= 11) {
                if (CamcorderProfile.hasProfile(mCurrentCamera, CHECK_QUALITY[i])) {
                    parameters = CamcorderProfile.get(mCurrentCamera, CHECK_QUALITY[i]);
                    if (parameters != null) {
                        break;
                    }
                }
            }
        }
        if (parameters != null) {
            // The codecs are overridden on the returned profile object itself.
            parameters.audioCodec = MediaRecorder.AudioEncoder.AAC;
            parameters.videoCodec = MediaRecorder.VideoEncoder.H264;
        }
        return parameters;
    }

    public void fixPictureOrientation(int sensorDegree) {
        // The angle comes in degrees as OrientationEventListener reports it. An unknown
        // orientation leaves the picture rotation unchanged.
        if (sensorDegree != OrientationEventListener.ORIENTATION_UNKNOWN) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCamera, info);
            // Rounds to the nearest multiple of 90. 44 gives 89/90*90 = 0, 50 gives 95/90*90 = 90,
            // and 350 gives 395/90*90 = 360, which the % 360 below folds back.
            sensorDegree = (sensorDegree + 45) / 90 * 90;
            int rotation = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras are mirrored, so the device angle is subtracted instead of added.
                // Back sensor 90 at device 90 gives 180, and front sensor 270 at device 90 gives
                // 180.
                rotation = (info.orientation - sensorDegree + 360) % 360;
            } else { // back-facing camera
                rotation = (info.orientation + sensorDegree) % 360;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRotation(rotation);
            mCamera.setParameters(parameters);
        }
    }

    public void fixPictureResolution(int minWidth, int minHeight) {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        if (pictureSizes != null) {
            // Picks the supported size whose area is closest to minWidth*minHeight, keeping the
            // earliest on ties. For 600x600 (360000), 640x480 is off by 52800 and 800x600 by
            // 120000, so 640x480 wins.
            int minDev = minWidth * minHeight;
            int selectIndex = -1;
            int minOK = 0;
            for (int i = 0; i < pictureSizes.size(); i++) {
                Camera.Size size = pictureSizes.get(i);
                int dev = Math.abs(size.width * size.height - minDev);
                if (selectIndex == -1) {
                    selectIndex = i;
                    minOK = dev;
                } else {
                    if (minOK > dev) { // area closest to the requested one
                        selectIndex = i;
                        minOK = dev;
                    }
                }
            }
            if (selectIndex != -1) {
                Camera.Size size = pictureSizes.get(selectIndex);
                mPictureWidth = size.width;
                mPictureHeight = size.height;
                parameters.setPictureSize(mPreviewWidth, mPreviewHeight); // Ensure that
                                                                                  // each picture
                                                                                  // has the
                                                                                  // expected
                                                                                  // ratio
                try {
                    mCamera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the camera rejects the size, the fields are reloaded from the picture
                    // size the camera still holds.
                    parameters = mCamera.getParameters();
                    Camera.Size pictureSize = parameters.getPictureSize();
                    mPictureWidth = pictureSize.width;
                    mPictureHeight = pictureSize.height;
                }
            }
        }
    }

    /**
     * Fix preview resolution: among the sizes whose width and height are both at least
     * minMaxResolution, prefer the smallest one with the screen's aspect ratio, else the
     * smallest one. If none fits, use the preferred preview size for video, else keep the
     * current preview size.
     * 
     * @param minMaxResolution
     *            minimal width and height of the preview
     */
    public void fixPreviewResolution(int minMaxResolution) {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        boolean success = false;
        if (sizes != null) {
            int selectIndex = -1;
            int minOK = 0;
            int sameRatio = 0;
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                if (size.width >= minMaxResolution && size.height >= minMaxResolution) {
                    // Cross-multiplying tests the ratio in either orientation without division.
                    // With a 1080x1920 screen, 1280x720 matches because 1280*1080 = 720*1920 =
                    // 1382400.
                    if (size.width * mScreenHeight == size.height * mScreenWidth
                            || size.width * mScreenWidth == size.height * mScreenHeight) {
                        int dev = size.width * size.height;
                        // The first same-ratio size replaces any earlier pick, and sizes with
                        // another ratio are skipped from then on.
                        if (sameRatio == 0) {
                            sameRatio = 1;
                            selectIndex = i;
                            minOK = dev;
                        } else {
                            if (minOK > dev) { // need find min preview size
                                selectIndex = i;
                                minOK = dev;
                            }
                        }
                    } else {
                        // Sizes with another ratio count only until a same-ratio size has been
                        // found.
                        if (sameRatio == 0) {
                            int dev = size.width * size.height;
                            if (selectIndex == -1) {
                                selectIndex = i;
                                minOK = dev;
                            } else {
                                if (minOK > dev) { // need find min preview size
                                    selectIndex = i;
                                    minOK = dev;
                                }
                            }
                        }
                    }
                }
            }
            if (selectIndex != -1) {
                Camera.Size size = sizes.get(selectIndex);
                success = true;
                mPreviewWidth = size.width;
                mPreviewHeight = size.height;
            }
        }
        if (!success) {
            // Fall back to the preferred preview size for video
                if (Build.VERSION.SDK_INT >= 11) {
                    Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
                    if (size != null) {
                        success = true;
                        mPreviewWidth = size.width;
                        mPreviewHeight = size.height;
                    }
            }
        }

        if (success) {
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mCamera.setParameters(parameters);
        } else {
            // When nothing fits, the camera keeps its preview size and the fields are synced to
            // it.
            mPreviewWidth = parameters.getPreviewSize().width;
            mPreviewHeight = parameters.getPreviewSize().height;
        }
    }

    public int fixPreviewRate(int targetRate) {
        Camera.Parameters parameters = mCamera.getParameters();
        // Ranges are in frames per second times 1000.
        List<int[]> fpss = parameters.getSupportedPreviewFpsRange();
        if (fpss != null) {
            // For 15 fps this is 15000, so a range of 7500 to 30000 fits. The first fitting range
            // in list order is used.
            int scaledRate = targetRate * 1000;
            for (int[] fps : fpss) {
                if (fps[0] <= scaledRate && fps[1] >= scaledRate) {
                    // Currently use the first range fit all requirement.
                    parameters.setPreviewFpsRange(fps[0], fps[1]);
                    mCamera.setParameters(parameters);
                    return targetRate;
                }
            }
            // When no range fits, nothing changes and the requested rate is still returned.
            return targetRate;
        }
        // Reached only when the range list is null. Picks the listed rate closest to the target,
        // earliest on ties: target 15 with [10, 20, 30] gives 10.
        List<Integer> rates = parameters.getSupportedPreviewFrameRates();
        if (rates != null) {
            int selectedIndex = -1;
            int deltaRate = 0;
            for (int i = 0; i < rates.size(); i++) {
                int f = rates.get(i);
                int delta = Math.abs(f - targetRate);
                if (selectedIndex == -1) {
                    selectedIndex = i;
                    deltaRate = delta;
                } else {
                    if (deltaRate > delta) {
                        selectedIndex = i;
                        deltaRate = delta;
                    }
                }
            }
            if (selectedIndex != -1) {
                targetRate = rates.get(selectedIndex);
                parameters.setPreviewFrameRate(targetRate);
            }
        } else {
            // With no list at all, the target is set as requested.
            parameters.setPreviewFrameRate(targetRate);
        }
        mCamera.setParameters(parameters);
        // Returns the rate actually set, which in this path may differ from the request.
        return targetRate;
    }

    public void setImageFormat(int imageFormat) {
        // Only the cached value changes; the camera's preview format is not touched.
        mImageFormat = imageFormat;
    }

    public void takePicture(RecordController pictureCallback) {
        // Only the JPEG callback is given. The platform stops preview for the capture, so
        // startPreview is needed again for more frames.
        mCamera.takePicture(null, null, null, pictureCallback);
    }

    public void autoFocus() {
        if (mCamera != null) {
            try {
                // If autofocus throws, for example when preview is not running, the same callback
                // gets a failure so the caller's focus handling still completes.
                mCamera.autoFocus(mPreviewCallback);
            } catch (Exception e) {
                e.printStackTrace();
                mPreviewCallback.onAutoFocus(false, mCamera);
            }
        }
    }

    public void setForPictureTaking() {
        if (mCamera != null) {
            // Clearing the preview callback also ends buffered frame delivery, then one-shot auto
            // focus is set.
            mCamera.setPreviewCallback(null);
            startAutoFocus();
        }
    }

    public void setForVideoRecording() {
        if (mCamera != null) {
            // Restores continuous focus and buffered frame delivery after picture mode.
            startContinuousAutoFocus();
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    }

}
