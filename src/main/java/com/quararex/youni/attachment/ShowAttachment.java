/*
 * Shows one image attachment full screen. onCreate reads a short URL and a file name from the
 * launching intent and starts LoadAttachmentTask, which downloads the file into the attachment
 * image directory when it is missing and checks that it decodes. On success the UI thread decodes
 * it again, applies the EXIF rotation, attaches the inflated layout and wires the buttons, so the
 * layout fields used by onClick and the gesture callbacks are assigned only there. Rotate, zoom,
 * drag and pinch all edit the ImageView's image matrix. Save copies the file to the downloads
 * directory under a timestamped name, and the portrait option crops the image, uploads it and then
 * writes it locally.
 */
package com.quararex.youni.attachment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.ByteArrayRequest;
import com.quararex.youni.net.ResultCodeResponse;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.upload.DownloadManager2;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.FileUtils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves as the click listener for the buttons wired in onPostExecute and as the GestureCallback
 * for the GestureListener placed on the image canvas.
 */
public class ShowAttachment extends Activity implements View.OnClickListener,
		GestureListener.GestureCallback {

	/**
	 * Read from the "identifyNumber" extra in onCreate and passed to PictureIntents.startCrop when
	 * btn_first is pressed.
	 */
	private String identifyNumber;

	private static final String TAG = ShowAttachment.class.getSimpleName();

	Context context;
	FrameLayout rootLayout;
	ImageView imageView;
	LinearLayout titleInfoLayout;
	LinearLayout infoLayout;
	LinearLayout functionLayout;
	TextView titleView;
	TextView subtitleView;
	TextView tipText;
	FrameLayout imageCanvas;

	/**
	 * Shown in onPreExecute, then dismissed and cleared in onPostExecute; cancelling it finishes
	 * the activity.
	 */
	ProgressDialog loadingDialog;

	/**
	 * Set from the "filename" extra only once the bitmap has decoded in onPostExecute; the
	 * forward, save and save-dialog paths read it.
	 */
	String fileName;
	TextView infoText;

	private Handler handler;

	/**
	 * Created per instance in the constructor and executed once in onCreate, because an AsyncTask
	 * can run only once, so each activity loads a single attachment.
	 */
	LoadAttachmentTask loadTask;

	/**
	 * Makes a second save press only report the downloads directory instead of writing another
	 * timestamped copy; reset to false in onCreate.
	 */
	boolean saved;

	/**
	 * Holds the matrix last taken from imageView; each transform is composed onto it and then set
	 * back on the view.
	 */
	Matrix matrix;

	/**
	 * Pixel size of the default display, captured at the end of onCreate.
	 */
	private int screenWidth;
	private int screenHeight;

	public ShowAttachment() {
		loadTask = new LoadAttachmentTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ActivityStack.unregisterActivity(this);
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the runnable that
		// builds the UI does not run for a destroyed activity.
		loadTask.cancel(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back cancels the pending load before finishing and consumes the key by returning true;
		// every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			loadTask.cancel(true);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Has to be requested before any content view is set; here that happens much later, in
		// onPostExecute.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and not yet shown: it becomes the content view only after the
		// image loads, so the loading dialog appears over an empty window.
		rootLayout = (FrameLayout) li.inflate(R.layout.activity_show_attachment,
				null);
		imageView = (ImageView) rootLayout
				.findViewById(R.id.show_attachment_image);
		infoText = (TextView) rootLayout
				.findViewById(R.id.show_attachment_info_text);
		imageCanvas = (FrameLayout) rootLayout
				.findViewById(R.id.show_attachment_image_canvas);
		// The GestureListener reports touches on the canvas through the GestureCallback methods
		// implemented below (onClick, onPress, onScaleStart, onDrag, onScale).
		imageCanvas.setOnTouchListener(new GestureListener(this));

		Intent intent = getIntent();

		if (intent != null) {
			String shortUrl = intent.getStringExtra("short_url");
			String filename = intent.getStringExtra("filename");
			// Parameter order is short URL, then file name, matching params[0] and params[1] in
			// loadAttachment; a null file name is replaced there.
			loadTask.execute(new String[] { shortUrl, filename });
			identifyNumber = getIntent().getStringExtra("identifyNumber");
		}

		saved = false;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the orientation lock while paused; onResume sets it again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ignores the orientation sensor while the activity is in the foreground.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered in onStart and unregistered in onDestroy.
		ActivityStack.registerActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the image toggles the title bar and the function bar separately and always
		// closes the "more" panel, just like the gesture onClick() below.
		case R.id.show_attachment_image:
			if (titleInfoLayout.getVisibility() == View.GONE) {
				titleInfoLayout.setVisibility(View.VISIBLE);
			} else {
				titleInfoLayout.setVisibility(View.GONE);
			}
			if (functionLayout.getVisibility() == View.GONE) {
				functionLayout.setVisibility(View.VISIBLE);
			} else {
				functionLayout.setVisibility(View.GONE);
			}
			if (findViewById(R.id.show_attachment_function_more)
					.getVisibility() == View.VISIBLE) {
				findViewById(R.id.show_attachment_function_more)
						.setVisibility(View.GONE);
			}
			break;

		case R.id.show_attachment_info:
			if (infoText.getVisibility() == View.GONE) {
				infoText.setVisibility(View.VISIBLE);
			} else {
				infoText.setVisibility(View.GONE);
			}
			break;

		case R.id.show_attachment_back:
		case R.id.show_attachment_back2:
			finish();
			break;

		case R.id.show_attachment_rightrotate:
			// The MATRIX scale type is required for setImageMatrix to take effect; under other
			// scale types ImageView computes its own matrix.
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			matrix = imageView.getImageMatrix();
			// Rotates about the view centre using integer halves, so a 1081-pixel-wide view pivots
			// at x = 540. postRotate composes after earlier transforms, so repeated presses
			// accumulate.
			matrix.postRotate(-90, imageView.getWidth() / 2,
					imageView.getHeight() / 2);
			imageView.setImageMatrix(matrix);
			imageView.invalidate();
			break;

		case R.id.show_attachment_leftrotate:
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			matrix = imageView.getImageMatrix();
			matrix.postRotate(90, imageView.getWidth() / 2,
					imageView.getHeight() / 2);
			imageView.setImageMatrix(matrix);
			imageView.invalidate();
			break;

		case R.id.show_attachment_enlarge:
			enlarge();
			break;

		case R.id.show_attachment_shrink:
			shrink();
			break;

		case R.id.show_attachment_forward:
			// Sends the cached file as an image stream to the app's own send action, then closes
			// this viewer.
			Intent intent = new Intent();
			intent.setAction("com.quararex.youni.newchat.send");
			intent.setType("image/*");
			Bundle exdata = new Bundle();
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(
					AttachmentPaths.attachmentImageDir, fileName)));
			startActivity(intent);
			finish();
			break;

		case R.id.show_attachment_save:
			if (saved) {
				String toast_text = getString(R.string.show_attachment_has_save)
						+ " " + AttachmentPaths.downloadsDir;
				Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();
			} else {
				// Copies only when the cached file exists; otherwise nothing happens and saved
				// stays false, so the next press tries again.
				if (FileUtils2.hasFile(fileName,
						AttachmentPaths.attachmentImageDir)) {
					Time t = new Time();
					t.setToNow();

					// The extension is the text after the last dot, lowercased; "Photo.JPG" gives
					// "jpg". With no dot, lastIndexOf returns -1, so the whole name is used.
					String format = fileName.substring(
							fileName.lastIndexOf(".") + 1, fileName.length())
							.toLowerCase();

					// The strftime-style pattern gives IMG_, the date as year, month and day, an
					// underscore, then hour, minute and second, and finally the extension, for
					// example IMG_<yyyyMMdd>_<HHmmss>.jpg.
					String newFileName = t.format("IMG_%Y%m%d_%H%M%S.") + format;
					FileUtils2.copyFile(fileName,
							AttachmentPaths.attachmentImageDir, newFileName,
							AttachmentPaths.downloadsDir);
					String toast_text = getString(R.string.show_attachment_save_success_prefix)
							+ " "
							+ AttachmentPaths.downloadsDir
							+ File.separator + newFileName;
					Toast.makeText(context, toast_text, Toast.LENGTH_SHORT)
							.show();

					saved = true;
				}
			}
			break;

		case R.id.show_attachment_more:
			findViewById(R.id.show_attachment_function_more).setVisibility(
					View.VISIBLE);
			break;

		case R.id.btn_first:
			// Uses the raw "filename" extra instead of fileName, passes identifyNumber and
			// "message" to PictureIntents.startCrop, then finishes.
			Uri uri_First_Back = Uri.fromFile(new File(
					AttachmentPaths.attachmentImageDir, getIntent()
							.getStringExtra("filename")));

			PictureIntents.startCrop(this, identifyNumber, uri_First_Back,
					"message");
			finish();
			break;

		case R.id.btn_second:
			String path = getIntent().getStringExtra("filename");
			Uri uri = Uri.fromFile(new File(AttachmentPaths.attachmentImageDir,
					path));
			// Starts the system crop with a 1:1 aspect ratio and 200x200 output. Because
			// return-data is true, the cropped bitmap comes back in the "data" extra that
			// onActivityResult reads under request code 0.
			Intent intent2 = new Intent("com.android.camera.action.CROP");
			intent2.setDataAndType(uri == null ? Uri.fromFile(new File(
					FileUtils.getCropFilePath())) : uri, "image/*");
			intent2.putExtra("crop", "true");
			int def = 1;
			intent2.putExtra("aspectX", def);
			intent2.putExtra("aspectY", def);
			intent2.putExtra("outputX", 200);
			intent2.putExtra("outputY", 200);
			intent2.putExtra("return-data", true);
			// Set to "1" just before the crop starts; onActivityResult sets it back to "0" on
			// every result.
			AppContext.putPreference("temp_youni_call_activity",
					String.valueOf(1));
			startActivityForResult(intent2, 0);
			break;

		case R.id.btn_cancel:
			findViewById(R.id.show_attachment_function_more).setVisibility(
					View.GONE);
			break;

		default:
			break;
		}

	}

	final class LoadAttachmentTask extends AsyncTask<String, Integer, Boolean> {

		protected final void onPreExecute() {
			// The arguments give an empty title, the loading text, indeterminate false and
			// cancelable true, so Back can cancel the dialog, which finishes the activity.
			loadingDialog = ProgressDialog.show(ShowAttachment.this, "",
					context.getString(R.string.attachment_loading), false,
					true);
			loadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			super.onPreExecute();
		}

		protected final void onPostExecute(Boolean result) {

			// A failed load shows the fetch-failed toast and finishes.
			if (result == false) {

				Toast.makeText(
						ShowAttachment.this,
						getString(R.string.show_attachment_fetch_failed),
						Toast.LENGTH_SHORT).show();
				finish();
			}

			// onPostExecute already runs on the UI thread, so this runnable executes at once. It
			// decodes again because loadAttachment recycled its check bitmap.
			runOnUiThread(new Runnable() {
				public final void run() {

					Bitmap mBitmap = BitmapUtils2.loadBitmapFile(
							getIntent().getStringExtra("filename"),
							AttachmentPaths.attachmentImageDir);

					if (mBitmap != null) {
						String filename = getIntent().getStringExtra(
								"filename");
						// A nonzero EXIF rotation yields a rotated, filtered copy; at 90 degrees a
						// 4000x3000 bitmap becomes 3000x4000.
						int degrees = AttachmentHelper
								.getExifRotation(AttachmentPaths.attachmentImageDir
										+ File.separator + filename);
						if (degrees != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(degrees);
							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
									mBitmap.getWidth(), mBitmap.getHeight(),
									matrix, true);
						}
						imageView.setImageBitmap(mBitmap);
					} else {
						// If decoding fails here the layout is never attached and no listeners are
						// set, though the loading dialog below is still dismissed.
						return;
					}

					fileName = getIntent().getStringExtra("filename");

					// Only from this point can findViewById find the views of rootLayout.
					setContentView(rootLayout);

					titleInfoLayout = (LinearLayout) findViewById(R.id.title_info);
					infoLayout = (LinearLayout) findViewById(R.id.show_attachment_info_layout);
					functionLayout = (LinearLayout) findViewById(R.id.show_attachment_function_layout);
					titleView = (TextView) findViewById(R.id.title_1);
					subtitleView = (TextView) findViewById(R.id.title_2);
					tipText = (TextView) findViewById(R.id.tip_text);
					Button button;

					findViewById(R.id.show_attachment_info)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_rightrotate)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_leftrotate)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_enlarge)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_shrink)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_forward)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_back)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_back2)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_save)
							.setOnClickListener(ShowAttachment.this);
					findViewById(R.id.show_attachment_more)
							.setOnClickListener(ShowAttachment.this);

					// btn_first and btn_second get their labels here; they sit in the "more" panel
					// that show_attachment_more opens and btn_cancel closes.
					button = (Button) findViewById(R.id.btn_first);
					button.setText(R.string.show_attachment_asbg);
					findViewById(R.id.btn_first)
							.setOnClickListener(ShowAttachment.this);
					button = (Button) findViewById(R.id.btn_second);
					button.setText(R.string.show_attachment_asportrait);
					findViewById(R.id.btn_second)
							.setOnClickListener(ShowAttachment.this);

					findViewById(R.id.btn_cancel)
							.setOnClickListener(ShowAttachment.this);

					// The zoom controls lead to the same enlarge and shrink steps as the toolbar
					// buttons.
					ZoomControls zoomControls = (ZoomControls) findViewById(R.id.attachment_zoom_control);
					zoomControls.setIsZoomInEnabled(true);
					zoomControls.setIsZoomOutEnabled(true);
					zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							enlarge();
						}
					});
					zoomControls
							.setOnZoomOutClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									shrink();
								}
							});

					titleView.setText(fileName);
					// The subtitle shows the size text AttachmentHelper gives for fileName.
					subtitleView.setText(AttachmentHelper
							.getFileSizeText(fileName));
					tipText.setText(context
							.getString(R.string.attachment_store_path)
							+ AttachmentPaths.attachmentImageDir);
				}
			});

			// Any exception from dismiss is ignored, so super.onPostExecute still runs.
			try {
				loadingDialog.dismiss();
				loadingDialog = null;
			} catch (Exception e) {
			}

			super.onPostExecute(result);
		}

		/**
		 * Returns true only when a bitmap decodes from the attachment image directory, after at
		 * most two download attempts; any exception yields false.
		 */
		private Boolean loadAttachment(String... params) {
			Boolean result = false;

			String shortUrl = params[0];
			String filename = params[1];

			try {
				// A missing name is replaced by the hex of a random double's bits. For
				// example, 0.5 has the bits 0x3FE0000000000000, giving "3fe0000000000000".
				if (filename == null) {
					filename = Long.toHexString(Double.doubleToLongBits(Math
							.random()));
				}

				// Downloads only when no cached copy exists.
				if (!FileUtils2.hasCachedFile(filename,
						AttachmentPaths.attachmentImageDir)) {
					DownloadManager2.getInstance().downloadImage(shortUrl,
							filename, handler);
				}

				Bitmap bitmap = BitmapUtils2.loadBitmapFile(filename,
						AttachmentPaths.attachmentImageDir);

				// A file that will not decode is deleted and downloaded one more time; if the
				// second decode also fails, the load reports false.
				if (bitmap == null) {
					FileUtils2.deleteFile(filename,
							AttachmentPaths.attachmentImageDir);
					DownloadManager2.getInstance().downloadImage(shortUrl,
							filename, handler);

					bitmap = BitmapUtils2.loadBitmapFile(filename,
							AttachmentPaths.attachmentImageDir);
					if (bitmap == null) {
						return result;
					}
				}

				if (bitmap != null) {
					// This bitmap only proves that the file decodes, so it is released; the UI
					// decodes its own copy.
					bitmap.recycle();
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return loadAttachment(params);
		}
	}

	/**
	 * Scales by 0.8 about the view centre. This is not the exact inverse of enlarge: one enlarge
	 * then one shrink leaves 1.2 × 0.8 = 0.96 of the size.
	 */
	final void shrink() {
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		matrix = imageView.getImageMatrix();
		matrix.postScale(0.8f, 0.8f, imageView.getWidth() / 2,
				imageView.getHeight() / 2);
		imageView.setImageMatrix(matrix);
		imageView.invalidate();
	}

	/**
	 * Scales by 1.2 about the view centre; the factors multiply, so two presses give 1.44.
	 */
	final void enlarge() {
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		matrix = imageView.getImageMatrix();
		matrix.postScale(1.2f, 1.2f, imageView.getWidth() / 2,
				imageView.getHeight() / 2);
		imageView.setImageMatrix(matrix);
		imageView.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		YNAlertDialog mYNAlertDialog = null;

		switch (id) {
		case 1:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.show_attachment_save_dialog, null);

			final EditText nameEdit = ((EditText) textEntryView
					.findViewById(R.id.show_attachment_save_dialog_name));
			nameEdit.setText(fileName);

			mYNAlertDialog = new YNAlertDialog.Builder(this)
					.setTitle(R.string.show_attachment_save_dialog_title)
					.setIcon(0).setView(textEntryView)
					.setPositiveButton(R.string.show_attachment_save_dialog_save, new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dlg,
										int sumthin) {
									if (!AttachmentHelper
											.copyAttachmentFile(
													ShowAttachment.this,
													fileName,
													nameEdit.getText()
															.toString())) {

										Toast.makeText(
												ShowAttachment.this,
												ShowAttachment.this
														.getString(R.string.save_attachment_failed),
												Toast.LENGTH_SHORT).show();
									}
								}
							}).setNegativeButton(R.string.show_attachment_save_dialog_cancel, new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dlg,
										int sumthin) {
									dlg.dismiss();
								}
							}).create();

			break;
		default:
			break;
		}

		return mYNAlertDialog;

	}

	@Override
	public void onClick() {
		if (titleInfoLayout.getVisibility() == View.GONE) {
			titleInfoLayout.setVisibility(View.VISIBLE);
		} else {
			titleInfoLayout.setVisibility(View.GONE);
		}
		if (functionLayout.getVisibility() == View.GONE) {
			functionLayout.setVisibility(View.VISIBLE);
		} else {
			functionLayout.setVisibility(View.GONE);
		}
		if (findViewById(R.id.show_attachment_function_more).getVisibility() == View.VISIBLE) {
			findViewById(R.id.show_attachment_function_more).setVisibility(
					View.GONE);
		}
	}

	@Override
	public final void onPress() {
		// Takes a fresh reference to the view's matrix when a touch begins.
		matrix = imageView.getImageMatrix();
	}

	@Override
	public final void onScaleStart() {
		// The bars are hidden as soon as pinching starts, before any scale is applied.
		functionLayout.setVisibility(View.GONE);
		titleInfoLayout.setVisibility(View.GONE);
	}

	@Override
	public final void onDrag(float xVelocity, float yVelocity) {
		functionLayout.setVisibility(View.GONE);
		titleInfoLayout.setVisibility(View.GONE);

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		float values[] = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		matrix = imageView.getImageMatrix();
		matrix.getValues(values);

		matrix.postTranslate(xVelocity, yVelocity);
		matrix.getValues(values);

		imageView.setImageMatrix(matrix);
		matrix = imageView.getImageMatrix();
		matrix.getValues(values);

		imageView.invalidate();
	}

	@Override
	public final void onScale(float sx, float sy) {
		functionLayout.setVisibility(View.GONE);
		titleInfoLayout.setVisibility(View.GONE);

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		float values[] = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

		matrix = imageView.getImageMatrix();
		matrix.getValues(values);
		matrix.postScale(sx, sy, imageView.getWidth() / 2,
				imageView.getHeight() / 2);

		matrix.getValues(values);
		imageView.setImageMatrix(matrix);
		matrix = imageView.getImageMatrix();
		matrix.getValues(values);

		imageView.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.putPreference("temp_youni_call_activity", "0");
		switch (requestCode) {
		case 0:
			if (data != null) {
				// With return-data set, the crop activity puts the bitmap in the "data" extra; a
				// cancelled crop leaves data or the bitmap null, and nothing happens.
				final Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				if (bitmap != null) {
					// Asks for confirmation before uploading; the negative button only closes the
					// dialog.
					new YNAlertDialog.Builder(ShowAttachment.this)
							.setTitle(R.string.settings_confirm_pic_title)
							.setMessage(R.string.settings_confirm_pic)
							.setPositiveButton(R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ByteArrayRequest req = new ByteArrayRequest();
											// The 200x200 crop is scaled to 400x400 without
											// filtering, the original is recycled, and the result
											// is sent as a quality-100 JPEG payload.
											final Bitmap scaledBitmap = Bitmap
													.createScaledBitmap(bitmap,
															400, 400, false);
											if (bitmap != null) {
												bitmap.recycle();
											}
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											scaledBitmap.compress(
													Bitmap.CompressFormat.JPEG,
													100, baos);
											req.setPayload(baos.toByteArray());
											ApiRequests
													.uploadUserData(
															req,
															new HttpCallback<ByteArrayRequest, ResultCodeResponse>() {
																@Override
																public void onResponse(
																		HttpRequest<ByteArrayRequest> request,
																		HttpResponse<ResultCodeResponse> response) {
																	ResultCodeResponse resp = response
																			.getMessage();
																	// Success requires an empty body length, a parsed
																	// message and result code 0; only then is the scaled
																	// bitmap also written locally.
																	if (response
																			.getBodyLength() == 0
																			&& resp != null
																			&& resp.getResultCode() == 0) {
																		saveBitmap(scaledBitmap);

																		Toast.makeText(
																				ShowAttachment.this,
																				R.string.settings_modification_succeeded,
																				Toast.LENGTH_SHORT)
																				.show();
																	} else {
																		Toast.makeText(
																				ShowAttachment.this,
																				R.string.settings_modification_failed,
																				Toast.LENGTH_SHORT)
																				.show();
																	}
																}

																@Override
																public void onError(
																		Exception e,
																		String message) {
																	// Transport errors show the same failure toast as a
																	// rejected response.
																	Toast.makeText(
																			ShowAttachment.this,
																			R.string.settings_modification_failed,
																			Toast.LENGTH_SHORT)
																			.show();
																}
															}, null,
													ShowAttachment.this);
										}
									})
							.setNegativeButton(R.string.alert_dialog_cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}

									}).show();

				}
			}
			break;
		}

	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to FileUtils.getSaveFilePath() on a new thread,
	 * replacing any existing file there. A null bitmap does nothing, I/O errors are only printed,
	 * and the stream is closed in finally.
	 */
	public static void saveBitmap(final Bitmap scaledBitmap) {
		if (scaledBitmap != null) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					File file = new File(FileUtils.getSaveFilePath());
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG,
								100, out)) {
							out.flush();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}

}
