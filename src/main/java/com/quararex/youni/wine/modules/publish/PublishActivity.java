/*
 * Lets the user compose and publish a feed post made of text plus either up to nine images or one
 * recorded video, with optional location, privacy, reward ("share to pay") and sale-price
 * settings. onCreate reads the launching intent, and onNewIntent does the same later, to preload
 * shared text, images or a video frame. Child activities for picking images, previewing, setting a
 * reward or a sale price and entering a payment password report back through onActivityResult,
 * which updates the shared fields. The publish button either publishes at once or, when a reward
 * is set, first runs requestPayment, the password screen and sendBySdp, and only then publish.
 * publishData packs the fields into a PublishData for PublishManager and finishes the activity;
 * mediaType decides which media buttons work and which branch publishing takes.
 */
package com.quararex.youni.wine.modules.publish;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.SpreadSession;
import com.quararex.qp.api3.PasswordNavigator;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.wallet.CryptoHelper;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.v2.activities.QpSpreadAuthPasswordActivity;
import com.quararex.youni.R;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.multiimage.MultiImageSelectActivity;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.modules.tip.InboxTipManager;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.views.InputText;
import com.quararex.youni.wine.activity.WineRecordingActivity;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.dialog.AlertHelper;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.modules.lbs.LocationHelper;
import com.quararex.youni.wine.modules.publish.data.ForwardRewardData;
import com.quararex.youni.wine.modules.publish.data.LocationData;
import com.quararex.youni.wine.modules.publish.data.MucRecruitData;
import com.quararex.youni.wine.modules.publish.data.PublishData;
import com.quararex.youni.wine.modules.timeline.WineBaseActivity;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;
import com.quararex.youni.wine.modules.timeline.WinePreviewImageActivity;
import com.quararex.youni.wine.modules.timeline.WinePreviewVideoActivity;
import com.quararex.youni.wine.modules.trade.publish.PublishRewardActivity;
import com.quararex.youni.wine.modules.trade.publish.WinePublishSellAcitivity;
import com.quararex.youni.wine.recorder.WineProcessor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PublishActivity extends WineBaseActivity implements
		android.view.View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

	/**
	 * Hidden when private feeds are not supported, and while a location is being requested or
	 * shown; publishData treats the post as hidden only when this view is visible and checked.
	 */
	private CheckedTextView privacyCheck;

	/**
	 * mediaType holds one of these three values; images and video are mutually exclusive, so
	 * loading one kind clears the other.
	 */
	final static int MEDIA_TYPE_NONE = 1;

	final static int MEDIA_TYPE_IMAGE = 2;

	final static int MEDIA_TYPE_VIDEO = 3;

	private int mediaType;

	private GridView imageGrid;

	private ImagePreviewAdapter imageAdapter;

	private View shareToPayLayout;

	private TextView shareToPayText;

	private View soldLayout;

	private TextView soldText;

	/**
	 * Set together with total from the reward activity's result; when both are non-empty, the
	 * publish button goes through payment before publishing.
	 */
	private String price;

	String total;

	/**
	 * Passed to the reward activity and to createForwardReward; the delete-reward dialog resets it
	 * to false.
	 */
	private boolean plus;

	/**
	 * Selects FLOAT_PRICE over FIXED_PRICE for requestPayment and is passed on through
	 * setExtendedPriceType.
	 */
	private boolean random;

	/**
	 * A positive range, like onlyNear, makes the post depend on location: a returned reward
	 * triggers a location request, and turning location off asks for confirmation and clears the
	 * value.
	 */
	private long nearVisibleRange;

	private boolean onlyNear = false;

	/**
	 * Encoded for PublishData as -1 when set and 1 otherwise.
	 */
	private boolean quantityLimit;

	Context context;

	private View priceLineTop;

	private View priceLineMiddle;

	private View priceLineBottom;

	/**
	 * "0" stands for no sale price; the delete-sale dialog restores it, and it is passed as-is to
	 * PublishData and the sell activity.
	 */
	private String soldPrice = "0";

	/**
	 * Created when the intent carries "room_jid". It adds the recruit header and hint, is attached
	 * to the published data, and makes publishData open the main activity after finishing.
	 */
	private MucRecruitData mucRecruitData;

	/**
	 * True when the image came in through ACTION_SEND; a later decode failure then closes the
	 * screen instead of silently dropping the image.
	 */
	private boolean hasSharedImage;

	/**
	 * Decodes the video frame image off the main thread. The activity is held weakly so a pending
	 * decode does not keep a finished activity in memory.
	 */
	private static final class DecodeBitmapTask extends AsyncTask<Object, Void, Object> {

		WeakReference<PublishActivity> activityRef;

		public DecodeBitmapTask(PublishActivity activity) {
			super();
			activityRef = new WeakReference<PublishActivity>(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// execute receives a String[] as its varargs array, so params really is a String[] at
			// runtime and the cast succeeds.
			return BitmapFactory.decodeFile(((String[]) params)[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			super.onPostExecute(bitmap);

			PublishActivity activity = activityRef.get();
			// The bitmap is recycled at once if nobody can show it, so its pixel memory is not
			// left waiting for collection.
			if (activity == null || activity.isFinishing()) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				return;
			}
			if (bitmap != null) {
				// The mode is checked again because images may have replaced the video, or the
				// video may have been deleted, while decoding ran.
				if (activity.mediaType == MEDIA_TYPE_VIDEO) {
					activity.videoPreviewImage.setImageBitmap(bitmap);
					activity.videoPreviewLayout.setVisibility(View.VISIBLE);
					activity.videoDeleteButton.setVisibility(View.GONE);
				}
			} else {
				// A null bitmap means the frame file could not be decoded; for a shared image the
				// screen cannot show anything useful, so it closes.
				if (activity.hasSharedImage) {
					Toast.makeText(activity, R.string.can_not_find_picture,
							Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			}
		}

	}

	/**
	 * Shows a progress dialog while a background thread waits for the video file to appear on
	 * disk, then publishes the video.
	 */
	private static final class WaitForFileTask extends BackgroundTask {

		private LoadingDialog progressDialog;

		private WeakReference<PublishActivity> activityRef;

		public WaitForFileTask(PublishActivity activity) {
			super();
			activityRef = new WeakReference<PublishActivity>(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return waitForFile((String[]) params);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new LoadingDialog(activityRef.get());
			// Backing out of the progress dialog cancels the task.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			// The progress layout is set as the dialog's content only after show, replacing
			// whatever content LoadingDialog set up itself.
			progressDialog.show();
			View view = progressDialog.getLayoutInflater().inflate(
					R.layout.wine_layout_progress_dialog, null, false);
			progressDialog.setContentView(view);
			TextView msgView = (TextView) view.findViewById(R.id.message);
			msgView.setText(R.string.zyzy_upload_image_dialog_message);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The dialog is dismissed before publishing because publishData finishes the activity.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			PublishActivity activity = activityRef.get();
			if (activity != null) {
				activity.publishData(PublishActivity.MEDIA_TYPE_VIDEO);
			}
		}

		// Polls until the video file has been written to disk, or until the wait is cancelled.
		private static Void waitForFile(String... params) {
			// Checks every 200 ms. The loop ends only when the file exists or the sleeping thread
			// is interrupted, and it returns null in both cases.
			String path = params[0];
			while (!new File(path).exists()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}

	}

	private LocationHelper locationHelper;

	private CheckedTextView locationCheck;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int PAYMENT_RESULT = 100;

	private static final int SELL_RESULT = 101;

	private static final int SDPPASSWORD_RESULT = 102;

	private static final int PREVIEW_IMAGE_RESULT = 103;

	private static final int PREVIEW_VIDEO_RESULT = 104;

	private InputText editText;

	private PublishInputView mInputView;
	private boolean mIsKeyboardShown = false;

	/**
	 * Request code for the multi-image picker; its result is fed into loadImageExtras.
	 */
	private static final int REQUEST_TAKE_PICTURE_MULTI = 1;

	/**
	 * Backs the image grid adapter, which was built with a limit of 9; the image and camera
	 * buttons refuse to add more once it holds 9.
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();

	/**
	 * Stops a second startLocating call while a request is still running; the location callback
	 * clears it.
	 */
	private boolean locating;

	/**
	 * locationState moves from NONE to GETTING in requestLocation, and then to GOT or back to NONE
	 * in the callback; the location is attached to the post only in GOT.
	 */
	private static final int LOCATION_NONE = 0;

	private static final int LOCATION_GETTING = 1;

	private static final int LOCATION_GOT = 2;

	private int locationState;

	private Location location;

	private ScrollView scrollView;

	private LoadingDialog loadingDialog;
	
	private ActionSheet actionSheet;
	
	/**
	 * The scroll runs 200 ms later so views that were just made visible have been laid out and the
	 * scroll reaches the real bottom.
	 */
	private void scrollToBottom() {
		scrollView.postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}, 200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The keyboard starts hidden, and the window resizes around it so the root layout can
		// detect when the keyboard is shown.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.wine_activity_pubilsh);

		Intent intent = getIntent();

		String action = intent.getAction();
		// For an image shared through ACTION_SEND, a MediaStore content URI is first resolved to a
		// file URI. The path is accepted only if it is non-null, lies outside the app's own data
		// directory and exists; otherwise the screen shows a toast and closes.
		if (!TextUtils.isEmpty(action)
				&& action.equals(Intent.ACTION_SEND)) {
			final String type = intent.getType();
			if (!TextUtils.isEmpty(type) && type.startsWith("image")) {
				Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					final String auth = uri.getAuthority();
					if (auth != null && MediaStore.AUTHORITY.equals(auth)) {
						uri = FileUtils.resolveFileUri(this, uri);
					}
					if (uri != null) {
						if (uri.getPath() != null && !isInsideAppDataDir(uri.getPath())
								&& new File(uri.getPath()).exists()) {
							imagePaths.add(uri.getPath());
							hasSharedImage = true;
						} else {
							Toast.makeText(this, R.string.can_not_find_picture, Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			}
		}
		
		// Opening from a group room turns the post into a recruit post for that room.
		if (intent.hasExtra("room_jid")) {
			final String roomJid = intent.getStringExtra("room_jid");
			final String roomName = intent.getStringExtra("room_name");
			mucRecruitData = new MucRecruitData(roomJid, roomName);
			mucRecruitData.title = intent.getStringExtra("room_des");
		}
        
		findViewById(R.id.btn_money).setOnClickListener(this);
		
		((LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.root_view)).setListener(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
		findViewById(R.id.empty_view).setOnClickListener(this);

		InputText edit = (InputText) findViewById(R.id.edit_text);
		ViewSwitcher switcher = (ViewSwitcher)findViewById(R.id.switcher_emotions_or_keyboard);
        mInputView = (PublishInputView)findViewById(R.id.publishInputView);
        mInputView.bindViewSwitcher(switcher);
        mInputView.bindInputText(edit);
		shareToPayLayout = findViewById(R.id.btn_share_to_pay);
        shareToPayLayout.setOnClickListener(this);
        shareToPayText = (TextView) shareToPayLayout.findViewById(R.id.text_share_to_pay);
        shareToPayLayout.findViewById(R.id.delete_share_to_pay).setOnClickListener(
                this);
        soldLayout = findViewById(R.id.btn_sold);
        soldLayout.setOnClickListener(this);
        soldText = (TextView) soldLayout.findViewById(R.id.text_sold);
        soldLayout.findViewById(R.id.delete_sold).setOnClickListener(this);
        
        priceLineTop = findViewById(R.id.price_line_top);
        priceLineMiddle = findViewById(R.id.price_line_middle);
        priceLineBottom = findViewById(R.id.price_line_bottom);

		publishButton = (TextView) findViewById(R.id.btn_publish);
		// Stays disabled until there is non-blank text or some media; the text watcher and the
		// media loaders switch it on and off.
		publishButton.setEnabled(false);
		publishButton.setOnClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
		
		findViewById(R.id.btn_image).setOnClickListener(this);
		findViewById(R.id.btn_camera).setOnClickListener(this);
		privacyCheck = (CheckedTextView) findViewById(R.id.check_privacy);
		privacyCheck.setOnClickListener(this);
        if (!PublishManager.isPrivateFeedSupported(getApplicationContext())) {
            privacyCheck.setVisibility(View.GONE);
        }
		locationCheck = (CheckedTextView) findViewById(R.id.check_location);
		locationCheck.setOnClickListener(this);
		imageGrid = (GridView) findViewById(R.id.image_preview);

		// The adapter gets the shared imagePaths list, so changes to the list appear after
		// notifyDataSetChanged.
		imageAdapter = new ImagePreviewAdapter(this, imagePaths, 9, imageGrid);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(this);
		imageGrid.setOnItemLongClickListener(this);
		
		videoPreviewLayout = findViewById(R.id.video_preview_layout);
		View previewLayout = videoPreviewLayout.findViewById(R.id.video_preview);
		videoPreviewImage = (ImageView) previewLayout
				.findViewById(R.id.video_preview_iv);
		previewLayout.setOnClickListener(this);
		previewLayout.setOnLongClickListener(this);
		videoDeleteButton = videoPreviewLayout
				.findViewById(R.id.video_delete_btn);
		videoDeleteButton.setVisibility(View.GONE);
		videoDeleteButton.setOnClickListener(this);

		// Recomputes the publish button on every edit.
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// Above 10000 characters publishing is blocked whatever media is attached.
				if (s.length() > 10000) {
					Toast.makeText(
							PublishActivity.this, 
							getString(
									R.string.settings_max_char_warning, 
									Integer.valueOf(10000)), 
							Toast.LENGTH_SHORT).show();
					publishButton.setEnabled(false);
					return;
				}

				// Without media the text must have a non-space character; for example, "   " trims
				// to empty and disables the button. With images or a video frame, any text up to
				// the limit, including none, is enough.
				if (imagePaths.isEmpty() && TextUtils.isEmpty(videoFramePath)) {
					if (s.toString().trim().length() > 0) {
						publishButton.setEnabled(true);
					} else {
						publishButton.setEnabled(false);
					}
				} else {
					publishButton.setEnabled(true);
				}
			}
		});
		editText = edit;
		mediaType = MEDIA_TYPE_NONE;

		// The listener is already attached, so preset text runs through the enable rules. Video
		// extras load after image extras, so when both are present the video wins and the images
		// are cleared.
		applyTextExtra(getIntent());
		loadImageExtras(getIntent());
		loadVideoExtras(getIntent());

		if (mucRecruitData != null) {
			edit.setHint(R.string.wine_publish_muc_recruit_hint);
			View recruitLayout = ((ViewStub) findViewById(R.id.muc_recruit_layout)).inflate();
			((TextView) recruitLayout.findViewById(R.id.muc_id_tv)).setText(
					getString(R.string.wine_muc_id) + mucRecruitData.id);
			((TextView) recruitLayout.findViewById(R.id.muc_name_tv)).setText(
					getString(R.string.wine_muc_name) + mucRecruitData.name);
			String title = mucRecruitData.title;
			// A title that is empty or just the word "null" in any case is not copied into the
			// text box.
			if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title.trim())) {
				editText.setText(title);
			}
		}
		
		// A caller can ask for location to be turned on at once; the location tip is then marked
		// as shown.
		if (getIntent().getBooleanExtra("is_open_location", false)) {
			requestLocation();
			InboxTipManager.markPublishLocationTipShown(getApplicationContext());
		}

		// The tips are chained: the location tip comes first, and the money tip appears 200 ms
		// after it is dismissed. Without the location tip, the money tip appears alone after 500
		// ms. Each step checks isFinishing so nothing is shown on a closing activity.
		if (InboxTipManager.shouldShowPublishLocationTip(this)) {
			locationCheck.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isFinishing()) {
						InboxTipManager.showPublishLocationTip(PublishActivity.this, locationCheck, new PopupWindow.OnDismissListener() {
							
							@Override
							public void onDismiss() {
								if (!isFinishing()) {
									if (InboxTipManager.shouldShowPublishMoneyTip(PublishActivity.this)) {
										final View moneyView = findViewById(R.id.btn_money);
										moneyView.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												if (!isFinishing()) {
													InboxTipManager.showPublishMoneyTip(PublishActivity.this, moneyView);
												}
											}
										}, 200);
									}
								}
							}
						});
					}
				}
			}, 500);
		} else if (InboxTipManager.shouldShowPublishMoneyTip(this)) {
			final View moneyView = findViewById(R.id.btn_money);
			moneyView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isFinishing()) {
						InboxTipManager.showPublishMoneyTip(PublishActivity.this, moneyView);
					}
				}
			}, 500);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Tracked tip popups are dismissed so they do not outlive the activity. Nulling
		// locationAnimation also makes any queued animation run stop, because it returns when the
		// field is null.
		InboxTipManager.dismissAllTrackedTips();
		
		if (locationAnimation != null) {
			locationCheck.removeCallbacks(locationAnimation);
			locationAnimation = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		applyTextExtra(intent);
		loadImageExtras(intent);
		loadVideoExtras(intent);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
	 * appended so that a sibling such as dataDir + "x/f" does not match. A path that cannot be
	 * resolved counts as inside and is rejected.
	 */
	private boolean isInsideAppDataDir(String path) {
		try {
			String target = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	private void applyTextExtra(Intent intent) {
		String initText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (!TextUtils.isEmpty(initText)) {
			editText.setText(initText);
		}
	}

	/**
	 * Adds any images named in the intent to imagePaths without removing duplicates. Missing files
	 * are skipped, and the screen closes only if none were found and no images were already
	 * present.
	 */
	private void loadImageExtras(Intent intent) {
		boolean hasShareImage = false;
		
		String imagePath = intent.getStringExtra("extra_image_path");
		if (!TextUtils.isEmpty(imagePath)) {
			// The raw extra is first mapped through ImageCompressor.resolveOutputPath, and the
			// existence check runs on the mapped path.
			imagePath = ImageCompressor.resolveOutputPath(1, imagePath);
			if (new File(imagePath).exists()) {
				imagePaths.add(imagePath);
			} else {
				hasShareImage = true;
			}
		}
		
		ArrayList<Uri> paths = intent.getParcelableArrayListExtra("uri_arraylist");
		if (paths != null) {
			for (int i = 0; i < paths.size(); i++) {
				Uri uri = paths.get(i);
				// MediaStore URIs are turned into file URIs; other URIs are used as given, and a
				// null result from resolving is skipped.
				if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
					uri = FileUtils.resolveFileUri(this, paths.get(i));
				}
				if (uri != null) {
					if (new File(uri.getPath()).exists()) {
						imagePaths.add(uri.getPath());
					} else {
						hasShareImage = true;
					}
				}
			}
		}		
		
		if (hasShareImage && imagePaths.isEmpty()) {
			Toast.makeText(this, R.string.can_not_find_picture, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (!imagePaths.isEmpty()) {
				// Adding images while a video is attached drops the video, because a post carries
				// one kind of media.
				if (mediaType == MEDIA_TYPE_VIDEO) {
					videoFramePath = null;
					videoPath = null;
					videoPreviewImage.setImageBitmap(null);
					videoPreviewLayout.setVisibility(View.GONE);
					videoDeleteButton.setVisibility(View.GONE);
				}
				
				mediaType = MEDIA_TYPE_IMAGE;
				imageGrid.setVisibility(View.VISIBLE);
				// The grid is collapsed so that new items appear in normal mode.
				imageAdapter.collapse();
				imageAdapter.notifyDataSetChanged();
				// Media alone is enough to publish, but the 10000-character limit still applies.
				if (editText.getText().toString().length() <= 10000) {
					publishButton.setEnabled(true);
				}
				
				scrollToBottom();
			}
		}
	}

	/**
	 * Replaces the current video with the one in the intent. An intent without a frame path leaves
	 * an attached video alone; otherwise the fields are overwritten, so with no media they become
	 * null and 0.
	 */
	private void loadVideoExtras(Intent intent) {
		if (mediaType == MEDIA_TYPE_VIDEO
				&& TextUtils.isEmpty(intent.getStringExtra("extra_video_frame_path"))) {
			return;
		}
		videoFramePath = intent
				.getStringExtra("extra_video_frame_path");
		videoPath = intent
				.getStringExtra("extra_video_path");
		previewYuvFrameNum = intent.getIntExtra(
				"preview_yuv_frame_num", 0);
		previewPcmDuration = intent.getIntExtra(
				"preview_pcm_duration", 0);
		if (!TextUtils.isEmpty(videoFramePath)) {
			imageGrid.setVisibility(View.GONE);
			// A video replaces all selected images.
			imagePaths.clear();

			mediaType = MEDIA_TYPE_VIDEO;
			// The frame is decoded in the background; DecodeBitmapTask shows it once ready if the
			// mode is still video.
			new DecodeBitmapTask(this).execute(new String[] { videoFramePath });
			if (editText.getText().toString().length() <= 10000) {
				publishButton.setEnabled(true);
			}
			
			scrollToBottom();
		}
	}

	/**
	 * Removes one image. When the list becomes empty the draft returns to no media, and publishing
	 * is disabled if the text is blank or too long. While images remain, the button state stays as
	 * it was.
	 */
	protected final void removeImage(final String imagePath) {
		imagePaths.remove(imagePath);
		imageAdapter.notifyDataSetChanged();
		if (imagePaths.isEmpty()) {
			imageAdapter.collapse();
			mediaType = MEDIA_TYPE_NONE;
			imageGrid.setVisibility(View.GONE);
			if (editText.getText().toString().trim().length() == 0
					|| editText.getText().toString().length() > 10000) {
				publishButton.setEnabled(false);
			}
		}
	}

	private void clearVideo() {
		videoFramePath = null;
		videoPath = null;
		mediaType = MEDIA_TYPE_NONE;
		videoPreviewImage.setImageBitmap(null);
		videoPreviewLayout.setVisibility(View.GONE);
		videoDeleteButton.setVisibility(View.GONE);

		WineProcessor wineProcessor = WineProcessor
				.getInstance(getApplicationContext());
		// Tells WineProcessor to cancel, since the recorded video is no longer wanted.
		wineProcessor.cancel(null);
		if (editText.getText().toString().trim().length() == 0
				|| editText.getText().toString().length() > 10000) {
			publishButton.setEnabled(false);
		}
	}

	/**
	 * All plain clicks of the screen arrive here and are routed by view id.
	 */
	@Override
	public void onClick(View v) {

		int vid = v.getId();
		if (vid == R.id.btn_money) {
			// The keyboard and the emoji panel are closed before the action sheet opens so they do
			// not cover it.
			if (mIsKeyboardShown) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				mInputView.hideSoftKeyboard();
				mInputView.hideEmotionPanel();
			}
			ActionSheet as = ActionSheet.newInstance(getResources()
					.getStringArray(R.array.wine_publish_op_money),
							new ActionSheet.ActionSheetListener() {
								
								@Override
								public void onClick(ActionSheet actionSheet,
										int whichButton) {
									// Item 0 opens the reward flow. Item 1 opens the sell screen,
									// unless the "qp_need_pattern_lock" preference is true, in
									// which case the password setup screen opens instead.
									switch (whichButton) {
									case 0:
										startShareToPay();
										break;
									case 1:
										boolean needSecurity = QpPrefs
												.getBoolean(
														"qp_need_pattern_lock",
														false, context);
										if (needSecurity) {
											PasswordNavigator
													.openSetPassword(context);
										} else {
											startSellActivity();
										}
										break;
									default:
										break;
									}
									// Clearing the reference stops onKeyDown from forwarding keys
									// to a closed sheet.
									PublishActivity.this.actionSheet = null;
								}
							}, new ActionSheet.DismissCallback() {
								
								@Override
								public void onCancel() {
									actionSheet = null;
								}
							});
			mInputView.hideSoftKeyboard();
			as.show(getSupportFragmentManager());
			actionSheet = as;
		} else if (vid == R.id.btn_share_to_pay) {
			startShareToPay();
		} else if (vid == R.id.delete_share_to_pay) {
			// After confirmation, the reward row and its divider are hidden, and the top divider
			// too once the sale row is also gone. Every reward field is reset, including
			// spreadClient, so publishData attaches no reward.
			AlertHelper.showAlert(this, R.string.wine_publish_dialog_message_cancel_share_to_pay,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							shareToPayLayout.setVisibility(View.GONE);
							if (soldLayout.getVisibility() == View.GONE) {
								priceLineTop.setVisibility(View.GONE);
							}
							priceLineMiddle.setVisibility(View.GONE);
							price = null;
							total = null;
							plus = false;
							random = false;
							spreadClient = null;
							nearVisibleRange = 0;
							onlyNear = false;
						}
					});
		} else if (vid == R.id.btn_sold) {
			startSellActivity();
		} else if (vid == R.id.delete_sold) {
			// The same pattern for the sale row: the top divider hides only when the reward row is
			// also gone, and the price goes back to "0".
			AlertHelper.showAlert(this, R.string.wine_publish_dialog_message_cancel_sold,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							soldLayout.setVisibility(View.GONE);
							if (shareToPayLayout.getVisibility() == View.GONE) {
								priceLineTop.setVisibility(View.GONE);
							}
							priceLineBottom.setVisibility(View.GONE);
							quantityLimit = false;
							soldPrice = "0";
						}
					});
		} else if (vid == R.id.check_location) {
			// Checked means a location was found and selected means one is being fetched; either
			// way a tap turns location off through handleLocationToggle, otherwise a tap starts a
			// request.
			if (locationCheck.isChecked()) {
				handleLocationToggle(true);
			} else if (locationCheck.isSelected()) {
				handleLocationToggle(true);
			} else {
				requestLocation();
			}
		} else if (vid == R.id.check_privacy) {
			// While a reward is set, privacy can be turned off but not on, because a rewarded post
			// cannot be private.
			if (shareToPayLayout.getVisibility() == View.VISIBLE
					&& !privacyCheck.isChecked()) {
				Toast.makeText(
						this,
						R.string.wine_publish_dialog_message_private_for_share_to_pay,
						Toast.LENGTH_SHORT).show();
			} else {
				privacyCheck.setChecked(!privacyCheck.isChecked());
			}
		} else if (vid == R.id.btn_image) {
			// Images are blocked while a video is attached, and capped at 9 once images exist.
			if (mediaType == MEDIA_TYPE_VIDEO) {
				Toast.makeText(
						this,
						R.string.wine_publish_click_image_with_video_toast,
						Toast.LENGTH_SHORT).show();
			} else if (mediaType == MEDIA_TYPE_IMAGE) {
				if (imagePaths.size() >= 9) {
					Toast.makeText(this,
							R.string.wine_publish_over_image_toast,
							Toast.LENGTH_SHORT).show();
				} else {
					pickImages();
				}
			} else {
				pickImages();
			}
		} else if (vid == R.id.btn_camera) {
			// The camera follows the same rules as the image button: no capture with a video
			// attached, and none once 9 images are selected.
			if (mediaType == MEDIA_TYPE_VIDEO) {
				Toast.makeText(
						this,
						R.string.wine_publish_click_image_with_video_toast,
						Toast.LENGTH_SHORT).show();
			} else if (mediaType == MEDIA_TYPE_IMAGE) {
				if (imagePaths.size() >= 9) {
					Toast.makeText(this,
							R.string.wine_publish_over_image_toast,
							Toast.LENGTH_SHORT).show();
				} else {
					startRecording();
				}
			} else {
				startRecording();
			}
		} else if (vid == R.id.btn_publish) {
			// A reward must be paid for before the feed is published.
			if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(total)) {
				// The waiting dialog is created once, reused and not cancelable. It stays up until
				// payment fails, the password screen returns without RESULT_OK, or sendBySdp
				// reports back.
				final String message = getString(R.string.waiting);
				if (!isFinishing()) {
					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(this);
						loadingDialog.setCancelable(false);
					}
					loadingDialog.setMessage(message);
					loadingDialog.show();
				}
				spreadClient = new SpreadSession();
				ApiListener listener = new ApiListener() {

					@Override
					public void onSuccess() {
						// The reward total is stored as carrierId and sent as "amount" both to the
						// password screen and later in sendBySdp.
						spreadClient.carrierId = total;
						Intent intent = new Intent();
						intent.setClass(PublishActivity.this,
								QpSpreadAuthPasswordActivity.class);
						intent.putExtra("amount", spreadClient.carrierId);
						startActivityForResult(intent, SDPPASSWORD_RESULT);
					}

					@Override
					public void onFailure() {
						Toast.makeText(PublishActivity.this,
								R.string.create_bill_fail, Toast.LENGTH_SHORT)
								.show();
						dismissWaitingDialog();
					}
				};
				// A fresh SpreadSession is made for each attempt; the flow continues in
				// onActivityResult under SDPPASSWORD_RESULT.
				spreadClient.requestPayment(listener, false, random ? SpreadSession.PriceType.FLOAT_PRICE : SpreadSession.PriceType.FIXED_PRICE);
			} else {
				publish();
			}
		} else if (vid == R.id.back) {
			// Leaving with any draft content asks for confirmation first.
			if (hasUnsavedContent()) {
				showQuitDialog();
			} else {
				finish();
			}
		} else if (vid == R.id.video_delete_btn) {
			clearVideo();
		} else if (vid == R.id.video_preview) {
			// The preview gets the frame count and audio duration; returning RESULT_OK from it
			// deletes the video.
			Intent intent = new Intent(this, WinePreviewVideoActivity.class);
			intent.putExtra(
					"preview_yuv_frame_num",
					previewYuvFrameNum);
			intent.putExtra(
					"preview_pcm_duration",
					previewPcmDuration);

			intent.putExtra("preview_publish_preview", true);
			startActivityForResult(intent, PREVIEW_VIDEO_RESULT);
		} else if (vid == R.id.empty_view) {
			// Tapping the blank area opens the keyboard only for a text-only draft with no reward
			// or sale row.
			if (mediaType == MEDIA_TYPE_NONE) {
				if (shareToPayLayout.getVisibility() == View.GONE
						&& soldLayout.getVisibility() == View.GONE) {
					mInputView.showKeyboardMode();
				}
			}
		}
	}

	/**
	 * The current price and limit are passed so the sell screen opens with them filled in.
	 */
	final void startSellActivity() {
		Intent intent = new Intent(PublishActivity.this,
				WinePublishSellAcitivity.class);
		intent.putExtra("extra_price", soldPrice);
		intent.putExtra("extra_quantity_limit",
				quantityLimit);
		startActivityForResult(intent, SELL_RESULT);
	}

	/**
	 * Tells the recorder what the draft holds: 1 when images exist and 2 when a video path is set,
	 * the latter overriding. It starts without a request code, so nothing comes back through
	 * onActivityResult.
	 */
	private void startRecording() {
		Intent intent = new Intent(PublishActivity.this,
				WineRecordingActivity.class);

		if (imagePaths != null && imagePaths.size() > 0) {
			intent.putExtra("extra_take_media_type", 1);
		}

		if (videoPath != null) {
			intent.putExtra("extra_take_media_type", 2);
		}

		if (mediaType == MEDIA_TYPE_IMAGE) {
			intent.putExtra("selected_image_count",
					imagePaths.size());
		}

		startActivity(intent);
	}

	/**
	 * The current count is passed so the picker knows how many images are already chosen.
	 */
	public final void pickImages() {
		Intent intent = new Intent(PublishActivity.this,
				MultiImageSelectActivity.class);
		intent.putExtra(
				"selected_image_count",
				imagePaths.size());
		startActivityForResult(intent, REQUEST_TAKE_PICTURE_MULTI);
	}

	/**
	 * Publishes at once, except for a video whose file is not yet on disk; then WaitForFileTask
	 * waits for it and publishes afterwards.
	 */
	final void publish() {
		switch (mediaType) {
		case MEDIA_TYPE_IMAGE:
			publishData(MEDIA_TYPE_IMAGE);
			break;
		case MEDIA_TYPE_NONE:
			publishData(MEDIA_TYPE_NONE);
			break;
		case MEDIA_TYPE_VIDEO:
			final String path = videoPath;
			if (new File(path).exists()) {
				publishData(MEDIA_TYPE_VIDEO);
			} else {
				new WaitForFileTask(PublishActivity.this).execute(new String[] { path });
			}
			break;
		}
	}

	/**
	 * When the reward depends on location (a near range or near-only), turning location off needs
	 * confirmation, and confirming also clears that condition. Otherwise location resets at once.
	 */
	private void handleLocationToggle(boolean cancel) {
		if (nearVisibleRange > 0) {
			AlertHelper.showAlert(this, R.string.rewards_cancel_location_dialog_message,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetLocation();
							nearVisibleRange = 0;
						}
					});
		} else if (onlyNear) {
			AlertHelper.showAlert(this,
					R.string.rewards_cancel_location_dialog_message_for_only_near,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetLocation();
							onlyNear = false;
						}
					});
		} else {
			resetLocation();
		}
	}

	/**
	 * Returns location to its off state and shows the privacy option again if supported, since
	 * privacy and location are never shown together.
	 */
	private void resetLocation() {
		locationState = LOCATION_NONE;
		locationCheck.setChecked(false);
		locationCheck.setSelected(false);
		locationCheck.setText(getString(R.string.wine_publish_location));
		location = null;
		if (PublishManager.isPrivateFeedSupported(getApplicationContext())) {
			privacyCheck.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run advances the RotateDrawable level by 1000, with levels running 0 to 10000, every
	 * 200 ms. From 9000 the next value is 10000, which wraps to 0, so a full turn takes 10 steps,
	 * or 2 seconds. The runnable is made once and reused.
	 */
	private Runnable locationAnimation = null;
	private void requestLocation() {
		if (privacyCheck.getVisibility() == View.VISIBLE) {
			privacyCheck.setVisibility(View.GONE);
		}
		locationState = LOCATION_GETTING;
		locationCheck.setChecked(false);
		locationCheck.setSelected(true);
		locationCheck.setText(getString(R.string.wine_publish_location_getting));
		// The spinner works only when the left compound drawable is a StateListDrawable whose
		// current state is a RotateDrawable; otherwise the text changes but nothing spins.
		Drawable drawable = locationCheck.getCompoundDrawables()[0];
		if (drawable instanceof StateListDrawable) {
			Drawable current = ((StateListDrawable) drawable).getCurrent();
			if (current instanceof RotateDrawable) {
				final RotateDrawable view = (RotateDrawable) current;
				if (locationAnimation == null) {
					locationAnimation = new Runnable() {

						@Override
						public void run() {
							int level = view.getLevel() + 1000;
							if (level == 10000) {
								level = 0;
							}
							// The loop stops once onDestroy nulls the runnable or the check leaves
							// the selected state, that is, once fetching ends.
							if (locationAnimation == null) {
								return;
							}
							if (!locationCheck.isSelected()) {
								return;
							}
							view.setLevel(level);
							locationCheck.postDelayed(locationAnimation, 200);
						}
					};
				}
				locationCheck.postDelayed(locationAnimation, 200);
			}
		}

		// The helper is made once with the application context and reused for later requests.
		if (locationHelper == null) {
			locationHelper = new LocationHelper(getApplicationContext(),
					new LocationHelper.LocationListener2() {

						@Override
						public void onLocation(Location location) {
							locating = false;
							// A result that arrives after location was turned off is ignored, so a
							// late fix cannot switch location back on.
							if (locationState != LOCATION_GETTING) {
								return;
							}
							PublishActivity.this.location = location;
							if (location == null) {
								resetLocation();
								return;
							}
							locationState = LOCATION_GOT;
							// The address text comes from the location's extras under
							// LocationHelper.keyAddress and becomes the check's label.
							String address = location.getExtras().getString(
									LocationHelper.keyAddress);
							locationCheck.setChecked(true);
							locationCheck.setSelected(false);
							locationCheck.setText(address);
						}
					});
		}
		// Requests are not stacked; a request made while one is running just reuses it.
		if (!locating) {
			locating = true;
			locationHelper.startLocating();
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		mIsKeyboardShown = visible;
		Log.d("demo", "mIsKeyboardShown" + mIsKeyboardShown);
		if(visible){	//键盘显示时，键盘优先
			mInputView.hideEmotionPanelIfNotEmotionsMode();
		}else{
			mInputView.showEmotionPanelIfEmotionsMode();
		}
	}
	
	public static boolean canUseLocation() {
		return false;
	}

	/**
	 * Back is handled in this order: an open action sheet, the emoji panel, the video delete
	 * button, an expanded image grid, then the quit confirmation for unsaved content. Each step
	 * consumes the key, and only when none applies does the default handling close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!(actionSheet != null && actionSheet.handleKeyDown(keyCode, event))) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mInputView != null && mInputView.dismissEmotionPanel()) {
					return true;
				}
				
				if (videoDeleteButton.getVisibility() == View.VISIBLE) {
					videoDeleteButton.setVisibility(View.GONE);
					return true;
				}
				if (imageAdapter.isExpanded()) {
					imageAdapter.toggleExpanded();
					return true;
				}
				if (hasUnsavedContent()) {
					showQuitDialog();
					return true;
				}
			}

			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Any non-blank text, image, video frame, reward row or sale row counts as content worth
	 * confirming before leaving.
	 */
	private boolean hasUnsavedContent() {
		return !TextUtils.isEmpty(editText.getText().toString().trim())
				|| !imagePaths.isEmpty()
				|| !TextUtils.isEmpty(videoFramePath)
				|| shareToPayLayout.getVisibility() == View.VISIBLE
				|| soldLayout.getVisibility() == View.VISIBLE;
	}

	private void showQuitDialog() {
		new QuitConfirmDialog().show(getSupportFragmentManager(),
				QuitConfirmDialog.class.getName());
	}

	/**
	 * A public static DialogFragment so the fragment manager can recreate it. Confirming also
	 * cancels the WineProcessor when a video is attached, then closes the activity.
	 */
	public static final class QuitConfirmDialog extends DialogFragment implements
			DialogInterface.OnClickListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
			builder.setTitleResId(R.string.info);
			builder.setMessageResId(R.string.quit_confirm);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.alert_dialog_exit, this);

			return builder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (((PublishActivity) getActivity()).mediaType == MEDIA_TYPE_VIDEO) {
				WineProcessor wineProcessor = WineProcessor
						.getInstance(getActivity().getApplicationContext());
				wineProcessor.cancel(null);
			}
			getActivity().finish();
		}
	}

	/**
	 * Any non-OK result dismisses the waiting dialog, which ends a payment flow whose password
	 * screen was cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == PAYMENT_RESULT) {
				String price = data.getStringExtra("extra_price");
				String total = data.getStringExtra("extra_total");
				boolean plus = data.getBooleanExtra("extra_plus", false);
				boolean random = data.getBooleanExtra("extra_random", false);
				long nearVisibleRange = data.getLongExtra("extra_near_visible_range", 0);
				boolean onlyNear = data.getBooleanExtra("extra_is_only_near", false);
				this.price = price;
				this.total = total;
				this.plus = plus;
				this.random = random;
				this.nearVisibleRange = nearVisibleRange;
				this.onlyNear = onlyNear;
				
				// A reward limited to nearby viewers needs a location, so one is requested if none
				// is set or pending.
				if ((onlyNear || nearVisibleRange > 0) && locationState == LOCATION_NONE) {
					requestLocation();
				}
				
				String shareToPay = getString(R.string.wine_share_with_money);
				String string = String.format(shareToPay, price, total);
				// In a template such as "Reward %1$s" the first "%" is at index 7, and the
				// formatted text has the same 7-character prefix, so the orange 20dp span covers
				// index 7 to the end, the values. With "%" at index 0 or absent, no styling is
				// applied.
				int index = shareToPay.indexOf("%");
				if (index > 0) {
					SpannableStringBuilder sb = new SpannableStringBuilder(
							string);
					sb.setSpan(new ForegroundColorSpan(getResources().getColor(
							R.color.wine_timeline_base_color_orange)), index, string.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new AbsoluteSizeSpan(20, true), index, string.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					shareToPayText.setText(sb);
				} else {
					shareToPayText.setText(string);
				}
				shareToPayLayout.setVisibility(View.VISIBLE);
				priceLineTop.setVisibility(View.VISIBLE);
				priceLineMiddle.setVisibility(View.VISIBLE);
				scrollToBottom();
				return;
			} else if (requestCode == SELL_RESULT) {
				String price = data
						.getStringExtra("extra_price");
				boolean quantityLimit = data.getBooleanExtra(
						"extra_quantity_limit", false);
				soldPrice = price;
				this.quantityLimit = quantityLimit;

				String soldStatus = getString(R.string.wine_sold_status);
				String string = String.format(soldStatus, price);
				SpannableStringBuilder ssb = new SpannableStringBuilder(string);
				// The same prefix trick styles the price in the sale text.
				int index = soldStatus.indexOf("%");
				if (index > 0) {
					ssb.setSpan(new ForegroundColorSpan(getResources().getColor(
							R.color.wine_timeline_base_color_orange)), index, ssb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new AbsoluteSizeSpan(20, true), index, ssb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// With a quantity limit, a space and a gray 12dp label are appended after the
				// price, starting at the old end of the text.
				if (quantityLimit) {
					index = ssb.length();
					ssb.append(" ").append(getText(R.string.wine_sold_infi));
					ssb.setSpan(new ForegroundColorSpan(getResources().getColor(
							R.color.wine_timeline_base_color_normal_gray)), index, ssb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new AbsoluteSizeSpan(12, true), index, ssb.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				soldText.setText(ssb);
				soldLayout.setVisibility(View.VISIBLE);
				priceLineTop.setVisibility(View.VISIBLE);
				priceLineBottom.setVisibility(View.VISIBLE);
				scrollToBottom();
				return;
			} else if (requestCode == SDPPASSWORD_RESULT) {
				// The password is encrypted with a random 24-character key through CryptoHelper,
				// and the bundle's "password" and "encryptKey" entries go into the request. The
				// feed is published only after sendBySdp succeeds.
				String password = data.getStringExtra("password");
				Bundle encrypted = new Bundle();
				CryptoHelper helper = new CryptoHelper(this);
				String key = RandomUtils.randomString(24);
				encrypted = helper.buildEncryptedBundleWithKey(encrypted,
						"password", password, key);
				HashMap params = new HashMap();
				params.put("bizNo", spreadClient.batchId);
				params.put("amount", spreadClient.carrierId);
				params.put("source", spreadClient.userAgent);
				params.put("password", encrypted.get("password"));
				params.put("encryptKey", encrypted.get("encryptKey"));
				ApiListener listener = new ApiListener() {

					@Override
					public void onSuccess() {
						dismissWaitingDialog();
						publish();
					}

					@Override
					public void onFailure() {
						dismissWaitingDialog();
						Toast.makeText(PublishActivity.this, R.string.frozen_fail,
								Toast.LENGTH_SHORT).show();
					}
				};
				spreadClient.sendBySdp(params, listener);
				return;
			} else if (requestCode == REQUEST_TAKE_PICTURE_MULTI) {
				if (resultCode != RESULT_OK) {
					return;
				}
				if (data != null) {
					loadImageExtras(data);
				}
			} else if (requestCode == PREVIEW_IMAGE_RESULT) {
				// RESULT_OK from the image preview means the user deleted that image.
				String path = data.getStringExtra("preview_image_path");
				removeImage(path);
			} else if (requestCode == PREVIEW_VIDEO_RESULT) {
				clearVideo();
			}
		} else {
			dismissWaitingDialog();
		}
        
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Non-null after a payment attempt, so publishData attaches the reward built from its voucher
	 * and batch ids; the delete-reward dialog resets it to null.
	 */
	SpreadSession spreadClient;

	/**
	 * A private post cannot carry a reward, so the user must agree to turn privacy off before the
	 * reward screen opens.
	 */
	private void startShareToPay() {
		if (privacyCheck.getVisibility() == View.VISIBLE && privacyCheck.isChecked()) {
			AlertHelper.showAlert(this,
					R.string.wine_publish_dialog_message_share_to_pay_for_private,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							privacyCheck.setChecked(false);
							startRewardActivity();
						}
					});
		} else {
			startRewardActivity();
		}
	}

	/**
	 * Current reward values are passed so the reward screen opens with them filled in; its result
	 * is read under PAYMENT_RESULT.
	 */
	private void startRewardActivity() {
		Intent intent = new Intent(PublishActivity.this,
				PublishRewardActivity.class);
		intent.putExtra("extra_price", price);
		intent.putExtra("extra_total", total);
		intent.putExtra("extra_plus", plus);
		intent.putExtra("extra_random", random);
		intent.putExtra("extra_near_visible_range", nearVisibleRange);
		intent.putExtra("extra_is_only_near", onlyNear);
		startActivityForResult(intent, PAYMENT_RESULT);
	}

	protected final void dismissWaitingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Builds the post from the current fields, hands it to PublishManager and finishes. If
	 * setImages or setVideo returns false, nothing is published but the activity still closes.
	 */
	private void publishData(int type) {
		
		if (isFinishing()) {
			return;
		}
		boolean hidden = privacyCheck.getVisibility() == View.VISIBLE && privacyCheck.isChecked();
		PublishData data = new PublishData(editText.getText().toString(),
				soldPrice, quantityLimit ? -1 : 1, hidden);
		if (spreadClient != null) {
			ForwardRewardData forwardRewardData = data.createForwardReward(
					price, spreadClient.voucherId,
					spreadClient.batchId,
					total, plus);
            // Range and near-only limits are added to the reward only when a location was actually
            // found.
            if (forwardRewardData != null) {
				forwardRewardData.setExtendedPriceType(random);
                if (location != null && locationState == LOCATION_GOT) {
                    forwardRewardData.setValidity(nearVisibleRange, onlyNear);
                }
            }
		}
		if (location != null && locationState == LOCATION_GOT) {
			LocationData locationData = new LocationData(location, 0);
			data.setLocation(locationData);
		}
		
		if (mucRecruitData != null) {
			data.setMucRecruit(mucRecruitData);
		}
		
		if (type == MEDIA_TYPE_NONE) {
			PublishManager.getInstance().publish(data);
		} else if (type == MEDIA_TYPE_IMAGE) {
			if (data.setImages(imagePaths)) {
				PublishManager.getInstance().publish(data);
			}
		} else if (type == MEDIA_TYPE_VIDEO) {
			if (data.setVideo(videoPath, videoFramePath)) {
				PublishManager.getInstance().publish(data);
			}
		}
		// Finishing comes first; a recruit post then opens the main timeline with
		// "PARAM_ONBACK_NORMAL" set.
		finish();
		if (mucRecruitData != null) {
			Intent mainIntent = new Intent(this, WineMainActivity.class);
			mainIntent.putExtra("PARAM_ONBACK_NORMAL", true);
			startActivity(mainIntent);
		}
	}

	/**
	 * A long press on an image item toggles the grid's expanded mode and consumes the press; other
	 * items pass it on.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		Object item = imageAdapter.getItem(position);

		if (item instanceof String) {
			imageAdapter.toggleExpanded();
			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Image items open a preview whose delete comes back as PREVIEW_IMAGE_RESULT. The
		// placeholder item opens a sheet where 0 starts the camera and 1 opens the picker.
		Object item = imageAdapter.getItem(position);

		if (item instanceof String) {
			String path = (String) item;
			Intent intent = new Intent(this, WinePreviewImageActivity.class);
			intent.putExtra("preview_image_path", path);
			intent.putExtra("preview_publish_preview", true);
			startActivityForResult(intent, PREVIEW_IMAGE_RESULT);
		} else {
			if (imageAdapter.isPlaceholder(item)) {
				ActionSheet as = ActionSheet.newInstance(getResources()
						.getStringArray(R.array.wine_op_image),
								new ActionSheet.ActionSheetListener() {
									
									@Override
									public void onClick(ActionSheet actionSheet,
											int whichButton) {
										switch (whichButton) {
										case 0:
											startRecording();
											break;
										case 1:
											pickImages();
											break;
										default:
											break;
										}
										PublishActivity.this.actionSheet = null;
									}
								}, new ActionSheet.DismissCallback() {
									
									@Override
									public void onCancel() {
										actionSheet = null;
									}
								});
				mInputView.hideSoftKeyboard();
				as.show(getSupportFragmentManager());
				actionSheet = as;
			}
		}
	}

	/**
	 * Set together with videoPath in loadVideoExtras; non-empty means a video is attached for the
	 * enable checks and hasUnsavedContent.
	 */
	private String videoFramePath;

	private View videoPreviewLayout;

	private ImageView videoPreviewImage;

	private View videoDeleteButton;

	private String videoPath;

	/**
	 * Read from the video intent and passed to the video preview screen.
	 */
	private int previewYuvFrameNum;

	private int previewPcmDuration;

	private TextView publishButton;

	/**
	 * A long press on the video preview toggles its delete button. Every long press is consumed,
	 * so no normal click follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		int vid = v.getId();
		if (vid == R.id.video_preview) {
			if (videoDeleteButton.getVisibility() == View.VISIBLE) {
				videoDeleteButton.setVisibility(View.GONE);
			} else {
				videoDeleteButton.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}
}
