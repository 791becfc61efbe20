/*
 * Drives a camera screen that either takes a still picture or records a square video in
 * press-and-hold segments, scaled against a fixed total duration. The hosting activity builds one
 * recorder, then calls onUIResumed and onUIPaused with its own lifecycle. Resume binds the views,
 * opens the camera through RecordController, starts a ProgressTimer and registers an accelerometer
 * listener; pause undoes these steps. RecordController reports surface, layout, focus and picture
 * events back through the listener methods. Progress posted via postProgressUpdate becomes the bar
 * width and a remaining-seconds label. Finishing runs an AsyncTask that stops the controller,
 * waits for queued frames, saves a thumbnail JPEG and then runs a completion runnable.
 */
package com.quararex.youni.wine.recorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.multiimage.MultiImageSelectActivity;
import com.quararex.youni.wine.activity.WineEditActivity;
import com.quararex.youni.wine.activity.WineRecordingActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Acts as click and touch listener for the screen's buttons and as the controller's callback
 * target, so all UI input and camera events meet in this one object and share its mode and focus
 * flags.
 */
public class WineRecorder
        implements
            View.OnClickListener,
            View.OnTouchListener,
            RecordController.OnRecorderControllerStateChangedListener {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = WineRecorder.class.getSimpleName();

    /**
     * The four masks frame the square recording area: toVideoRecording shows the side and bottom
     * masks and tints the top one, while toPictureTaking hides the first three and makes the top
     * one transparent.
     */
    private View mTopMask;
    private View mBottomMask;
    private View mLeftMask;
    private View mRightMask;

    /**
     * The capture button. In picture mode it gets both click and touch listeners; in video mode it
     * gets only the touch listener, so pressing and releasing it drives recording.
     */
    private ImageButton mControllerBtn = null;

    private ImageButton mTextBtn = null;
    private ImageButton mPictureBtn = null;
    private ImageButton mVideoBtn = null;
    private ImageButton mGalleryBtn = null;
    private ImageButton mFlashBtn = null;
    private ImageButton mFrontBtn = null;
    private ImageButton mCancelBtn = null;
    private SurfaceView mPreviewView = null;
    private LinearLayout mProgressContainer = null;
    /**
     * Its shouldBeWidth field is written by ProgressUpdateRunnable, which then invalidates the
     * view to redraw the bar.
     */
    private ProgressView mProgressView = null;
    /**
     * Created in onUIResumed only when none is held, and released and nulled in onUIPaused, so
     * each resume starts one fresh timer.
     */
    private ProgressTimer mProgressTimer = null;
    private ImageView mFocusIndicator = null;

    /**
     * Indicating whether currently the camera is on taking picture state.
     */
    public boolean mPictureTaking = true;

    /**
     * The allowed media type: 1 allows images only, 2 allows videos only.
     */
    public int mMediaType = -1;

    /**
     * Run when the finish processing has completed.
     */
    public volatile Runnable mOnCompleteConsumer;

    /**
     * Side length of the square recorded video frames.
     */
    private static final int VIDEO_WINE_SIZE = 480;

    /**
     * Unless user reset the recording, he/she should not be able to record more
     * than 30 seconds.
     */
    private static final int TOTAL_DURATION = 30000;

    /**
     * The current video duration recorded before user press stop button.
     */
    public volatile long currentDuration = 0;

    /**
     * The time the current recording segment started, or -1 when not recording.
     */
    public volatile long mDownTime = -1;

    /**
     * Shown while the recording is being finished and processed.
     */
    private ProgressDialog mFinishProgressDialog;
    /**
     * The finish task currently in use. FinishProcessRunnable reads and writes its stage flags and
     * publishes through it, so it must be assigned before that runnable runs.
     */
    private FinishProcessTask mFinishProcessTask;

    /**
     * Rebuilt in onUIResumed and dismissed in onUIPaused; no message is set on it here.
     */
    private ProgressDialog mStartProgressDialog;

    /**
     * The total width of the container, the width of the record progress should be changed
     * corresponding to this value.
     */
    private int mProgressWidth = 0;

    /**
     * Set when a long press on the record button was rejected, so the following click is ignored.
     */
    private boolean mLongPress = false;

    /**
     * Both message sets are resolved once in the constructor, so dialogs rebuilt on each resume
     * reuse them. Index 0 is the getting-ready text, and indices 1 to 3 are picked by
     * FinishProcessTask according to the processing stage.
     */
    private final CharSequence mStartProgressDialogMessage;
    private final CharSequence[] mFinishProgressDialogMessage;

    /**
     * Held weakly so the recorder does not keep a finished activity alive. It is replaced on every
     * onUIResumed, and callers that use get() must cope with null.
     */
    private WeakReference<Activity> mActivity;
    /**
     * new Handler() binds to the Looper of the constructing thread, so posted runnables such as
     * the progress update run there.
     */
    private final Handler mHandler;
    /**
     * The forwarder reaches the recorder through a plain field that release() clears, so sensor
     * events that arrive after release are dropped.
     */
    private SensorForwarder mSensorEventListener;

    private WineProcessor mProcessor;
    private RecordController mRecordController;

    /**
     * Builds the parts that outlive pause and resume: the processor singleton, the controller with
     * this object as its listener, the reusable runnables and the handler. Views and dialogs wait
     * for onUIResumed because they belong to a specific activity instance.
     */
    public WineRecorder(Activity activity) {
        // Passes the application context, so the singleton holds no reference to this activity.
        this.mProcessor = WineProcessor.getInstance(activity.getApplicationContext());

        Resources resources = activity.getResources();
        this.mStartProgressDialogMessage = resources.getText(R.string.wine_record_getting_ready);
        this.mFinishProgressDialogMessage = new CharSequence[]{
                this.mStartProgressDialogMessage,
                resources.getText(R.string.wine_record_finish_processing_1),
                resources.getText(R.string.wine_record_finish_processing_2),
                resources.getText(R.string.wine_record_finish_processing_3)
        };

        this.mActivity = new WeakReference<Activity>(activity);
        this.mRecordController = new RecordController(this, this.mProcessor);
        this.mFinishProcessRunnable = new FinishProcessRunnable();
        this.mChangeProgressRunnable = new ProgressUpdateRunnable();
        this.mSwitchModeRunnable = new SwitchModeRunnable();
        this.mHandler = new Handler();
        this.mSensorEventListener = new SensorForwarder(this);
    }

    /**
     * Must be called after the activity's content view is set, because every view is looked up
     * here by id and used without a null check. onComplete is stored for later finish tasks,
     * everythingOk picks the initial mode, and mediaType limits the modes (1 for images, 2 for
     * videos).
     */
    public void onUIResumed(Activity activity, Runnable onComplete, boolean everythingOk, int mediaType){
        this.mActivity = new WeakReference<Activity>(activity);
        // Both dialogs are recreated on each resume because each one is tied to the activity
        // passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.mFinishProgressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
        } else {
            this.mFinishProgressDialog = new ProgressDialog(activity);
        }
        // Message index 1 matches the mCurrentMessage value that FinishProcessTask.onPreExecute
        // sets, so the first stage change compares against what is already shown.
        this.mFinishProgressDialog.setMessage(this.mFinishProgressDialogMessage[1]);
        this.mFinishProgressDialog.setCancelable(false);
        this.mFinishProgressDialog.setIndeterminate(false);
        this.mFinishProgressDialog.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_horizontal));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.mStartProgressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
        } else {
            this.mStartProgressDialog = new ProgressDialog(activity);
        }
        // The display rotation is handed to the controller before the surface is attached, and
        // refinePreviewView later reads it back to orient the crop rectangle.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        this.mRecordController.setRotation(rotation);
        // UI initialization
        this.mTopMask = activity.findViewById(R.id.wine_record_top_mask);
        this.mBottomMask = activity.findViewById(R.id.wine_record_bottom_mask);
        this.mLeftMask = activity.findViewById(R.id.wine_record_left_mask);
        this.mRightMask = activity.findViewById(R.id.wine_record_right_mask);

        this.mPreviewView = (SurfaceView) activity.findViewById(R.id.camera_preview_view);
        this.mControllerBtn = (ImageButton) activity.findViewById(R.id.wine_record_controller_btn);
        this.mTextBtn = (ImageButton) activity.findViewById(R.id.wine_record_text_btn);
        this.mGalleryBtn = (ImageButton) activity.findViewById(R.id.wine_record_gallery_btn);
        this.mPictureBtn = (ImageButton) activity.findViewById(R.id.wine_record_picture_btn);
        this.mVideoBtn = (ImageButton) activity.findViewById(R.id.wine_record_video_btn);
        this.mFlashBtn = (ImageButton) activity.findViewById(R.id.wine_record_flash_btn);
        this.mFrontBtn = (ImageButton) activity.findViewById(R.id.wine_record_front_btn);
        this.mCancelBtn = (ImageButton) activity.findViewById(R.id.wine_record_cancel_btn);
        this.mTimeCount = (TextView) activity.findViewById(R.id.wine_record_time_count);
        this.mProgressContainer = (LinearLayout) activity.findViewById(R.id.wine_record_progress_container);
        this.mFocusIndicator = (ImageView) activity.findViewById(R.id.camera_focus_indicator);

        // Touches on the preview are consumed by onTouch. The capture button's touch listener is
        // attached by toPictureTaking or toVideoRecording below.
        this.mPreviewView.setOnTouchListener(this);
        this.mProgressView = (ProgressView) activity.findViewById(R.id.progress);
        this.mFinishButton = (Button) activity.findViewById(R.id.wine_record_finish_btn);
        this.mFinishButton.setOnClickListener(this.mFinishClicker);
        this.mGalleryBtn.setOnClickListener(this);
        this.mPictureBtn.setOnClickListener(this);
        this.mVideoBtn.setOnClickListener(this);
        this.mTextBtn.setOnClickListener(this);
        this.mFlashBtn.setOnClickListener(this);
        this.mFrontBtn.setOnClickListener(this);
        this.mCancelBtn.setOnClickListener(this);
        if (this.mRecordController.isBothFrontAndBackCameraSupported()) {
            this.mFrontBtn.setVisibility(View.VISIBLE);
        } else {
            this.mFrontBtn.setVisibility(View.INVISIBLE);
        }
        // UI end.

        // Init back-camera-preview.
        this.mRecordController.onResume();
        // mPictureTaking starts true. On the first resume, everythingOk set to true switches it to
        // false, so the screen opens in video mode; false keeps picture mode. If an earlier
        // session left video mode, this block is skipped and video mode is kept whatever
        // everythingOk is.
        if (this.mPictureTaking) {
            if (everythingOk) {
                this.mPictureTaking = false;
            } else {
                this.mPictureTaking = true;
            }
        }
        this.mMediaType = mediaType;
        // The mode methods rebind the capture button's listeners and the masks, so they rely on
        // the views looked up above.
        if (this.mPictureTaking) {
            toPictureTaking();
        } else {
            toVideoRecording();
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The controller receives the screen's pixel size together with the surface.
        // openDefaultCamera(false) then opens the camera that is not front-facing, matching how
        // switchCamera passes its flag.
        this.mRecordController.switchSurface(this.mPreviewView, metrics.widthPixels, metrics.heightPixels);
        this.mRecordController.openDefaultCamera(false);
        // The null check keeps a single timer running per resume.
        if (this.mProgressTimer == null) {
            this.mProgressTimer = new ProgressTimer(this, this.mHandler);
            this.mProgressTimer.start();
        }
        this.mOnCompleteConsumer = onComplete;
        // Accelerometer samples at the SENSOR_DELAY_GAME rate feed onSensorChanged, which tracks
        // landscape tilt and stillness for autofocus. onUIPaused unregisters the listener, so
        // pause must follow a resume that set mSensorManager.
        this.mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.mSensorManager.registerListener(this.mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);

    }
    private SensorManager mSensorManager = null;
    // shake threshold
    static final int SHAKE_THRESHOLD = 1000;
    static final int STILL_THRESHOLD = 500;
    // record the current retrieve time
    long mLastUpdateTime = 0;
    long mLastShakeTime = 0;
    // record latest sensor value
    float mLastX = 0;
    float mLastY = 0;
    float mLastZ = 0;
    /**
     * At most one of the two flags is true at a time. They are passed to showPicturePreview when a
     * picture is taken.
     */
    private boolean mLandscapeLeft = false;
    private boolean mLandscapeRight = false;
    /**
     * A queued message means "try to focus". onSensorChanged and onCameraFocused queue them with a
     * delay, and startFocus and loseFocus remove them. dispatchMessage is overridden, so every
     * message goes to startFocus regardless of its what value, but only in picture mode.
     */
    private Handler mFocusHandler = new Handler() {

        @Override
        public final void dispatchMessage(Message msg) {
            if(mPictureTaking){
                startFocus();
            }
        }

    };

    /**
     * Accepts at most one sample per more than 100 ms. Each accepted sample updates the landscape
     * flags from the direction of gravity and estimates motion from the change in the summed axes
     * since the previous accepted sample.
     */
    private void onSensorChanged(SensorEvent event){
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.mLastUpdateTime > 100) { // only check every 100ms
            long diffTime = currentTimeMillis - this.mLastUpdateTime;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Gravity lies mostly along x, so the phone is held on its side. For example, x =
            // -9.8, y = 0, z = 0 sets mLandscapeRight, and x = 9.8 sets mLandscapeLeft. An x
            // between -6 and 6 clears both flags.
            if(Math.abs(y)<4 && Math.abs(z)<4){
                if(x<-6){
                    mLandscapeLeft = false;
                    mLandscapeRight = true;
                } else if(x>6){
                    mLandscapeRight = false;
                    mLandscapeLeft = true;
                } else {
                    mLandscapeLeft = false;
                    mLandscapeRight = false;
                }
            } else if(Math.abs(z)>6){
                if(Math.abs(y)>1){
                    mLandscapeRight = false;
                    mLandscapeLeft = false;
                } else {
                    if(x>=0){
                        mLandscapeRight = false;
                        mLandscapeLeft = true;
                    } else if(x<0){
                        mLandscapeLeft = false;
                        mLandscapeRight = true;
                    } else {
                        mLandscapeLeft = false;
                        mLandscapeRight = false;
                    }
                }
            } else {
                mLandscapeLeft = false;
                mLandscapeRight = false;
            }

            if (mLastUpdateTime != 0) { // ignore the first time
                // Scaled change per millisecond. For example, a sum change of 0.3 over 150 ms
                // gives 0.3 / 150 * 10000 = 20, which is below 50 and counts as still. A change of
                // 2.0 over 120 ms gives about 166, which is above 100 and drops focus. Values from
                // 50 to 100 change nothing, which keeps small jitters from toggling focus.
                float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ)
                        / diffTime * 10000;
                if(speed < 50){
                        // The device is still: start focusing, but avoid calling
                        // startFocus too frequently
                        if(this.mPictureTaking && !mFocusHandler.hasMessages(0) && mFocusTimeAccu < 3){
                            mFocusHandler.sendEmptyMessageDelayed(0, 1000);
                            mFocusTimeAccu++;
                        }
                } else if(speed > 100){
                    // 100 < speed, do loseFocus
                    if(this.mPictureTaking){
                        loseFocus();
                        mFocusTimeAccu = 0;
                    }
                }
            }
            // The stored reading and time change only on accepted samples, so both the 100 ms
            // throttle and the speed compare against the last accepted sample.
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mLastUpdateTime = currentTimeMillis;
        }
    }

    /**
     * A static nested class with its own recorder field, so release() can cut the link even while
     * the sensor manager still holds the listener. Accuracy changes are ignored.
     */
    private static final class SensorForwarder implements SensorEventListener {

        WineRecorder recorder;

        SensorForwarder(WineRecorder recorder) {
            super();
            this.recorder = recorder;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (this.recorder != null) {
                this.recorder.onSensorChanged(event);
            }
        }
    }

    /**
     * Clearing mOnCompleteConsumer affects only finish tasks created later; a running task keeps
     * the runnable it received through setOnComplete. An open video segment is paused so its time
     * is added to currentDuration before the controller pauses. The timer is nulled so the next
     * resume creates a new one.
     */
    public void onUIPaused() {
        this.mOnCompleteConsumer = null;

        if (this.mFinishProgressDialog != null && this.mFinishProgressDialog.isShowing()) {
            this.mFinishProgressDialog.dismiss();
        }

        if (this.mStartProgressDialog != null && this.mStartProgressDialog.isShowing()) {
            this.mStartProgressDialog.dismiss();
        }

        if (!this.mPictureTaking) {
            pauseRecorder();
        }
        this.mRecordController.onPause();
        if (this.mProgressTimer != null) {
            this.mProgressTimer.release();
            this.mProgressTimer = null;
        }
        mSensorManager.unregisterListener(mSensorEventListener);
    }

    /**
     * For orientations 0 and 180 the sizes are used as given; for other orientations they are
     * swapped before sizing. The returned top margin is stored so toVideoRecording can reapply it,
     * and nothing happens once the activity is gone.
     */
    @Override
    public void onCameraUIReset(int width, int height, int orientation) {
        Activity activity = this.mActivity.get();
        if (activity != null) {
            int margin = 0;
            if (orientation == 0 || orientation == 180) {
                margin = refinePreviewView(width, height);
            } else {
                margin = refinePreviewView(height, width);
            }
            this.mTopMargin = margin;
        }
    }
    /**
     * Top offset of the preview in video mode, produced by refinePreviewView.
     */
    private int mTopMargin = 0;
    /**
     * Scales the preview to the full screen width while keeping its aspect ratio. For example, a
     * 480x640 preview on a 1080-wide screen becomes 1080 x (640 * 1080 / 480) = 1440. It needs a
     * live activity, a non-zero previewWidth and RelativeLayout parameters on the preview.
     */
    private int refinePreviewView(int previewWidth, int previewHeight) {
        Activity activity = this.mActivity.get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int paddingWidth = activity.getResources().getDimensionPixelSize(
                R.dimen.wine_record_padding_horizontal);
        int newWidth = metrics.widthPixels;
        int newHeight = previewHeight * newWidth / previewWidth;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mPreviewView
                .getLayoutParams();
        params.width = newWidth;
        params.height = newHeight;
        int maskHeight = activity.getResources().getDimensionPixelSize(
                R.dimen.wine_record_top_mask_height);
        // Shifts the preview so its centre square starts under the top mask. For example, with a
        // 300 px mask: 300 - (1440 - 1080) / 2 = 120. A negative result is clamped to 0.
        int margin = maskHeight - ((newHeight - newWidth) / 2);
        if (margin < 0) {
            margin = 0;
        }
        // Passing an anchor of 0 clears a RelativeLayout rule, so each mode removes the other
        // mode's centring rule before adding its own: centred in picture mode, pushed down by the
        // margin in video mode.
        if (this.mPictureTaking) {
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.setMargins(0, margin, 0, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        this.mPreviewView.setLayoutParams(params);

        // The crop insets are converted from screen pixels to preview pixels. For a 1080x1920
        // screen, 30 px padding and the numbers above: left/right = 30 * 480 / 1080 = 13, top =
        // (300 - 120) * 640 / 1920 = 60, and remaining = 640 - (480 - 26) - 60 = 126. That leaves
        // a 454-pixel square, since 60 + 454 + 126 = 640.
        int leftRightMargin = paddingWidth * previewWidth / metrics.widthPixels;
        int topMargin = (maskHeight - margin) * previewHeight / metrics.heightPixels;
        int remainedHeight = previewHeight - (previewWidth - (leftRightMargin * 2)) - topMargin;
        int rotation = this.mRecordController.getDisplayRotation();
        // For rotation 0 or 180 the horizontal inset goes first. For other rotations the same four
        // values are passed in rotated order, with the top inset first and the remaining height
        // third.
        if (rotation == 0 || rotation == 180) {
            this.mRecordController.setCropRect(leftRightMargin, topMargin, leftRightMargin,
                    remainedHeight);
        } else {
            this.mRecordController.setCropRect(topMargin, leftRightMargin, remainedHeight,
                    leftRightMargin);
        }
        return margin;
    }

    /**
     * Once the surface exists, start(false) runs onStartRunnable directly without finishing any
     * earlier recording.
     */
    @Override
    public void onSurfaceReady() {
        start(false);
    }

    @Override
    public void onSurfaceDestroyed() {
    }

    /**
     * Lets the controller ask which mode the screen is in.
     */
    @Override
    public boolean isPictureTaking() {
        return this.mPictureTaking;
    }

    /**
     * Changed only when the controller reports that the requested camera opened. startRecording
     * reuses it when it has to reopen the camera.
     */
    private boolean mFrontFacing = false;

    /**
     * On failure neither the stored facing nor the recording is touched; on success start(false)
     * starts recording if it has not started yet.
     */
    public void switchCamera(boolean frontCamera) {
        boolean result = this.mRecordController.openDefaultCamera(frontCamera);
        if (result) {
            this.mFrontFacing = frontCamera;
            start(false);
        }

    }

    /**
     * Closes the open segment and adds its length. For example, mDownTime = 10000 and a pause at
     * 12500 add 2500 ms to currentDuration. mDownTime = -1 marks that no segment is open. The
     * isRecording check keeps a second release from adding time twice.
     */
    private void pauseRecorder() {
        if (this.mRecordController.isRecording()) {
            this.mRecordController.pauseWriter();
            this.currentDuration += System.currentTimeMillis() - mDownTime;
            mDownTime = -1;
        }
    }

    /**
     * Opens a segment. mDownTime is set only when no segment is open, so a repeated resume keeps
     * the original start time. The gallery button is hidden once video is being written.
     */
    private void resumeRecorder() {
        if (!this.mRecordController.isRecording()) {
            this.mRecordController.resumeWriter();
            if (mDownTime == -1) {
                mDownTime = System.currentTimeMillis();
            }
            this.mGalleryBtn.setVisibility(View.GONE);
        }
    }

    /**
     * In picture mode, or when storage is full, pressing the capture button starts a one-second
     * timer for SwitchModeRunnable, and releasing it earlier cancels the timer, so only a long
     * press switches to video. In video mode, press resumes writing and release pauses it. The
     * method returns false for the button so its click still fires, and true for the preview so
     * those touches are consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        if (R.id.wine_record_controller_btn == v.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (this.mPictureTaking || this.mStorageFull) {
                    this.mHandler.postDelayed(this.mSwitchModeRunnable, 1000);
                } else {
                    resumeRecorder();
                }
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                if (this.mPictureTaking) {
                    this.mHandler.removeCallbacks(this.mSwitchModeRunnable);
                } else {
                    pauseRecorder();
                }
            }
        } else if (R.id.camera_preview_view == v.getId()) {
            result = true;
        }
        return result;
    }

    /**
     * One-shot: the clicked flag inside this listener blocks any later finish for the life of the
     * recorder. v is not read, so onProgressMaxReached can pass null. It stops the timer, detaches
     * the capture button's touch handling so no new segment starts, pauses the writer and then
     * starts the finish task.
     */
    private final View.OnClickListener mFinishClicker = new View.OnClickListener() {

        public boolean clicked = false;

        @Override
        public final void onClick(View v) {
            if (!clicked) {
                if (mProgressTimer != null) {
                    mProgressTimer.release();
                }
                clicked = true;

                mControllerBtn.setOnTouchListener(null);

                mRecordController.pauseWriter();
                mFinishProcessTask = new FinishProcessTask();
                mFinishProcessTask.setOnComplete(WineRecorder.this.mOnCompleteConsumer);
                // executeOnExecutor first appears in Honeycomb, and before it execute() already
                // ran tasks on a pool.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mFinishProcessTask.execute();
                } else {
                    // Run on the thread pool instead of the serial executor.
                    mFinishProcessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    /**
     * A single runnable instance is reused, so several posts before it runs all show the latest
     * value. progress is on the same scale as TOTAL_DURATION, which the runnable divides by.
     */
    public void postProgressUpdate(final int progress) {
        this.mChangeProgressRunnable.progress = progress;
        this.mHandler.post(this.mChangeProgressRunnable);
    }

    /**
     * Both thresholds only enable the finish button; it is shown in video mode and hidden in
     * picture mode.
     */
    public void onProgressFirstThresholdReached() {
        if (this.mFinishButton != null) {
            this.mFinishButton.setEnabled(true);
        }
    }

    public void onProgressSecondThresholdReached() {
        if (this.mFinishButton != null) {
            this.mFinishButton.setEnabled(true);
        }
    }

    /**
     * Runs the finish path as if the button were clicked. If the user already finished, the
     * one-shot flag makes this do nothing.
     */
    public void onProgressMaxReached() {
        this.mFinishClicker.onClick(null);
    }

    private final ProgressUpdateRunnable mChangeProgressRunnable;

    /**
     * Bar width example: progress 15000 with a 1000 px container gives 1000 * 15000 / 30000 = 500
     * px. The bar is redrawn only when it was unset, grows by more than 3 px, or drops to 0, which
     * keeps invalidations rare.
     */
    private final class ProgressUpdateRunnable implements Runnable {
        public int progress;

        @Override
        public final void run() {
            if (WineRecorder.this.mProgressView == null) {
                return;
            }
            // The container width is read lazily from the progress view's parent, because it may
            // not be measured at resume. A width of 0 means not measured yet, so the update is
            // skipped.
            if (WineRecorder.this.mProgressWidth <= 0 && WineRecorder.this.mPreviewView.getParent() != null) {
                WineRecorder.this.mProgressWidth = ((ViewGroup) WineRecorder.this.mProgressView.getParent()).getMeasuredWidth();
            }
            if (WineRecorder.this.mProgressWidth == 0) {
                return;
            }
            int shouldBeWidth = WineRecorder.this.mProgressView.shouldBeWidth;
            int newWidth = WineRecorder.this.mProgressWidth * progress / TOTAL_DURATION;
            if (shouldBeWidth <= 0 || (newWidth - shouldBeWidth) > 3 || newWidth == 0) {
                WineRecorder.this.mProgressView.shouldBeWidth = newWidth;
                WineRecorder.this.mProgressView.invalidate();

                // remaining seconds, rounded up
                WineRecorder.this.mTimeCount.setText((TOTAL_DURATION - newWidth * TOTAL_DURATION
                        / WineRecorder.this.mProgressWidth + 999) / 1000 + " \"");
            }
        }

    }

    private final FinishProcessRunnable mFinishProcessRunnable;

    /**
     * Runs on the finish task's background thread. It stops the controller and clears both stage
     * flags, so publish applies the first-stage scaling. It then polls the frame backlog every 200
     * ms, reporting the share of the initial backlog already processed.
     */
    private final class FinishProcessRunnable implements Runnable {
        @Override
        public final void run() {

            mRecordController.stop();

            mFinishProcessTask.mVideoEncoding = false;
            mFinishProcessTask.mAudioEncoding = false;

            mFinishProcessTask.publish(0);
            int leftProcessingFrameNb = mRecordController.getLeftProcessingFrameNb();
            int percent = 0;
            while (true) {
                int leftFrames = mRecordController.getLeftProcessingFrameNb();
                if (mRecordController.isStopped() || leftFrames == 0) {
                    break;
                }
                // For example, 40 frames queued at the start with 10 left gives (30 * 100) / 40 =
                // 75, which publish reduces to 75 / 8 = 9 while both flags are false.
                percent = ((leftProcessingFrameNb - leftFrames) * 100) / leftProcessingFrameNb;
                mFinishProcessTask.publish(percent);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // If the loop published nothing above 0, 5 is reported so the final steps still show
            // movement.
            if (percent == 0) {
                percent = 5;
                mFinishProcessTask.publish(percent);
            }

            long audioDuration = mRecordController.getRecordedAudioTime();
            long realDuration = currentDuration;
            if (audioDuration < realDuration) {
                realDuration = audioDuration;
            }

            int totalFrames = mRecordController.getRecordedFrameNum();
            int aacSampleRate = mRecordController.getRecordedAudioSampleRate();

            // Intermediate raw audio and video files at fixed paths are deleted; File.delete just
            // returns false when a file is absent.
            File file = new File("/mnt/sdcard", "raw.aac");
            file.delete();

            file = new File("/mnt/sdcard", "raw.h264");
            file.delete();

            file = new File("/mnt/sdcard", "raw.yuv");
            // Frame 0 of the raw YUV file is decoded at 480x480 into RGB565 and saved as
            // output.jpg. The bitmap is recycled right after saving because it is not displayed.
            if (file.exists()) {
                byte[] result = VideoUtil.extractFrameFromYuv(
                        "/mnt/sdcard" + File.separator + "raw.yuv", 0,
                        VIDEO_WINE_SIZE, VIDEO_WINE_SIZE);
                if (result != null) {
                    int[] rgb565 = new int[VIDEO_WINE_SIZE * VIDEO_WINE_SIZE];
                    ImageFormatUtil.decodeYUV420Prgb565(rgb565, result, VIDEO_WINE_SIZE,
                            VIDEO_WINE_SIZE);
                    Bitmap bitmap = ImageUtil.createBitmapFromRGB565(rgb565, VIDEO_WINE_SIZE,
                            VIDEO_WINE_SIZE);
                    ImageUtil.saveBitmapAsFile(bitmap, "/mnt/sdcard" + File.separator
                            + "output.jpg");
                    bitmap.recycle();
                }
            }

            // While both flags are false, publish(100) reports 100 / 8 = 12.
            mFinishProcessTask.publish(percent + 1);
            mFinishProcessTask.publish(100);
        }
    }

    /**
     * Lifecycle: onPreExecute shows the dialog, doInBackground runs FinishProcessRunnable,
     * onProgressUpdate swaps the dialog message by stage, and onPostExecute dismisses the dialog
     * and runs onComplete on the UI thread.
     */
    public class FinishProcessTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Index into mFinishProgressDialogMessage. It starts at 1, matching the message set in
         * onUIResumed.
         */
        private int mCurrentMessage;
        private Runnable onComplete;

        /**
         * Stage flags written from the background runnable and read by publish and
         * onProgressUpdate.
         */
        boolean mVideoEncoding = false;
        boolean mAudioEncoding = false;

        /**
         * Progress reached at the end of earlier stages, used so later stages scale into the part
         * that is left.
         */
        int mRecordingProgress = 0;
        int mAudioEncodingProgress = 0;

        @Override
        protected Void doInBackground(Void... params) {
            WineRecorder.this.mFinishProcessRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (WineRecorder.this.mFinishProgressDialog != null) {
                WineRecorder.this.mFinishProgressDialog.dismiss();
            }
            if (this.onComplete != null) {
                this.onComplete.run();
            }
        }

        @Override
        protected void onPreExecute() {
            if (WineRecorder.this.mFinishProgressDialog != null && !WineRecorder.this.mFinishProgressDialog.isShowing()) {
                WineRecorder.this.mFinishProgressDialog.show();
            }
            this.mCurrentMessage = 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (WineRecorder.this.mFinishProgressDialog == null) {
                return;
            }

            // The stage picks the message: video gives 3, audio gives 2, and otherwise 1. The
            // dialog text is set only when the stage changes.
            int step = 1;
            if (this.mVideoEncoding) {
                step = 3;
            } else if (this.mAudioEncoding) {
                step = 2;
            }
            if (step != this.mCurrentMessage) {
                this.mCurrentMessage = step;
                WineRecorder.this.mFinishProgressDialog.setMessage(WineRecorder.this.mFinishProgressDialogMessage[this.mCurrentMessage]);
            }
        }

        /**
         * First stage (both flags false): progress / 8, so 80 gives 10, and both baselines become
         * 10. Audio stage: baseline + (100 - baseline) * p / 400, so with baseline 10 and p = 100
         * the result is 10 + 9000 / 400 = 32. Video stage: scales from the audio baseline up to
         * 100.
         */
        public void publish(int progress) {
            if (this.mAudioEncoding) {

                int realProgress = ((100 - mRecordingProgress) * progress / 400)
                        + mRecordingProgress;
                publishProgress(realProgress);
                mAudioEncodingProgress = realProgress;
                return;
            }

            if (this.mVideoEncoding) {
                int realProgress = ((100 - mAudioEncodingProgress) * progress / 100)
                        + mAudioEncodingProgress;
                publishProgress(realProgress);
            } else {
                progress = progress / 8; // Means 1/8 of the total progress.
                publishProgress(progress);
                mRecordingProgress = progress;
                mAudioEncodingProgress = progress;
            }
        }

        /**
         * Must be set before execute; onPostExecute runs it only when it is non-null.
         */
        public void setOnComplete(Runnable onComplete) {
            this.onComplete = onComplete;
        }
    }

    /**
     * toVideoRecording seeds currentDuration from this same controller value.
     */
    public int getRecordedAudioDuration() {
        return this.mRecordController.getRecordedAudioTime();
    }

    public int getRecordedVideoFrameNum() {
        return this.mRecordController.getRecordedFrameNum();
    }

    /**
     * With waitForReset and a recording already started, stop runs a finish task whose completion
     * starts recording again. Otherwise recording starts at once. onStartRunnable starts only when
     * nothing has started, so repeated calls do nothing extra.
     */
    public void start(boolean waitForReset) {
        if (this.mRecordController.isRecordingStarted() && waitForReset) {
            stop(this.onStartRunnable);
        } else {
            this.onStartRunnable.run();
        }
    }

    private final Runnable onStartRunnable = new Runnable() {

        @Override
        public final void run() {
            if (!mRecordController.isRecordingStarted()) {
                startRecording();
            }
        }
    };

    private final Runnable mSwitchModeRunnable;

    /**
     * Fires after a one-second hold in picture mode. If only images are allowed, it shows a toast
     * and sets mLongPress so the click that follows the release is ignored. Otherwise it switches
     * to video mode first, then refuses to record if storage is full or not mounted. If recording
     * can proceed, the held press becomes the first segment.
     */
    private final class SwitchModeRunnable implements Runnable {

        @Override
        public final void run() {
            if (Build.VERSION.SDK_INT < 9) {
                return;
            }

            if (WineRecorder.this.mMediaType == 1) {
                if (WineRecorder.this.mActivity != null) {
                    Toast.makeText(WineRecorder.this.mActivity.get(),
                            R.string.wine_toast_take_image_only, Toast.LENGTH_LONG).show();
                }
                WineRecorder.this.mLongPress = true;
                return;
            } else {
                toVideoRecording();
            }

            if (WineRecorder.this.mStorageFull || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (WineRecorder.this.mActivity != null) {
                    Toast.makeText(WineRecorder.this.mActivity.get(),
                            R.string.wine_toast_sdcard_not_ready, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (WineRecorder.this.mActivity != null) {
                Toast.makeText(WineRecorder.this.mActivity.get(),
                        R.string.wine_toast_to_video_recording, Toast.LENGTH_LONG).show();

            }
            resumeRecorder();
        }
    }

    /**
     * When the camera is not ready, it reopens the camera with the current facing instead of
     * starting, so that call starts no recording.
     */
    private void startRecording() {
        Activity activity = this.mActivity.get();
        if (activity != null) {
            if (this.mRecordController.isCameraReady()) {
                this.mRecordController.start(activity);
            } else {
                this.mRecordController.openDefaultCamera(this.mFrontFacing);
            }
        }
    }

    /**
     * Acts only when the finish dialog exists and is not showing. While a finish is already under
     * way, another stop is ignored and its onComplete never runs. execute() uses the default
     * executor, not the thread pool that the finish button uses.
     */
    public void stop(Runnable onComplete) {
        if (this.mFinishProgressDialog != null && !this.mFinishProgressDialog.isShowing()) {
            this.mFinishProgressDialog.show();
            this.mFinishProcessTask = new FinishProcessTask();
            this.mFinishProcessTask.setOnComplete(onComplete);
            this.mFinishProcessTask.execute();
        }
    }

    /**
     * Goes through start(true), so a recording that has started is finished before a new one
     * begins.
     */
    public void reset(boolean waitForStart) {
        this.start(true);
    }

    /**
     * Shows the remaining recording time in seconds.
     */
    private TextView mTimeCount;

    /**
     * Enabled by the progress threshold callbacks; shown only in video mode.
     */
    private Button mFinishButton;

    /**
     * A capture click first consumes the flag left by a rejected long press, then requires mounted
     * storage and a media type other than 2. The button stays disabled until onPictureTaken
     * re-enables it. When not focused, focus is started and the picture is deferred to
     * onCameraFocused.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wine_record_controller_btn:
                if (this.mLongPress) {
                    this.mLongPress = false;
                    break;
                }

                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(this.mActivity.get(),
                            R.string.wine_toast_sdcard_not_ready, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (this.mMediaType == 2) {
                    if (this.mActivity != null) {
                        Toast.makeText(this.mActivity.get(),
                                R.string.wine_toast_take_video_only, Toast.LENGTH_SHORT).show();
                    }

                    break;
                }

                this.mControllerBtn.setEnabled(false);
                if(!this.mFocused){
                    startFocus();
                    this.mWaitingFocusToTakePicture = true;
                } else {
                    this.mRecordController.takePicture();
                }
                break;
            case R.id.wine_record_text_btn:
                showTextEditView();
                break;
            case R.id.wine_record_front_btn:
                switchToAnotherCamera();
                break;
            case R.id.wine_record_flash_btn:
                switchFlash();
                break;
            case R.id.wine_record_gallery_btn:
                // Gallery and picture buttons are refused once any video progress exists or when
                // only video is allowed; resetRecording sets progress back to 0.
                if (this.mMediaType == 2
                        || this.mChangeProgressRunnable.progress > 0) {
                    if (this.mActivity != null) {
                        Toast.makeText(this.mActivity.get(),
                                R.string.wine_toast_take_video_only, Toast.LENGTH_SHORT).show();

                    }

                    break;
                }
                fetchImageFromGallery();
                break;
            case R.id.wine_record_video_btn:
                if (this.mMediaType == 1) {
                    if (this.mActivity != null) {
                        Toast.makeText(this.mActivity.get(),
                                R.string.wine_toast_take_image_only, Toast.LENGTH_SHORT).show();

                    }

                    break;
                }
                toVideoRecording();
                if(this.mActivity != null){
                    Toast.makeText(this.mActivity.get(), R.string.wine_toast_to_video_recording, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.wine_record_picture_btn:
                if (this.mMediaType == 2
                        || this.mChangeProgressRunnable.progress > 0) {
                    if (this.mActivity != null) {
                        Toast.makeText(this.mActivity.get(),
                                R.string.wine_toast_take_video_only, Toast.LENGTH_SHORT).show();

                    }

                    break;
                }
                toPictureTaking();
                if(this.mActivity != null){
                    Toast.makeText(this.mActivity.get(), R.string.wine_toast_to_image_capturing, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.wine_record_cancel_btn:
                cancelRecord();
            default:
                break;
        }
    }

    /**
     * Leaves through the activity's back handling, so the host decides what cancelling means.
     */
    private void cancelRecord() {

        Activity activity = this.mActivity.get();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private boolean canSwitchCamera() {
        return CameraManager.hasFrontFacingCamera() && CameraManager.hasBackFacingCamera();
    }

    private void switchToAnotherCamera() {
        if (canSwitchCamera()) {
            switchCamera(!this.mFrontFacing);
        }
    }

    /**
     * The icon follows the flash state returned by the controller.
     */
    private void switchFlash() {
        boolean on = this.mRecordController.switchFlash();
        if (on) {
            this.mFlashBtn.setImageResource(R.drawable.wine_record_flash_pressed);
        } else {
            this.mFlashBtn.setImageResource(R.drawable.wine_record_flash_normal);
        }
    }

    /**
     * Clears the media restriction and the progress value, so the picture and gallery buttons work
     * again, and resets the controller's writer.
     */
    public void resetRecording() {
        this.mMediaType = -1;
        this.mChangeProgressRunnable.progress = 0;
        this.mRecordController.resetWriter();
    }

    /**
     * Gives the capture button both click and touch listeners and centres the preview. The first
     * three masks are hidden, and the flash button is shown since it is used only for pictures.
     */
    public void toPictureTaking() {
        this.mPictureTaking = true;
        this.mTopMask.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        this.mTimeCount.setVisibility(View.GONE);
        this.mControllerBtn.setImageResource(R.drawable.wine_record_picture);
        this.mPictureBtn.setVisibility(View.GONE);
        this.mGalleryBtn.setVisibility(View.VISIBLE);
        this.mFlashBtn.setVisibility(View.VISIBLE);
        this.mFinishButton.setVisibility(View.GONE);
        this.mControllerBtn.setOnTouchListener(this);
        this.mControllerBtn.setOnClickListener(this);
        this.mProgressContainer.setVisibility(View.GONE);
        this.mLeftMask.setVisibility(View.INVISIBLE);
        this.mRightMask.setVisibility(View.INVISIBLE);
        this.mBottomMask.setVisibility(View.INVISIBLE);
        this.mFocusIndicator.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mPreviewView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        this.mPreviewView.setLayoutParams(params);

        this.mRecordController.toPictureTaking();
    }

    /**
     * Sets mStorageFull when the available size reported for /mnt/sdcard is below 100000000. That
     * routes later presses to SwitchModeRunnable, which refuses to record; the mode still switches
     * either way. currentDuration is seeded from recorded audio time so earlier segments keep
     * counting. The activity must still be reachable through mActivity.
     */
    public void toVideoRecording() {
        if (StorageUtil.getAvailaleSize("/mnt/sdcard") < 100000000L) {
            mStorageFull = true;
            Toast.makeText(WineRecorder.this.mActivity.get(),
                    R.string.wine_toast_sdcard_is_full, Toast.LENGTH_SHORT).show();
        }
        this.mPictureTaking = false;
        Activity activity = this.mActivity.get();
        this.mTopMask.setBackgroundColor(activity.getResources().getColor(
                R.color.wine_record_mask_color));
        this.currentDuration = this.mRecordController.getRecordedAudioTime();

        this.mTimeCount.setVisibility(View.VISIBLE);
        this.mControllerBtn.setImageResource(R.drawable.wine_record_bottom_controller_video);
        this.mPictureBtn.setVisibility(View.GONE);
        this.mGalleryBtn.setVisibility(View.VISIBLE);
        this.mFlashBtn.setVisibility(View.GONE);
        this.mFinishButton.setVisibility(View.VISIBLE);
        // Removing the click listener keeps taps in video mode from taking pictures; only press
        // and release act.
        this.mControllerBtn.setOnClickListener(null);
        this.mControllerBtn.setOnTouchListener(this);
        this.mProgressContainer.setVisibility(View.VISIBLE);
        this.mLeftMask.setVisibility(View.VISIBLE);
        this.mRightMask.setVisibility(View.VISIBLE);
        this.mBottomMask.setVisibility(View.VISIBLE);
        this.mFocusIndicator.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mPreviewView.getLayoutParams();
        // Reapplies the margin computed by refinePreviewView so the square area lines up under the
        // top mask.
        params.setMargins(0, this.mTopMargin, 0, 0);
        params.addRule(RelativeLayout.ABOVE, 0);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.mPreviewView.setLayoutParams(params);

        this.mRecordController.toVideoRecording();
    }

    /**
     * Counts stillness-triggered focus attempts, capped at 3 by onSensorChanged and reset to 0 on
     * movement.
     */
    int mFocusTimeAccu = 0;
    /**
     * Removes any queued attempt first, so a direct call replaces scheduled ones. Focus is
     * requested only in picture mode with a ready camera, when not yet focused and with no focus
     * or picture in progress. The negative indicator stays visible until onCameraFocused reports.
     */
    public void startFocus() {
        mFocusHandler.removeMessages(0);
        if (this.mPictureTaking && this.mRecordController.isCameraReady() && !this.mFocused
                && !this.mWaitingFocusToFinish && !this.mWaitingTakingPictureToFinish) {
            this.mFocusIndicator.setImageResource(R.drawable.wine_record_focus_negative);
            this.mFocusIndicator.setVisibility(View.VISIBLE);
            this.mRecordController.startFocus();
        }
    }

    /**
     * Marks the camera unfocused, so the next capture click focuses before taking the picture.
     */
    public void loseFocus() {
        mFocusHandler.removeMessages(0);
        this.mFocusIndicator.setVisibility(View.GONE);
        this.mFocused = false;
    }

    /**
     * Flags for the focus-then-shoot sequence, checked by startFocus so no new focus request
     * starts while a picture is pending.
     */
    private boolean mWaitingFocusToTakePicture = false;
    private boolean mWaitingFocusToFinish = false;
    private boolean mWaitingTakingPictureToFinish = false;
    private boolean mFocused = false;
    boolean mStorageFull = false;

    /**
     * The host activity must be a WineRecordingActivity for the cast. The landscape flags at this
     * moment are passed on, and the capture button disabled in onClick is re-enabled.
     */
    @Override
    public void onPictureTaken() {
        this.mWaitingTakingPictureToFinish = false;
        Activity activity = this.mActivity.get();
        if (activity != null) {
            ((WineRecordingActivity) activity).showPicturePreview(this.mLandscapeLeft, this.mLandscapeRight);
        }
        this.mControllerBtn.setEnabled(true);
        this.mFocusIndicator.setVisibility(View.GONE);
    }

    /**
     * After a failed focus, a waiting capture still takes its picture, and the picture-pending
     * flag blocks new focus requests until onPictureTaken clears it.
     */
    @Override
    public void onCameraFocused(boolean success) {
        if (success) {
            this.mFocusIndicator.setImageResource(R.drawable.wine_record_focus_positive);
            this.mFocused = true;
        } else {
            this.mFocusIndicator.setImageResource(R.drawable.wine_record_focus_negative);
            this.mFocused = false;
            // After a failed focus, a retry is scheduled 3 seconds later, unless a focus
            // request is already queued.
            if(!mFocusHandler.hasMessages(0)){
                mFocusHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }
        if (this.mWaitingFocusToTakePicture) { // waiting for focus to take picture.
            this.mWaitingFocusToTakePicture = false;
            this.mWaitingTakingPictureToFinish = true;
            this.mRecordController.takePicture();
        }
        this.mWaitingFocusToTakePicture = false;
    }

    /**
     * Forwards the host's selected_image_count extra with request code 1; the result goes to the
     * activity's onActivityResult.
     */
    public void fetchImageFromGallery() {
        Activity activity = this.mActivity.get();
        if (activity != null) {
            Intent intent = new Intent(activity, MultiImageSelectActivity.class);
            intent.putExtra("selected_image_count",
                    activity.getIntent().getIntExtra(
                            "selected_image_count", 0));
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Request code 3 lets the activity tell this result apart from the gallery's result.
     */
    public void showTextEditView() {
        Activity activity = this.mActivity.get();
        if (activity != null) {
            Intent intent = new Intent(activity, WineEditActivity.class);
            activity.startActivityForResult(intent, 3);
        }
    }

    /**
     * Only cuts the forwarder's link to this recorder; unregistering the listener is left to
     * onUIPaused.
     */
    public void release() {
        this.mSensorEventListener.recorder = null;
    }

}
