/*
 * Provides the screen for writing either a new short post (action 0) or a reply comment on a feed
 * (action 1), chosen by the "action" intent extra. In post mode, shaking the phone or tapping the
 * shake button asks a remote service for a suggested message, rocks the shake layout with
 * alternating rotation animations, and may replace the typed text after the user confirms. Sending
 * a post with images first runs ImageUploadThread, which uploads each image and reports back
 * through UploadHandler; UploadHandler then publishes the feed, while a text-only post is
 * published at once. The canSubmit flag blocks a second send until a callback or upload failure
 * resets it. A successful post or comment is written through the content provider before the
 * activity finishes.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.upload.UploadRequestBody;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.ZyzyInputView;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.feed.FeedHelper;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.CommentResponse;
import com.quararex.youni.net.DeviceBindRequest;
import com.quararex.youni.net.FeedCommentRequest;
import com.quararex.youni.net.FeedCreateResponse;
import com.quararex.youni.net.ImagePostRequest;
import com.quararex.youni.net.ShakeResponse;
import com.quararex.youni.net.model.Attachment;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增自言自语用的界面
 */
public class ZyzyEditActivity extends Activity implements
		SensorEventListener, View.OnClickListener, Animation.AnimationListener,
		ZyzyInputView.InputListener, LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {
	private static final String TAG = ZyzyEditActivity.class.getSimpleName();

	private ZyzyInputView inputView;
	private LinearLayoutThatDetectsSoftKeyboard rootLayout;

	private Button backButton;
	private ImageButton shakeButton;

	private ProgressDialog progressDialog;

	private SensorManager sensorManager = null;
	private Vibrator vibrator = null;

	/**
	 * Set when requestShakeMessage starts and cleared only in its onResponse; it stops overlapping
	 * shake requests and decides whether progress is shown when the shake animation ends.
	 */
	private boolean uploading = false;

	/**
	 * Text the user did not type themselves: the restored draft on open, or the latest shake
	 * message. onShake compares the current text with it to decide whether to ask before
	 * replacing.
	 */
	private String defaultWords = null;
	/**
	 * True while the left/right rotation chain runs; startShakeAnimation ignores calls while it is
	 * set, and onAnimationEnd clears it.
	 */
	private boolean shaking = false;
	/**
	 * Cleared as soon as a send starts, so repeated send taps are ignored until a response
	 * callback or UploadHandler case 1 sets it back.
	 */
	private boolean canSubmit = true;
	/**
	 * Accelerometer events can call onShake many times in a row, so this keeps more than one
	 * confirmation dialog from being stacked.
	 */
	private boolean dialogShowing = false;

    private Animation rotateLeftAnimation;
    private Animation rotateRightAnimation;
    /**
     * Counts how often the left rotation has started in the current chain; onAnimationEnd stops
     * the chain once it reaches 5.
     */
    private int mAnimationCount = 0;
    
    // 0: new ziyanziyu post, 1: reply
    private int action = 0;
    
    /**
     * Used only in reply mode: the feed being commented on, the optional node replied to, and the
     * name shown in the input hint.
     */
    private String feedId;
    private String toNode;
    private String toNodeName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zyzy_edit);
		ViewUtils.setBackground(this, findViewById(R.id.content_view), R.drawable.plugin_bg_png);
        // Extras are read once here; a missing "action" defaults to 0, so a plain launch or a
        // share intent opens the post composer.
        Intent launchIntent = getIntent();
        action = launchIntent.getIntExtra("action", 0);
        feedId = launchIntent.getStringExtra("feedId");
        toNode = launchIntent.getStringExtra("toNode");
        toNodeName = launchIntent.getStringExtra("toNodeName");
        
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		shakeButton = (ImageButton) findViewById(R.id.shake);
		inputView = (ZyzyInputView) findViewById(R.id.zyzyInputView);
		inputView.setInputListener(this);

		switch (action) {
		case 0:
			// In post mode the draft saved by the back button is restored; the default "" leaves
			// the edit text hidden until the user opens it.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			defaultWords = prefs.getString("zyzy_default_words", "");
			inputView.setDisplayMode(0);
			if (action == 0 && defaultWords.length() > 0) {
				inputView.showEditText(true);
				inputView.insertEmoticon(defaultWords);
			} else if (action == 0 && defaultWords.length() <= 0) {
				inputView.showEditText(false);
			}
			((TextView) findViewById(R.id.top_title)).setText(R.string.feed_title);
			shakeButton.setOnClickListener(this);
			break;
			
		case 1:
			inputView.showEditText(true);
			inputView.setDisplayMode(1);  
			shakeButton.setVisibility(View.GONE);
			((TextView) findViewById(R.id.top_title)).setText(R.string.title_reply);
			// The "回复" hint is only set when a name was passed; otherwise the layout's own hint
			// stays.
			if(!TextUtils.isEmpty(toNodeName)){
				inputView.getEditText().setHint("回复" + toNodeName);
			}
			break;
		}
		// The root layout reports soft keyboard visibility to onVisibilityChanged.
		rootLayout = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.zyzy_edit_root);
		rootLayout.setListener(this);
		
        AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        // Both rotations use this activity as their listener, so onAnimationStart and
        // onAnimationEnd can count them and chain them into a back-and-forth rock; the linear
        // interpolator keeps the speed even.
        rotateLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.zyzy_rotate_left);
        rotateLeftAnimation.setAnimationListener(this);
        LinearInterpolator lir = new LinearInterpolator();
        rotateLeftAnimation.setInterpolator(lir);
        rotateRightAnimation = AnimationUtils.loadAnimation(this, R.anim.zyzy_rotate_right);
        rotateRightAnimation.setAnimationListener(this);
        LinearInterpolator lir1 = new LinearInterpolator();
        rotateRightAnimation.setInterpolator(lir1);
		
		sensorManager = (SensorManager) this
				.getSystemService(SENSOR_SERVICE);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// imagesList and handler must exist before any send, because ImageUploadThread and
		// UploadHandler use them. messageId is only passed back in the reply result intent.
		imagesList = new ArrayList<Attachment>();
		handler = new UploadHandler();
        messageId = launchIntent.getStringExtra("messageId");
        Intent intent = getIntent();
        // A forwarded value ending in "uri" means the image comes from the intent's data URI; any
        // other value is treated as a file path.
        String forwarImagePath = intent.getStringExtra("key_forward_image");
        if (!TextUtils.isEmpty(forwarImagePath)) {
            if (forwarImagePath.endsWith("uri")) {
                Uri uri = intent.getData();
                inputView.loadImageAsync(uri);
            } else {
            	inputView.loadImageAsync(Uri.fromFile(new File(forwarImagePath)));
            }
            //在处理其他应用的转发Intent时，设置键盘不自动弹出
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // For a share intent, the stream is loaded only when the MIME type starts with "image/".
        // Shared text is put into the input whether or not an image came with it.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
               final Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                if (uri != null) {
                    if (intent.getType() != null && intent.getType().startsWith("image/")) {
                    	inputView.loadImageAsync(uri);
                    	//在处理其他应用的转发Intent时，设置键盘不自动弹出
                        this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
            if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    String text = extras.getString(Intent.EXTRA_TEXT);
                    inputView.setInputText(text);
            }
        }
	}
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // The trimmed text is saved as the draft even when empty, so an empty input clears it.
            // onCreate restores it on the next open in post mode.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ZyzyEditActivity.this).edit();
            editor.putString("zyzy_default_words", inputView.getText().trim());
            editor.commit();

            if (inputView != null) {
            	inputView.hideKeyboard();
            }
            finish();
            break;

        case R.id.shake:
            onShake();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the input view handles back itself (handleBackPressed returns true), the activity
        // stays open. Otherwise it finishes without saving the draft, unlike the toolbar back
        // button. Returning true always keeps the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (inputView.handleBackPressed()) {
        	} else {
        		 finish();
        	}
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onVisibilityChanged(boolean isShowing) {
		// The emoticon panel is suspended while the soft keyboard is up and resumed when it hides.
		if(isShowing){
			inputView.suspendEmotions();
		}else{
			inputView.resumeEmotions();
		}
		
	}
	
	@Override
	public void onSendClicked(){
		//发出信息
		switch(action){
		case 0:
			// Both modes reuse a progress dialog that is already showing instead of opening a
			// second one.
			if (canSubmit) {
	            if (progressDialog == null || !progressDialog.isShowing()) {
	            	progressDialog = ProgressDialog.show(this, "", getString(R.string.zyzy_upload_image_dialog_message), false, true,
	                            null);
	            }
	            
	            // With images attached, the upload thread runs first, and the feed is published
	            // from UploadHandler case 0 only after every image uploaded. A text-only post is
	            // published directly with the same uploadListener.
	            if(inputView.images.size()>0){
	            	ImageUploadThread thread = new ImageUploadThread(inputView.images);
		            thread.start();
	            }else{
	            	ImagePostRequest postRequest = new ImagePostRequest();
    				postRequest.setContent(inputView.getText());
    				ApiRequests.publishFeed(postRequest, uploadListener, null, AppContext.getInstance());
	            }
	            // Cleared right after the request starts. uploadListener, publishListener or
	            // UploadHandler case 1 set it back.
	            canSubmit = false;
	        }
			break;
		case 1:
			if (canSubmit) {
	            if (progressDialog == null || !progressDialog.isShowing()) {
	            	progressDialog = ProgressDialog.show(this, "", getString(R.string.zyzy_upload_image_dialog_message), false, true,
	                            null);
	            }
	            
            	// A reply is sent as a comment of type 0; toNode is only set when one was passed,
            	// otherwise the comment goes to the feed itself.
            	FeedCommentRequest r = new FeedCommentRequest();
				r.setContent(inputView.getText());
				r.setFeedId(feedId);
				if(!TextUtils.isEmpty(toNode)){
					r.setToNode(toNode);
				}
				r.setType(0);
				ApiRequests.fetchComments(r, publishListener, null, getApplicationContext());
	            canSubmit = false;
	        }
			break;
		}
		  
		// The keyboard is hidden on every send tap, even when canSubmit makes the tap do nothing.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
		
	}
	
	 @Override
	protected void onResume() {
	        super.onResume();
	       // The accelerometer listener is only used in post mode; onPause and onStop remove it
	       // for the same mode.
	       switch(action){
	       case 0:
	    	   sensorManager.registerListener(this, 
	    			   sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	    			   SensorManager.SENSOR_DELAY_NORMAL);
	    	   break;
	       }
	 }

    @Override
    protected void onStop() {
    	switch(action){
        case 0:
        	sensorManager.unregisterListener(this);
            break;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
    	switch(action){
        case 0:
        	sensorManager.unregisterListener(this);
            break;
        }
        super.onPause();
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Android reports acceleration in m/s² including gravity, so a phone lying still
			// (about 9.81 on one axis) stays below 14. A jerk that pushes any one axis past ±14
			// calls onShake. A single shake can produce several such events, so the uploading,
			// shaking and dialogShowing flags keep them from stacking.
			if ((Math.abs(values[0]) > 14)
					|| Math.abs(values[1]) > 14
					|| Math.abs(values[2]) > 14) {
				onShake();
			}
		}
	}
	
	/**
     * Encrypts the UTF-8 bytes of the value with the app label and encodes the result.
     */
    private static String encodeWithAppLabel(String origin) {
        // Returns an empty string if UTF-8 encoding is unavailable.
        String encoded = "";
        try {
            encoded = CryptoUtils.encodeToString(
                    CryptoUtils.encrypt(
                            AppInfo.getAppLabel(AppContext.getInstance()), origin.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

	private void requestShakeMessage() {
		// Set before the request is built. Only onResponse clears it, and while it is set, onShake
		// skips new requests.
		uploading = true;
		String sdid = AccountUtils.getNumAccount();
        // An empty account or phone number is sent as-is; a non-empty one is encrypted with
        // encodeWithAppLabel.
        if (!"".equals(sdid)) {
            sdid = encodeWithAppLabel(sdid);
        }
        String phone = AccountUtils.getSelfPhoneNumber();
        if (!"".equals(phone)) {
            phone = encodeWithAppLabel(phone);
        }
		
		DeviceBindRequest bindRequest = new DeviceBindRequest(sdid, phone);

		HttpCallback<DeviceBindRequest, ShakeResponse> callback = new HttpCallback<DeviceBindRequest, ShakeResponse>() {
			@Override
			public void onError(Exception exception, String action) {

				if (inputView != null) {
					inputView.hideProgress();
	            }
			}
			
			@Override
			public void onResponse(
					HttpRequest<DeviceBindRequest> request,
					HttpResponse<ShakeResponse> response) {
				uploading = false;
				ShakeResponse resp = response.getMessage();
				// On success, the suggested message replaces the input and also becomes
				// defaultWords, so shaking again right away replaces it without asking.
				if (resp != null && resp.getErrorCode() == 0) {
					if (inputView != null) {
						if (inputView != null) {
			                inputView.hideProgress();
			            }
						defaultWords = resp.getShakeMessage();
							inputView.replaceText(resp.getShakeMessage());
			        }
				} else {
					if (resp == null) {
						if (inputView != null) {
			                inputView.hideProgress();
			            }
						// With no parsed message, body lengths 6 and 3 show the network toast; any
						// other length only hides the progress indicator.
						if (response.getBodyLength() == 6) {
							Toast.makeText(ZyzyEditActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
						} else if (response.getBodyLength() == 3) {
							Toast.makeText(ZyzyEditActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
						}
					} else {
						if (inputView != null) {
			                inputView.hideProgress();
			            }
					}
				}
			}
		};
		// A form-urlencoded POST whose body is the DeviceBindRequest query string in UTF-8.
		HttpRequest<DeviceBindRequest> req = new HttpRequest<DeviceBindRequest>(
				"http://shake.service.example/shake/get-shake-message");
		req.setParams((Object[]) null);
		req.setContentType("application/x-www-form-urlencoded");
		req.setMessage(bindRequest);

		String queryString = bindRequest.buildQuery();
        // The task is only started when the query string is non-empty.
        if (!TextUtils.isEmpty(queryString)) {
        	try {
				req.setBody(queryString.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	HttpAsyncTask<DeviceBindRequest, ShakeResponse> task = new HttpAsyncTask<DeviceBindRequest, ShakeResponse>(
        			this);
        	task.setListener(callback);
        	task.execute(req);
        }
        
		
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		if (inputView != null){
            // Trace: left starts (count 1) and ends, so right starts; right ends with count < 5,
            // so left starts (count 2), and so on. After the fifth left start, left ends (5 <= 5),
            // so right runs once more; when it ends, 5 < 5 fails and the else branch stops the
            // chain. Left and right each run five times.
            if(arg0.equals(rotateRightAnimation)&&mAnimationCount<5){
                if(shaking) {
                	inputView.getShakeLayout().startAnimation(rotateLeftAnimation);
                }
               
            }else if(arg0.equals(rotateLeftAnimation)&&mAnimationCount<=5){
                if(shaking){
                	inputView.getShakeLayout().startAnimation(rotateRightAnimation);
                }
            }else
            {
                // Reset so the next shake starts a fresh chain; if the shake request is still
                // running, its progress indicator is shown now that the rocking is over.
                shaking = false;
                mAnimationCount = 0;
                inputView.getShakeLayout().clearAnimation();
                if(uploading){
                	inputView.showProgress();
                }
            }
        }
		
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
        // Only left rotations are counted, so one count stands for one left-right cycle.
        if(arg0.equals(rotateLeftAnimation))
            mAnimationCount++;
	}
	
	public final void startShakeAnimation() {
        // Hides the keyboard before rocking; a call while a chain is already running does nothing.
        if (!shaking && inputView != null) {
            shaking = true;
            inputView.hideKeyboard();
            inputView.getShakeLayout().startAnimation(rotateLeftAnimation);
        }
    }

	 private void onShake(){
		 // Ask for confirmation before replacing text the user typed
         if (inputView != null) {
            // Asks only when the trimmed text is non-empty and differs from defaultWords. Example:
            // a restored draft "hi" left unchanged replaces without asking, while typed text
            // "hello" brings up the dialog. The comparison uses the untrimmed text.
            if (inputView.getText().trim().length() > 0 && !defaultWords.equals(inputView.getText())) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this);
                    builder.setIcon(R.drawable.ic_dialog_info);
                    builder.setMessage(R.string.inbox_delete_title);
                    builder.setTitle(R.string.tip_zyzy_shake_prompt);
                    builder.setPositiveButton(R.string.wallper_apply_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming does the same as the direct branch below: request unless
                            // one is running, rock and vibrate for 100 ms.
                            if (!uploading) {
                                requestShakeMessage();
                            }
                            startShakeAnimation();
                            vibrator.vibrate(100);
                            dialogShowing = false;
                        }
                    });
                    builder.setNegativeButton(R.string.wallper_apply_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShowing = false;
                        }
                    });
                    builder.show();
                }
            } else {
                if (!uploading) {
                    requestShakeMessage();
                }
                startShakeAnimation();
                vibrator.vibrate(100);
            }
        }
	 }
	 
	 @Override
	 public void onGalleryClicked() {
        // Request code 0; the picked image comes back in onActivityResult case 0.
        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(gallery, getString(R.string.title_choose_gallery));
        AppContext.putPreference("temp_youni_call_activity", String.valueOf(1));
        startActivityForResult(wrapperIntent, 0);
    }
	 
	 @Override
	 public void onCameraClicked() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the fixed file youni_camera.jpg under the external root, and
        // onActivityResult reads it back when no URI is returned. Request code 1 is used.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(AttachmentPaths.externalRoot,
                "youni_camera.jpg")));
        AppContext.putPreference("temp_youni_call_activity", String.valueOf(1));
        List<ResolveInfo> cameraApps = getPackageManager().queryIntentActivities(intent, 0);
        // If no activity can handle the capture intent, only a toast is shown.
        if (cameraApps == null || cameraApps.size() == 0) {
            Toast.makeText(this, R.string.no_available_app, Toast.LENGTH_SHORT).show();
        } else {

        	startActivityForResult(intent, 1);
        }
    }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 gallery, 1 and 15 camera, 2 image removed in the selector.
        switch (requestCode) {
            // gallery
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                    	inputView.loadImageAsync(uri);
                    }
                }
                break;
            // camera
            case 1:
            case 15:
                if (resultCode == RESULT_OK) {
                    // When the camera result carries no URI, the fixed output file is loaded, but
                    // only if it exists.
                    if (data == null || data.getData() == null) {
                        File picture = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
                        if (picture.exists()) {
                        	inputView.loadImageAsync(Uri.fromFile(picture));
                        }
                    } else {
                        Uri uri = data.getData();
                        if (uri != null) {
                        	inputView.loadImageAsync(uri);
                        }
                    }
                }
                break;
            // image removed in the selector
            case 2:
                if (resultCode == RESULT_OK) {
                    // The "delete" extra holds the file path of the image to drop from the input.
                    String filePath = data.getStringExtra("delete");
                    inputView.removeImage(Uri.fromFile(new File(filePath)));
                }
                break;
        }
	 }
	 
	 @Override
	 public void onImagesChanged(){
		 // Shaking is only enabled while no images are attached
		 if(inputView.images.isEmpty()){
			 // Unlike onResume, this registers or removes the accelerometer listener whatever the
			 // action mode.
			 sensorManager.registerListener(this,
					   sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					   SensorManager.SENSOR_DELAY_NORMAL);
		 }else{
			 sensorManager.unregisterListener(this);
		 }
	 }
	 
	/**
	 * Uploads a snapshot of the attached images one at a time and reports through handler: 0 when
	 * all succeed, 1 on failure, and 2 for progress from containsTask. The fields below are
	 * written by run and uploadImage and read in the progress callback on the same thread.
	 */
	private class ImageUploadThread extends Thread implements UploadRequestBody.ProgressListener {
		long totalBytes;
		int imageIndex;
		String uploadId;
		int imageCount;
		private List<Uri> uris;
		int lastProgress = -1;

		public ImageUploadThread(List<Uri> uris) {
			// The list is copied, so images added or removed during the upload don't change what
			// this thread sends.
			this.uris = new ArrayList<Uri>(uris);
		}
		

		@Override
		public void run() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Sends failure message 1 when the active network is reported unavailable; the upload
			// loop below still runs and sends its own result afterwards.
			if (cm.getActiveNetworkInfo() != null && !cm.getActiveNetworkInfo().isAvailable()) {
				handler.sendEmptyMessage(1);
			}
			imagesList.clear();
			// uploadId is shared by every image of one send as its "uuid". imageCount is 1 when
			// more than one image is sent and 0 otherwise, and goes out as "multiple".
			uploadId = String.valueOf(System.currentTimeMillis());
			imageCount = uris.size() > 1 ? 1 : 0;
			imageIndex = 0;
			lastProgress = -1;
			for (Uri uri : uris) {
				// Each image gets up to 3 attempts, with a 1 s sleep after each failed attempt,
				// including the last one. imageIndex advances after each image whether it
				// succeeded or not.
				for (int i = 0; i < 3; i++) {
					Attachment att = uploadImage(uri);
					if (att != null) {
						imagesList.add(att);
						break;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				imageIndex++;
			}
			// Success needs one attachment per URI. Example: 3 images with one failing all
			// attempts gives size 2, so message 1 is sent and nothing is published.
			if (imagesList.size() == uris.size()) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
			
		}
		
        private boolean isInsideAppData(File file) {
            try {
                // Canonical paths resolve ".." and symbolic links before the prefix test. The test
                // matches the data directory itself or anything below it. If a path can't be
                // resolved, the IOException branch returns true, so the file is refused.
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                String target = file.getCanonicalPath();
                return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }

        private String queryImagePath(Uri uri) {
            // Returns the MediaStore DATA column of the first row, or null when there is no cursor
            // or no row.
            String imagePath = null;
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(columnIndex);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return imagePath;
        }
		

		private Attachment uploadImage(Uri uri) {
            // Prefers the media store path and falls back to the URI's own path. A null path, or
            // one inside the app's data directory, returns null, which run counts as a failed
            // attempt.
            final String fileUri = uri.getPath();
            String path = queryImagePath(uri);
            if (path == null) {
                path = fileUri;
            }
            if (path == null || isInsideAppData(new File(path))) {
                return null;
            }
			// 30 s connect and read timeouts. A new client is built for each attempt and shut down
			// in the finally block, including on early returns.
			final int timeout = 30000;
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			HttpClient httpClient = new DefaultHttpClient(httpParams);

			BasicHttpContext localContext = new BasicHttpContext();
			HttpPost postQuery = new HttpPost("http://media.service.example//media/query/image");
			HttpPost postImage = new HttpPost("http://media.service.example/media/isay/image");

            // Phone and account are encrypted the same way as encodeWithAppLabel, but getBytes()
            // here uses the platform default charset.
            String phone = "";
            String myPhoneNumber = AccountUtils.getSelfPhoneNumber();
            if (myPhoneNumber != null && !TextUtils.isEmpty(myPhoneNumber)) {
                phone = CryptoUtils.encodeToString(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), myPhoneNumber.getBytes()));
            }

            String sdid = "";
            String sdidOrig = AccountUtils.getNumAccount();
            if (sdidOrig != null && !TextUtils.isEmpty(sdidOrig)) {
                sdid = CryptoUtils.encodeToString(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), sdidOrig.getBytes()));
            }

			File file = new File(path);
			// The file's MD5 is sent to the query endpoint first. If the server already knows the
			// image, its URLs are reused and the multipart upload is skipped.
			String md5 = Md5Util.md5File(file);

            String imageType = "jpg";
            String fileName = file.getName();
            try {
                // Takes the text after the last dot, e.g. "IMG_1.jpeg" gives "jpeg". With no dot,
                // lastIndexOf gives -1 and -1 + 1 = 0, so the whole name is used.
                imageType = fileName.substring(fileName.lastIndexOf(".") + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

			// A first estimate for progress; it is replaced below by the real multipart length
			// before the upload starts.
			this.totalBytes = file.length() + 700;
			try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("v", "0.0.1"));
                nameValuePairs.add(new BasicNameValuePair("sdid", sdid));
                nameValuePairs.add(new BasicNameValuePair("phone", phone));
                nameValuePairs.add(new BasicNameValuePair("md5", md5));
                try {
                    postQuery.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
                    org.apache.http.HttpResponse response = httpClient.execute(postQuery);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String json = EntityUtils.toString(response.getEntity(), "utf-8");
                        JSONObject jsonobject = new JSONObject(json);
                        int err = jsonobject.getInt("errorCode");
                        if (err == 0) {
                            Attachment attachment = new Attachment();
                            JSONObject imageJson = jsonobject.getJSONObject("image");
                            // The thumbnail URL is stored in the attachment's type field. Both
                            // URLs must be non-empty to skip the upload; otherwise the code falls
                            // through to the full upload.
                            attachment.url = imageJson.getString("shortUrl");
                            attachment.type = imageJson.getString("thumbnailUrl");
                            if (!TextUtils.isEmpty(attachment.url) && !TextUtils.isEmpty(attachment.type)) {
                                return attachment;
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This thread is the body's progress listener, so containsTask is called as bytes
                // are written.
                UploadRequestBody body = new UploadRequestBody(this);
				try {
                    body.addPart("v", new org.apache.http.entity.mime.content.StringBody("0.0.1"));
                    body.addPart("sdid", new org.apache.http.entity.mime.content.StringBody(sdid));
                    body.addPart("phone", new org.apache.http.entity.mime.content.StringBody(phone));
					body.addPart("uuid", new org.apache.http.entity.mime.content.StringBody(uploadId));
					body.addPart("multiple", new org.apache.http.entity.mime.content.StringBody(String.valueOf(imageCount)));
                    body.addPart("md5", new org.apache.http.entity.mime.content.StringBody(md5));
                    body.addPart("imageType", new org.apache.http.entity.mime.content.StringBody(imageType));
					body.addPart("image", new org.apache.http.entity.mime.content.FileBody(new File(path)));
					totalBytes = body.getContentLength();
					postImage.setEntity(body);
					org.apache.http.HttpResponse response = httpClient.execute(postImage, localContext);
					// A 200 reply with a non-zero errorCode returns null at once. A non-200 status
					// or a caught exception falls through to the null at the end.
					if (response.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(response.getEntity());
						JSONObject jsonobject = new JSONObject(result);
						int err = jsonobject.getInt("errorCode");
						if (err == 0) {							
							JSONObject imageJson = jsonobject.getJSONObject("image");
							String shortUrl = imageJson.getString("shortUrl");
							String thumbnailUrl = imageJson.getString("thumbnailUrl");

							Attachment attachment = new Attachment();
							attachment.url = shortUrl;
							attachment.type = thumbnailUrl;
							return attachment;
						}
						return null;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

		@Override
		public void containsTask(long pos) {
			// Converts bytes written into a percentage and posts only when the whole percent
			// changes. Example: totalBytes 2000 and pos 500 give 25; arg1 is the 1-based image
			// number, and arg2 is capped at 100 if pos goes past totalBytes.
			if (this.totalBytes != 0) {
				int progress = (int)(pos * 100 / this.totalBytes);
				if (lastProgress != progress) {
					lastProgress = progress;
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg1 = imageIndex + 1;
					if (pos > this.totalBytes) {
						msg.arg2 = 100;
					} else {
						msg.arg2 = (int)(pos * 100 / this.totalBytes);
					}
					msg.sendToTarget();
				}
			}
		}
	}

	/**
	 * Set up in onCreate; imagesList is filled by ImageUploadThread and read by UploadHandler, and
	 * messageId is only echoed back in the reply result.
	 */
	private ArrayList<Attachment> imagesList;
	private UploadHandler handler;
	private String messageId;

	// what: 0 upload finished, 1 network error, 2 progress
	private final class UploadHandler extends Handler {

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// The handler is created in onCreate on the main thread, so these cases run on the UI
			// thread even though the upload thread posts them.
			switch (msg.what) {
			case 0:
				String tag = TAG;
				String logMessage = "UPLOAD_FINISH, imagesList.size=" + imagesList.size();
				DebugLog.logDebug();
				// Publishes the collected attachments. The text is read now, after the uploads,
				// not when send was tapped.
				ImagePostRequest postRequest = new ImagePostRequest();
				postRequest.setContent(inputView.getText());
				postRequest.setImages(imagesList);
				ApiRequests.publishFeed(postRequest, uploadListener, null, AppContext.getInstance());
				break;
			case 1:
				// Upload failure closes the dialog, shows the network toast and allows another
				// send.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(ZyzyEditActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
				canSubmit = true;
				break;
			case 2:
				int imageIndex = msg.arg1;
				int progress = msg.arg2;
				break;
			}
		}

	};
	
	/**
	 * Shared by text-only and image posts. onError only allows another send; the progress dialog
	 * is closed only in onResponse.
	 */
	HttpCallback<ImagePostRequest, FeedCreateResponse> uploadListener = new HttpCallback<ImagePostRequest, FeedCreateResponse>() {
		@Override
		public void onError(Exception exception, String action) {
			canSubmit = true;
		}
		
		@Override
		public void onResponse(
        		HttpRequest<ImagePostRequest> request,
        		HttpResponse<FeedCreateResponse> response) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			final ImagePostRequest postRequest = request.getMessage();
			// Each listed body length allows another send, and only 3 also shows a toast. Any
			// other length goes to default, where the parsed message is checked.
			switch (response.getBodyLength()) {
				case 1:
				case 8:
					canSubmit = true;
					break;
				case 3:
					Toast.makeText(ZyzyEditActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
					canSubmit = true;
					break;
				case 4:
					canSubmit = true;
					break;
				case 7:
					canSubmit = true;
					break;
				case 9:
					canSubmit = true;
					break;
				default:
					final FeedCreateResponse r = response.getMessage();
					if (r != null) {
						// Result 0 stores the post and finishes, and result 1 allows another send.
						// Any other result code leaves canSubmit unchanged.
						switch (r.getResultCode()) {
							case 0:
								final ContentValues values = new ContentValues();
								final String serverId = r.getFeedId();
								final String body = postRequest.getContent();
								final long date = r.getTimestamp();
								final int imageCount = postRequest.getImages().size();
								values.put("server_id", r.getFeedId());
								values.put("body", postRequest.getContent());								
								values.put("phone_number", AccountUtils.getSelfPhoneNumber());
								values.put("date", r.getTimestamp());
								// The provider insert, feed notification and file renames run off
								// the UI thread; the final steps return to it through
								// runOnUiThread.
								Thread feedInsertThread = new Thread() {
									public void run() {
										AppContext.getInstance().getContentResolver().insert(YouniContracts.ZiyanziyuTable.uri, values);
										FeedHelper.notifyFeed(serverId, body, imageCount, date);
										
										// rename the uploaded images after the md5 of the feed id
										String md5 = Md5Util.md5(serverId);
										for(int i=0;i<inputView.images.size();i++){
											String imagePath = inputView.images.get(i).getPath();
											File image = new File(imagePath);
											String fileExtension = "";
                                            try {
                                                fileExtension = imagePath.substring(imagePath.lastIndexOf("."));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
											image.renameTo(new File(image.getParent(),md5+"_"+i+fileExtension));
										}
										runOnUiThread(new Runnable(){
											@Override
											public void run(){
												// Marks success for the caller, clears the saved
												// draft and broadcasts a refresh for the user's own
												// node; the "image" extra is only added when images
												// were posted.
												ZyzyEditActivity.this.setResult(RESULT_OK);
												SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZyzyEditActivity.this);
												SharedPreferences.Editor editor = prefs.edit();
												editor.putString("zyzy_default_words", "");
												editor.commit();
												canSubmit = true;
												finish();
												Intent intent = new Intent("refresh_ziyanziyu_list_action");
									            intent.putExtra("node", AccountUtils.getSelfPhoneNumber());
									            if(imageCount > 0){
									            	intent.putExtra("image", true);
									            }
									            AppContext.getInstance().sendBroadcast(intent);											
			                                }
										});
									}
								};
								feedInsertThread.start();
								break;
							case 1:
								canSubmit = true;
								break;
						}
					} else {
						canSubmit = true;
						if (response.getBodyLength() == 6) {
							Toast.makeText(ZyzyEditActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
						}
					}
					break;
			}
		}
	};

	/**
	 * Handles the reply comment response. onError only allows another send; the progress dialog is
	 * closed only in onResponse.
	 */
	HttpCallback<FeedCommentRequest, CommentResponse> publishListener = new HttpCallback<FeedCommentRequest, CommentResponse>() {

		@Override
		public void onError(Exception exception, String action) {
			canSubmit = true;
		}

		@Override
		public void onResponse(HttpRequest<FeedCommentRequest> request,
				HttpResponse<CommentResponse> response) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			final FeedCommentRequest r = request.getMessage();
			// These body lengths only allow another send, with no toast in this listener.
			switch (response.getBodyLength()) {
			case 1:
			case 3:
			case 8:
				canSubmit = true;
				break;
			case 4:
				canSubmit = true;
				break;
			case 7:
				canSubmit = true;
				break;
			case 9:
				canSubmit = true;
				break;
			default:
				final CommentResponse resp = response.getMessage();
				if (resp != null) {
					switch (resp.getResultCode()) {
					// This server result code shows the comment-deleted message and leaves the
					// activity open.
					case -10003001:
						Toast.makeText(ZyzyEditActivity.this,
								R.string.publish_feed_comment_deleted, Toast.LENGTH_SHORT)
								.show();
						break;
					case 0:
						// Stores the comment linked to its feed, with the reply target and type
						// taken from the sent request.
						final ContentValues values = new ContentValues();
						values.put("ziyanziyu_server_id",
								r.getFeedId());
						values.put("server_id",
								resp.getCommentId());
						values.put("body", r.getContent());
						values.put("phone_number",
								AccountUtils.getSelfPhoneNumber());
						values.put("reply_to", r.getToNode());
						values.put("type", r.getType());
						values.put("date",
								resp.getTimestamp());
						final int commentCount = resp.getCommentCount();
						final int praiseCount = resp.getPraiseCount();
						final boolean isPraised = resp.isPraised();
						Thread inserThread = new Thread() {
							public void run() {
								// 将数据存入数据库
								AppContext.getInstance()
										.getContentResolver()
										.insert(YouniContracts.CommentsTable.uri, values);
								// return the updated counts to the caller
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										
										// Returns the updated comment and praise counts, plus the
										// message and feed ids from the launch intent, so the
										// caller can refresh without a new request.
										Intent intent = new Intent();
										intent.putExtra("message_id", messageId);
										intent.putExtra("feed_id", feedId);
										intent.putExtra("comment_count",commentCount);
										intent.putExtra("praise_count",praiseCount);
										intent.putExtra("praised", isPraised);
										ZyzyEditActivity.this.setResult(RESULT_OK, intent);
										finish();
										
									}
								});
							}
						};
						inserThread.start();
						break;
					default:
						break;
					}
				} else if (response.getBodyLength() == 6) {
					Toast.makeText(ZyzyEditActivity.this,
							R.string.network_exception, Toast.LENGTH_SHORT)
							.show();
				} else if (response.getBodyLength() == 3) {
					Toast.makeText(ZyzyEditActivity.this,
							R.string.network_exception, Toast.LENGTH_SHORT)
							.show();
				}
				// Reached from every default-branch case, including success, where the background
				// insert finishes the activity later.
				canSubmit = true;
				break;
			}
		}
	};

}
