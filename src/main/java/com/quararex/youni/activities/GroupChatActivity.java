/*
 * Hosts a group conversation. The activity owns one GroupChatFragment and passes most calls,
 * including the ChatListCallback methods, straight to it. It also runs a two-way zoom animation.
 * showImage grows a tapped thumbnail to full screen over a dimming black layer while it shrinks
 * the chat root, then opens NewPlayImageActivity with request code 81. onActivityResult plays that
 * transition backwards from a float array that showImage left in the image view's tag. The
 * activity also rebroadcasts touch events once gestures are enabled, shows a fragment listing
 * failed messages, and builds the network and location-settings dialogs.
 */
package com.quararex.youni.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.quararex.youni.R;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.chat.GroupChatFailMsgFragment;
import com.quararex.youni.chat.GroupChatFragment;
import com.quararex.youni.chat.LeftSlideLayout;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.chat.FrameLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.playimage.NewPlayImageActivity;
import com.quararex.youni.utils.BitmapUtils2;

import java.io.File;
import java.util.List;

public class GroupChatActivity extends FragmentActivity implements
		LeftSlideLayout.SlideCallback, ChatListCallback {

	protected int pendingRequest = -1;
	public int screenWidth;
	public int screenHeight;
	public boolean hasPendingAnimation;
	public boolean visibleFlag = false;
	private static final String TAG = GroupChatActivity.class.getSimpleName();
	/**
	 * Created or recovered in onCreate. Nearly every public method forwards to it, so they all
	 * expect onCreate to have run first.
	 */
	private GroupChatFragment fragment;

	private FrameLayoutThatDetectsSoftKeyboard keyboardLayout;

	@Override
	public void onBackPressed() {
			// The fragment gets the first chance to consume the back key. Default back handling
			// runs only when it returns false.
			if(!fragment.handleBackPressed())
				// 没处理好返回
				super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the keyboard hidden on entry, and makes the window resize rather than pan when the
		// keyboard opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.activity_group_chat);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// After a configuration change the fragment manager restores the fragment under this tag,
		// so it is looked up first. Adding a new one every time would stack two chat fragments in
		// R.id.content.
		fragment = (GroupChatFragment) fm.findFragmentByTag(GroupChatFragment.class.getSimpleName());
		if (fragment == null) {
			fragment = GroupChatFragment.newInstance();
			ft.add(R.id.content, fragment, GroupChatFragment.class.getSimpleName());
		}else if(fragment.isDetached()){
			ft.attach(fragment);
		}
		
		keyboardLayout = (FrameLayoutThatDetectsSoftKeyboard) findViewById(R.id.content);
		// The listener is the fragment object itself, set before commit. The object already exists
		// even though the transaction has not run yet.
		keyboardLayout.setListener(fragment);
		
		ft.commit();

		// Screen size is read only here. showImage and onActivityResult derive every animation
		// target from these pixel sizes.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the current-activity record only when the activity is leaving for good. A pause
		// caused by another activity on top, such as the image viewer, leaves it in place.
		if (isFinishing())
			ActivityStack.clearCurrentActivity();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}

	/**
	 * 该页面回前面，可以用来对某些操作进行响应
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from any launched activity switches gesture broadcasting off until
		// enableGestures is called again.
		gestureEnabled = false;

		// 81 is the request code showImage uses to open NewPlayImageActivity. Every other request
		// code goes to the fragment in the else branch.
		if (requestCode == 81) {
			// Uses the same API gate as the animated path in showImage, so the view property
			// setters used below are available.
			if (Build.VERSION.SDK_INT >= 14) {
				// With isfirst set, the transition is animated back. Otherwise the chat root and
				// the overlay are reset at once.
				if (data != null && data.getBooleanExtra("isfirst", false)) {
					// values stored by showImage when the image was opened
					final float[] records = (float[]) (detailImage.getTag());
					// Each value is used below by its position, not by its name. In showImage's
					// order, indices 0 to 3 hold the image view's full-screen X, Y and scales (0,
					// 0, 1, 1), and 4 to 7 the centred content matrix. Indices 8 to 11 hold the
					// thumbnail's screen position and size fraction, and 12 to 15 the fit matrix.
					final float scale_x_0 = records[0];
					final float scale_y_0 = records[1];
					final float alpha_0 = records[2];
					final float root_alpha_0 = records[3];
					final float root_trans_x_0 = records[4];
					final float root_trans_y_0 = records[5];
					final float root_scale_x_0 = records[6];
					final float root_scale_y_0 = records[7];
					final float x_0 = records[8];
					final float y_0 = records[9];
					final float scale_x_1 = records[10];
					final float scale_y_1 = records[11];
					final float trans_x_1 = records[12];
					final float trans_y_1 = records[13];
					final float root_scale_x_1 = records[14];
					final float root_scale_y_1 = records[15];

					final View black = findViewById(R.id.black);
					final View root = findViewById(R.id.root);
					
					// The status bar height is estimated as 25 dp and rounded: a density of 3.0
					// gives 75.5, which the cast turns into 75 px.
					final int statusBarHeight = (int) (getResources().getDisplayMetrics().density * 25 + 0.5f);
					
					final Matrix scaleMtx = new Matrix();
					float[] values = new float[9];
					
					// The same 0.96 shrink about the centre that showImage applied to the chat
					// root, recomputed here as the starting point for returning the root to scale
					// 1.
					scaleMtx.postScale(0.96f, 0.96f, screenWidth/2, (screenHeight - statusBarHeight)/2);
					scaleMtx.getValues(values);

					final float root_trans_x_1 = values[Matrix.MTRANS_X]/values[Matrix.MPERSP_2];
					final float root_trans_y_1 = values[Matrix.MTRANS_Y]/values[Matrix.MPERSP_2];
					final float root_target_scale_x_1 = values[Matrix.MSCALE_X];
					final float root_target_scale_y_1 = values[Matrix.MSCALE_Y];
					
					// The black layer starts fully opaque because the opening animation ended
					// there.
					black.setVisibility(View.VISIBLE);
					black.setAlpha(1.0f);
					
					final DecelerateInterpolator interpolator = new DecelerateInterpolator();
					// -1 marks the first frame. The runnable stamps the start time then, so the
					// 200 ms post delay is not counted as animation time.
					animStartTime = -1l;
					detailImage.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (animStartTime == -1l) {
								animStartTime = System.currentTimeMillis();
							}
							
							// Progress runs from 0 to 1 over 200 ms and is clamped, so a late
							// frame lands exactly on the end state.
							float time = (System.currentTimeMillis() - animStartTime) / 200f;
							if (time > 1.0f) {
								time = 1.0f;
							}
							
							// DecelerateInterpolator eases out: with the default factor, a time of
							// 0.5 gives 0.75.
							float interpolatePercentage = interpolator.getInterpolation(time);
							
							// The content matrix moves from records 6–7 and 4–5 (the centred
							// full-screen fit) to records 14–15 and 12–13 (the fit matrix
							// showImage started from), which reverses the opening.
							float scale_x = root_scale_x_0+(root_scale_x_1-root_scale_x_0)*interpolatePercentage;
							float scale_y = root_scale_y_0+(root_scale_y_1-root_scale_y_0)*interpolatePercentage;
							float trans_x = root_trans_x_0+(trans_x_1-root_trans_x_0)*interpolatePercentage;
							float trans_y = root_trans_y_0+(trans_y_1-root_trans_y_0)*interpolatePercentage;
							float alpha = (1.0f-interpolatePercentage)*1.0f;
							
							float root_trans_x = root_trans_x_1+(0-root_trans_x_1)*interpolatePercentage;
							float root_trans_y = root_trans_y_1+(0-root_trans_y_1)*interpolatePercentage;
							float root_scale_x = root_target_scale_x_1+(1-root_target_scale_x_1)*interpolatePercentage;
							float root_scale_y = root_target_scale_y_1+(1-root_target_scale_y_1)*interpolatePercentage;
							
							// The view itself goes from (0, 0) and scale 1 back to the thumbnail's
							// position and size fraction. showImage set the pivots to 0, so
							// scaling keeps the top-left corner fixed.
							detailImage.setX(scale_x_0+(x_0-scale_x_0)*interpolatePercentage);
							detailImage.setY(scale_y_0+(y_0-scale_y_0)*interpolatePercentage);
							detailImage.setScaleX(alpha_0+(scale_x_1-alpha_0)*interpolatePercentage);
							detailImage.setScaleY(root_alpha_0+(scale_y_1-root_alpha_0)*interpolatePercentage);
							
							// The scale is applied first and the translation after it, so the
							// translation is in screen pixels and is not scaled.
							scaleMtx.reset();
							scaleMtx.postScale(scale_x, scale_y, 0, 0);
							scaleMtx.postTranslate(trans_x, trans_y);
							
							detailImage.setImageMatrix(scaleMtx);
							
							black.setAlpha(alpha);
							root.setX(root_trans_x);
							root.setY(root_trans_y);
							root.setScaleX(root_scale_x);
							root.setScaleY(root_scale_y);
							
							// Reposts itself for the next frame until progress reaches 1. The
							// final frame hides the image view and the black layer.
							if (time < 1.0f) {
								detailImage.post(this);
							} else {
								detailImage.setVisibility(View.GONE);
								black.setVisibility(View.INVISIBLE);
							}
							
						}
					}, 200);
					
				} else {
					// Without the animation, the state showImage left behind is undone directly:
					// the root goes back to identity, and the image and black layer are hidden.
					View black = findViewById(R.id.black);
					View rootScrollView = findViewById(R.id.root);
					ImageView detailImage = (ImageView) findViewById(R.id.image_content_detail);
					
					rootScrollView.setX(0);
					rootScrollView.setY(0);
					rootScrollView.setScaleX(1.0f);
					rootScrollView.setScaleY(1.0f);
					
					detailImage.setVisibility(View.GONE);
					black.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// Any other request code is handed to the fragment to handle.
			fragment.onActivityResult(requestCode, resultCode, data);
		}

	}

	public String getIdentifyNumber(){
		return fragment.getIdentifyNumber();
	}
	
	public long getThreadId(){
		return fragment.getThreadId();
	}
	
	@Override
	public boolean isShowingThread(long threadID) {
		// The answer is whatever the fragment's loadThread returns for that thread.
		return fragment.loadThread(threadID);
	}

	public static void resetCounters() {

	}

	public static void clearCache() {

	}

	public String getAddressString(){
		return fragment.getConversation().getAddress().toString();
	}

	@Override
	public String getMessageProtocol(long threadID) {
		return fragment.getMessageProtocol(threadID);
	}
	
	@Override
	public void closeMultiImageView(){
		// Closing the multi-image view only asks the fragment to refresh its list, the same as
		// reloadChat.
		fragment.notifyListChanged();
	}

	@Override
	public boolean isBusy() {
		// Busy is the inverse of the fragment's slide permission, so this and isSlideAllowed
		// always agree.
		return !fragment.isSlideAllowed();
	}

	/** The group screen has no batch mode: selection, batch delete and resend are the history's. */
	@Override
	public boolean isSelectionMode() {
		return false;
	}

	@Override
	public void deleteCheckedMessages(int box) {
	}

	@Override
	public void deleteSelectedMessage() {
	}

	@Override
	public void resendMessage(boolean sms) {
	}

	@Override
	public void handleCommand(int command) {
	}
	
	public void sendMessage(int position, String path, String path_video, int size){
		fragment.sendMessage( position,  path,  path_video,  0);
	}
	public void notifyFragment(int type) {
		fragment.onNotify(0);
	}
	public void sendText(String mSmsBody, String mailMode, int size){
		fragment.sendText( mSmsBody,  mailMode,  0);
		return ;
	}

	@Override
	public ListAdapter getListAdapter(){
		return fragment.listAdapter;
	}

	public static void finishScrollingIssued() {
		
	}
	
	/**
	 * Off by default and reset in onActivityResult. Only enableGestures turns it on.
	 */
	private boolean gestureEnabled = false;
	public void enableGestures(){
		gestureEnabled = true;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch event is broadcast with its action and coordinates and is then still
		// dispatched as usual, so the broadcast never consumes it.
		if(gestureEnabled){
			Intent intent = new Intent("com.quararex.youni.basegesture");
			intent.putExtra("action", ev.getAction());
			intent.putExtra("x", ev.getX());
			intent.putExtra("y", ev.getY());
			sendBroadcast(intent);
			// An up event is scheduled for a second broadcast 500 ms later. Its coordinates are
			// cut to int so they fit the message's arg1 and arg2.
			if(ev.getAction() == MotionEvent.ACTION_UP){
				Message msg = gestureHandler.obtainMessage(0, (int)ev.getX(), (int)ev.getY());
				gestureHandler.sendMessageDelayed(msg, 500);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	// Broadcasts the up event once more, a while after the finger was lifted
	private Handler gestureHandler = new Handler(){
		// The handler is built on the thread that constructs the activity, so this runs on the
		// main thread. The int arguments are turned back into floats to match the extras sent from
		// dispatchTouchEvent.
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent("com.quararex.youni.basegesture");
			intent.putExtra("action", MotionEvent.ACTION_UP);
			intent.putExtra("x", (float)msg.arg1);
			intent.putExtra("y", (float)msg.arg2);
			sendBroadcast(intent);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is reported to the fragment first. The return value is the default one.
		fragment.onActivityKeyDown();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onScrollRequested(boolean needScroll) {
		
	}

	@Override
	public void onSlideStateChanged(int i) {
		
	}
	
	@Override
	public void onSlideFinished() {
		
	}
	
	public void showFailedMessages(String ids, String types){
		// ids and types are parallel comma-separated lists. Only ids whose type entry is exactly
		// "5" are kept, joined again with commas. For example, ids "11,12,13" with types "5,1,5"
		// give "11,13".
		String[] idArray = ids.split(",");
        String[] typeArray = types.split(",");
        
        StringBuilder sb = new StringBuilder();
        // Stays false until the first id is written, so commas go between ids but never before the
        // first one.
        boolean ishasaddsplit = false;
        for (int i = 0; i < typeArray.length; i++) {
        	if(typeArray[i].equals("5")){
        		if(ishasaddsplit){
        			sb.append(",");
        		}else{
        			ishasaddsplit = true;
        		}
        		sb.append(idArray[i]);
        	} 
        }
            
        // When no id matches, nothing happens: no fragment is shown and the flags keep their
        // values.
        if(TextUtils.isEmpty(sb)){
        } else {
        	// The filtered ids and the fragment's groupInfo go to the new fragment, which replaces
        	// the chat fragment in R.id.content. The back stack entry lets the back key return to
        	// the chat.
        	GroupChatFailMsgFragment failMsgFragment = GroupChatFailMsgFragment.newInstance(sb.toString(), fragment.groupInfo);
        	
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		 // Replace whatever is in the fragment_container view with this fragment,
		    // and add the transaction to the back stack so the user can navigate back
		    ft.replace(R.id.content, failMsgFragment);
		    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		    ft.addToBackStack(null);
		    
		    // Commit the transaction
		    ft.commit();
		    
		    // These flags on the chat fragment are set after commit and are read by the fragment,
		    // not by this activity.
		    fragment.showingFailMsg = true;
		    fragment.pendingRefresh = true;
        }
	}

	@Override
	public boolean isSlideAllowed() {
		return fragment.isSlideAllowed();
	}

	public String[] getValues() {
		return fragment.getValues();
	}

	public void setFragmentText(String mSmsBody) {
		fragment.setInputText(mSmsBody);
	}
	
	/**
	 * Set by showImage on the animated path. onActivityResult reads it again and takes the float
	 * array from its tag.
	 */
	ImageView detailImage;
	/**
	 * Shared by the opening and closing runnables. A value of -1 means the next frame starts the
	 * clock.
	 */
	long animStartTime = -1l;
	public void showImage(final View view, final String name, final String mimeType, boolean animation){
		// The animated path needs API 14 and a request from the caller. Otherwise the viewer opens
		// at once with its own enter animation.
		if (animation && Build.VERSION.SDK_INT >= 14) {
			int[] location = new int[2];
			// Screen coordinates of the tapped view. The Y value has the estimated status bar
			// height taken off so it lines up with the full-screen image view.
			view.getLocationOnScreen(location);
			
			final View black = findViewById(R.id.black);
			detailImage = (ImageView) findViewById(R.id.image_content_detail);
			
			
			final int statusBarHeight = (int) (getResources().getDisplayMetrics().density * 25 + 0.5f);
			final float x_0 = location[0];
			final float y_0 = location[1]-statusBarHeight;
			
			// The fraction of the full-screen view that the thumbnail covers. For example, a 270
			// px wide view on a 1080 px screen gives 0.25, so the image view starts at thumbnail
			// size.
			final float scale_x_0 = 1.0f*view.getWidth()/screenWidth;
			final float scale_y_0 = 1.0f*view.getHeight()/(screenHeight-statusBarHeight);
			
			Bitmap image = null;
			String file_path = null;
			
			// The full attachment is preferred and the thumbnail is the fallback. When neither
			// file exists, no bitmap is loaded.
			if(new File(AttachmentPaths.attachmentImageDir, name).exists()){
				file_path = new File(AttachmentPaths.attachmentImageDir, name).getAbsolutePath();
				image = BitmapUtils2.decodeSampledBitmap(GroupChatActivity.this, 640000, Uri.fromFile(new File(AttachmentPaths.attachmentImageDir, name)));
			}else if(new File(AttachmentPaths.thumbnailDir, name).exists()){
				file_path = new File(AttachmentPaths.thumbnailDir, name).getAbsolutePath();
				image = BitmapUtils2.decodeSampledBitmap(GroupChatActivity.this, 640000, Uri.fromFile(new File(AttachmentPaths.thumbnailDir, name)));
			}
			
			if(image != null ){
				// Rotates by the EXIF angle so the zoomed image is shown upright.
				int mExifRotation = BitmapUtils2.readExifRotation(file_path);
				if(mExifRotation != 0){
					Matrix matrix = new Matrix();
					matrix.postRotate(mExifRotation);
					
					Bitmap dstBmp = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
							image.getHeight(), matrix, true);
					// createBitmap can return the source bitmap itself, so the old one is recycled
					// only when a new bitmap came back.
					if (dstBmp != null && !dstBmp.equals(image)) {
						image.recycle();
						image = dstBmp;
					}
				}
			}
			
			// Without a bitmap the method returns before any view is changed, and the viewer is
			// not opened.
			if(image == null) return ;
			
			detailImage.setImageBitmap(image);
			detailImage.setVisibility(View.VISIBLE);
			// The pivot sits at the top-left, so setX, setY and the scales line up with the
			// thumbnail's corner.
			detailImage.setPivotX(0);
			detailImage.setPivotY(0);
			detailImage.setScaleX(scale_x_0);
			detailImage.setScaleY(scale_y_0);
			detailImage.setX(x_0);
			detailImage.setY(y_0);
			detailImage.setScaleType(ImageView.ScaleType.MATRIX);
			
			// The starting content matrix comes from BitmapUtils2. Its translate and scale values
			// are where the in-image interpolation begins.
			Matrix matrix = BitmapUtils2.createFitMatrix(image, screenWidth, screenHeight-statusBarHeight, view.getWidth(), view.getHeight());
			detailImage.setImageMatrix(matrix);
			
			final Matrix scaleMtx = new Matrix();
			float[] values = new float[9];
			
			matrix.getValues(values);
			
			// Dividing by MPERSP_2 gives the plain translation, since that term is 1 for an affine
			// matrix.
			final float trans_x_0 = values[Matrix.MTRANS_X]/values[Matrix.MPERSP_2];
			final float trans_y_0 = values[Matrix.MTRANS_Y]/values[Matrix.MPERSP_2];
			final float scale_x_0_1 = values[Matrix.MSCALE_X];
			final float scale_y_0_1 = values[Matrix.MSCALE_Y];
			
			// The end content matrix centres the bitmap and then scales it evenly about the screen
			// centre by the smaller ratio, so the whole image fits. With 1080 x 1845 usable px and
			// a 640 x 480 bitmap, the ratios are 1.6875 and 3.84375, so 1.6875 is used and the
			// width fills the screen.
			scaleMtx.postTranslate((screenWidth-image.getWidth())/2, (screenHeight-statusBarHeight-image.getHeight())/2);
			
			float scale_x_1 = 1.0f*screenWidth/image.getWidth();
			float scale_y_1 = 1.0f*(screenHeight - statusBarHeight)/image.getHeight();
			
			float scale_1 = (scale_x_1<scale_y_1)?scale_x_1:scale_y_1;
			
			scaleMtx.postScale(scale_1, scale_1, screenWidth/2, (screenHeight - statusBarHeight)/2);
			
			scaleMtx.getValues(values);

			final float trans_x_2 = values[Matrix.MTRANS_X]/values[Matrix.MPERSP_2];
			final float trans_y_2 = values[Matrix.MTRANS_Y]/values[Matrix.MPERSP_2];
			final float scale_x_1_2 = values[Matrix.MSCALE_X];
			final float scale_y_1_2 = values[Matrix.MSCALE_Y];
			
			// The black layer fades in from fully transparent.
			black.setAlpha(0.0f);
			black.setVisibility(View.VISIBLE);
			View root = findViewById(R.id.root);

			final View finalRoot = root;
			
			// The matrix is reset and shrunk by 4% about the centre. The result is used as the
			// chat root's target, so the conversation recedes slightly behind the image.
			scaleMtx.reset();
			scaleMtx.postScale(0.96f, 0.96f, screenWidth/2, (screenHeight - statusBarHeight)/2);
			
			scaleMtx.getValues(values);

			// For a 0.96 scale about (540, 922), the translations are 21.6 and 36.88 px and both
			// scales are 0.96.
			final float root_trans_x_1 = values[Matrix.MTRANS_X]/values[Matrix.MPERSP_2];
			final float root_trans_y_1 = values[Matrix.MTRANS_Y]/values[Matrix.MPERSP_2];
			final float root_target_scale_x_1 = values[Matrix.MSCALE_X];
			final float root_target_scale_y_1 = values[Matrix.MSCALE_Y];
			
			// read back in onActivityResult for the closing animation
			float[] records = new float[]{
					0.0f,
					0.0f,
					1.0f,
					1.0f,
					
					trans_x_2,
					trans_y_2,
					scale_x_1_2,
					scale_y_1_2,
					
					x_0,
					y_0,
					scale_x_0,
					scale_y_0,
					
					trans_x_0,
					trans_y_0,
					scale_x_0_1,
					scale_y_0_1
			};
			// The stored order is: the image view's full-screen X, Y and scales; the centred
			// content translation and scale; the thumbnail position and size fraction; then the
			// fit-matrix translation and scale. onActivityResult reads the array by position.
			detailImage.setTag(records);
			
			final DecelerateInterpolator interpolator = new DecelerateInterpolator();
			// Reset so the first frame stamps the start time.
			animStartTime = -1l;
			detailImage.post(new Runnable() {
				
				@Override
				public void run() {
					if (animStartTime == -1l) {
						animStartTime = System.currentTimeMillis();
					}
					
					float time = (System.currentTimeMillis() - animStartTime) / 200f;
					if (time > 1.0f) {
						time = 1.0f;
					}
					
					// On each frame the image view moves from the thumbnail's place and size to
					// (0, 0) at scale 1. The content matrix moves from the fit matrix to the
					// centred one, black fades from 0 to 1, and the root goes from identity to the
					// 0.96 target.
					float interpolatePercentage = interpolator.getInterpolation(time);
					float scale_x = scale_x_0_1+(scale_x_1_2-scale_x_0_1)*interpolatePercentage;
					float scale_y = scale_y_0_1+(scale_y_1_2-scale_y_0_1)*interpolatePercentage;
					float trans_x = trans_x_0+(trans_x_2-trans_x_0)*interpolatePercentage;
					float trans_y = trans_y_0+(trans_y_2-trans_y_0)*interpolatePercentage;
					float x_root = x_0+(0-x_0)*interpolatePercentage;
					float y_root = y_0+(0-y_0)*interpolatePercentage;
					float x_scale = scale_x_0+(1-scale_x_0)*interpolatePercentage;
					float y_scale = scale_y_0+(1-scale_y_0)*interpolatePercentage;
					
					float alpha = 1.0f*interpolatePercentage;
					
					float root_trans_x = 0+(root_trans_x_1-0)*interpolatePercentage;
					float root_trans_y = 0+(root_trans_y_1-0)*interpolatePercentage;
					// The root scale moves from 1 to the target, where the closing animation
					// starts.
					float root_scale_x = 1.0f+(root_target_scale_x_1-1.0f)*interpolatePercentage;
					float root_scale_y = 1.0f+(root_target_scale_y_1-1.0f)*interpolatePercentage;
					
					detailImage.setX(x_root);
					detailImage.setY(y_root);
					detailImage.setScaleX(x_scale);
					detailImage.setScaleY(y_scale);
					scaleMtx.reset();
					scaleMtx.postScale(scale_x, scale_y, 0, 0);
					scaleMtx.postTranslate(trans_x, trans_y);
					
					detailImage.setImageMatrix(scaleMtx);
					
					black.setAlpha(alpha);
					finalRoot.setX(root_trans_x);
					finalRoot.setY(root_trans_y);
					finalRoot.setScaleX(root_scale_x);
					finalRoot.setScaleY(root_scale_y);
					
					// Once the 200 ms are up, the viewer opens with request code 81 and no window
					// transition, taking over from the zoomed frame. Its result comes back through
					// onActivityResult.
					if (time < 1.0f) {
						detailImage.post(this);
					} else {
						Intent intent = new Intent(GroupChatActivity.this, NewPlayImageActivity.class);
						intent.putExtra("short_url", mimeType);
						intent.putExtra("filename", name);
						intent.putExtra("identifyNumber", getIdentifyNumber());
						intent.putExtra("threadId", getThreadId());
						
						startActivityForResult(intent, 81);
						overridePendingTransition(0,
								0);
					} 
					
				}
			});
			
		} else {
			// The non-animated path marks the intent with animation false. It uses the open-enter
			// resource for both the enter and the exit animation.
			Intent intent = new Intent(GroupChatActivity.this, NewPlayImageActivity.class);
			intent.putExtra("short_url", mimeType);
			intent.putExtra("filename", name);
			intent.putExtra("identifyNumber", fragment.getIdentifyNumber());
			intent.putExtra("threadId", fragment.getThreadId());
			intent.putExtra("animation", false);
			
			startActivityForResult(intent, 81);
			overridePendingTransition(
					R.anim.play_image_open_enter,
					R.anim.play_image_open_enter);
		}
	}

	public void sendAttachments(List<Uri> attaches, String match) {
		fragment.sendAttachments(attaches, match, 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// Managed dialog ids: 2 leads to the wireless settings and 3 to the location settings. Any
		// other id returns null.
		switch (id) {
		case 2: {
			dlg = new YNAlertDialog.Builder(this)
			.setTitle(R.string.location_dialog_no_network_service_title)
			.setMessage(R.string.location_dialog_no_network_service_content)
			.setPositiveButton(R.string.location_dialog_no_network_service_btn_set_now,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Closes the dialog and then opens the system wireless settings.
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}

				})
			.setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					}).create();
			break;
		}
		
		case 3: {
			dlg = new YNAlertDialog.Builder(this)
			.setTitle(R.string.location_dialog_no_location_service_title)
			.setMessage(R.string.location_dialog_no_location_service_content)
			.setPositiveButton(R.string.location_dialog_no_location_service_btn_set_now,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}

				})
			.setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					}).create();
			break;
		}
		default:
			break;

		}
		// showDialog creates a managed dialog once per id and reuses it on later calls.
		return dlg;
	}
	
	
	public void showNoNetworkDialog(){
		// Id 2 selects the no-network dialog built in onCreateDialog.
		showDialog(2);
	}

	public void sendMessageWithIds(int size, String path, String caption, int mode) {
		fragment.sendMessageWithIds(size, path, caption, mode);
	}

	public void sendMessageTo(String path, String caption, int mode) {
		fragment.sendMessageTo(path, caption, mode);
	}

	public void clearUnread(int box) {
		fragment.clearUnread(box);
	}

	public void reloadChat() {
		fragment.notifyListChanged();
	}
}
