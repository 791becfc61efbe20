/*
 * Shows images full screen in a swipeable gallery whose items come from one of two sources: image
 * messages found by two chained content queries, for a phone conversation or an archive store, or
 * the file array passed in the intent for composing and published modes. onCreate reads the
 * intent, picks the starting file and wires the views, then either builds the item list at once or
 * decodes the first image in the background and starts QueryHandler. The token 2 result of
 * QueryHandler (thread dates) filters and orders its token 1 result (image messages). uiHandler,
 * which is also handed to the gallery, turns numbered messages into top-bar, title, counter,
 * download and preview updates, while progressHandler turns download progress into gallery state.
 * The menu actions act on the gallery's current path, falling back to currentPath.
 */
package com.quararex.youni.modules.playimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.MucRoomsActivity;
import com.quararex.youni.activities.ZyzyEditActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.ByteArrayRequest;
import com.quararex.youni.net.ResultCodeResponse;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.providers.SpecialContactsProvider;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PlayImageActivity extends Activity implements View.OnClickListener {

	private static final String TAG = PlayImageActivity.class.getSimpleName();

	/**
	 * Gallery view whose bitmapCache, savedPaths and pathIndexes maps are read and written
	 * directly by the handlers and click actions here.
	 */
	ImageGallery imageGallery;

	private ImageGallery.ImageAdapter galleryAdapter;
	
	/**
	 * Holds the image-message cursor from the token 1 query; that cursor is closed at the end of
	 * the same callback.
	 */
	private Cursor cursor;

	private RelativeLayout topLayout;

	private Button backButton;
	private ImageButton rotateLeftButton;
	private ImageButton rotateRightButton;
	private ImageButton zoomButton;
	private ImageButton zoomOutButton;
	private ImageButton shareButton;

	private ImageButton moreButton;
	private ImageButton leftButton;
	private ImageButton rightButton;

	private LinearLayout operationsLayout;

	private TextView setAvatarView;
	private TextView setWallpaperView;
	private TextView saveView;
	private TextView forwardView;
	private TextView forwardMucView;
	private TextView cancelView;
	private TextView deleteZyzyView;
	private TextView forwardZyzyView;

	private int screenWidth;

	private int screenHeight;
	
	private RelativeLayout topTabLayout;

	private TextView titleView;
	private TextView counterView;
	private TextView dimCounterView;

	/**
	 * Thread of the previously shown image; case 4 compares the new thread against it to decide
	 * whether to rebuild the title and whether to show the thread-change toast.
	 */
	private String lastThreadId;

	/**
	 * Whether the shown image already has an entry in imageGallery.savedPaths; the more menu hides
	 * the save option when it is true.
	 */
	private boolean saved = false;
	/**
	 * Thread id from the intent, with -1 meaning none; in non-archive mode a value of -1 means no
	 * query is started at all.
	 */
	long threadId = -1;

	private QueryHandler queryHandler;

	GestureFrameLayout gestureLayout;

	/**
	 * Paths from the intent; they are used for the starting-file search and as the whole item list
	 * in composing and published modes.
	 */
	String[] allFiles;

	/**
	 * Path of the first image decoded in the background, and the fallback whenever the gallery
	 * reports no current path; case 8 previews the cached bitmap under this key.
	 */
	String currentPath;

	/**
	 * Read alongside allFiles by index in loadForwardItems, so it needs at least as many entries
	 * as allFiles.
	 */
	String[] shortUrls;

	private Toast toast = null;

	/**
	 * Position of the item to open; the token 1 grouping loop sets it, and case 4 updates it when
	 * the gallery reports another selection.
	 */
	private int selectedIndex = 0;

	String address;

	/**
	 * Normalized form of address in archive mode; a sid equal to it is kept in threadIdMap even if
	 * it is among the excluded addresses.
	 */
	String selfAddress;
	
	String feed;

	private String shortUrl;
	
	private String identifyNumber;

	/**
	 * Keeps case 4 from hiding the top bar on the first selection; case 7 sets it back to true so
	 * that arrow-driven scrolls also leave the bar visible.
	 */
	private boolean firstLoad = true;
	
	private PlayImageDownloader imageDownloader;
	
	private ProgressDialog progressDialog;

	private ImageView imageView;

	boolean archive = false;

	boolean composing = false;

	boolean published = false;

	boolean pending = false;

	boolean loaded = false;

	/**
	 * Maps a thread id (or, in archive mode, a sid) to its conversation date; token 2 fills it,
	 * and token 1 drops any image whose thread is not a key, so an empty map yields no items.
	 */
	private HashMap<String, Long> threadIdMap = new HashMap<String, Long>();

	/**
	 * Normalized special-contact numbers collected in the background; in archive mode, sids found
	 * here are left out of threadIdMap.
	 */
	ArrayList<String> addresses = new ArrayList<String>();

	/**
	 * Thread ids of the same special contacts; in non-archive mode, conversations with these ids
	 * are left out of threadIdMap, except the thread from the intent.
	 */
	ArrayList<String> threadIds = new ArrayList<String>();

	private ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

	/**
	 * Path of the image to open first; it comes from the intent, may be replaced by the existence
	 * search in onCreate, and is cleared in case 4 once the shown item's name differs from it.
	 */
	private String filename;

	/**
	 * Created as a field, so it is bound to the main thread's looper; messages posted from the
	 * background task are therefore handled on the UI thread.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {

			// Message codes: 1 shows, 2 hides and 3 toggles the top bar; 4 reports a new
			// selection; 5 and 6 show and hide the more button; 7 scrolls by one image; 8 previews
			// the cached first image.
			switch (msg.what) {
			// show counterview
			case 1:
				topLayout.setVisibility(View.VISIBLE);
				break;
			// no counterview
			case 2:
				topLayout.setVisibility(View.INVISIBLE);
				break;
			case 3:
				// The toggle only switches between VISIBLE and INVISIBLE; a GONE bar is left as it
				// is.
				if (topLayout.getVisibility() == View.INVISIBLE) {
					topLayout.setVisibility(View.VISIBLE);

				} else if (topLayout.getVisibility() == View.VISIBLE) {
					topLayout.setVisibility(View.INVISIBLE);
				}
				break;
			case 4:
				// The bundle carries the item's file path, download url, address, thread, name,
				// merge count and selection; arg1 is the position and arg2 the item count.
				Bundle data = msg.getData();
				String filepath = data.getString("filepath");
				String url = data.getString("url");
				String address = data.getString("address");
				String threadId = data.getString("thread");
				String name = data.getString("name");
				int repeat = data.getInt("repeat");

				int selection = data.getInt("selection");

				// The bundle's selection is compared, but selectedIndex takes arg1.
				if (selection != selectedIndex) {

					if (!firstLoad) {
						topLayout.setVisibility(View.INVISIBLE);
					}

					selectedIndex = msg.arg1;
				}

				leftButton.setEnabled(true);
				rightButton.setEnabled(true);

				String title = "";
				// Outside composing and published modes, the title is rebuilt only at the first or
				// last position when the thread differs from lastThreadId, or when no thread has
				// been shown yet.
				if (composing || published) {
					titleView.setText(R.string.play_image_title);
				} else if ((msg.arg1 == 0 || msg.arg1 == (msg.arg2 - 1))
						&& (TextUtils.isEmpty(lastThreadId) || !lastThreadId
								.equalsIgnoreCase(threadId))) {

					if (!archive) {
						try {
							// A thread id that does not parse falls back to the bundle's address
							// as the title.
							long tid = Long.parseLong(threadId);
							List<RecipientUtils.Recipient> recipients = MessageSender
							.getInstance().getContactsForThread(tid);
							
							// Only a conversation with exactly one recipient uses that recipient's
							// number; group threads and a null list use the bundle's address.
							if (recipients != null && recipients.size() == 1) {
								title = recipients.get(0).number;
							} else {
								title = address;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
							title = address;
						}
					} else {
						title = address;
					}

					
					
					// A found contact's display name replaces the raw number; a number with a MUC
					// domain becomes the group-chat image title instead.
					if (!TextUtils.isEmpty(title)) {
						ContactFinder finder = new ContactFinder(
								getApplicationContext());
						ContactFinder.ContactInfo2 info = finder.findContact(title);
						if (info != null) {
							title = info.displayName;
						} else if (MucHelper.hasMucDomain(title)) {
							title = getResources().getString(
									R.string.muc_chat_image_title);
						}
					}
					// Checked again after the contact lookup, so a compact or full MUC domain
					// still yields the group-chat title.
					if (MucHelper.hasCompactMucDomain(title)
							|| MucHelper.hasMucDomain(title)) {
						title = getResources().getString(
								R.string.muc_chat_image_title);
					}
					// A merged item (repeat > 1) gets the count put into the title string, e.g. a
					// repeat of 3 passes the title and 3 into the format.
					if (repeat > 1) {
						title = getResources().getString(
								R.string.group_image_tile, title, repeat);
					}
					titleView.setText(title);
				}

				// The counter is one-based: arg1 = 2 and arg2 = 10 show "3/10"; the same text goes
				// to both the normal and the dim counter.
				counterView.setText(new StringBuilder(String
						.valueOf(msg.arg1 + 1)).append("/").append(msg.arg2)
						.toString());
				dimCounterView.setText(new StringBuilder(String
						.valueOf(msg.arg1 + 1)).append("/").append(msg.arg2)
						.toString());

				// Only items that have both a path and a download url are considered for download.
				if (!TextUtils.isEmpty(filepath) && !TextUtils.isEmpty(url)) {
					int slashIndex = filepath.lastIndexOf("/");
					if (slashIndex != -1) {
						String tmpFilepath = filepath.substring(slashIndex + 1);
						// A thumbnail path is redirected to the full-size directory with the same
						// file name, e.g. thumbnailDir + "/a.jpg" becomes attachmentImageDir +
						// "/a.jpg"; the isay thumbnail directory is mapped the same way.
						if (filepath.startsWith(AttachmentPaths.thumbnailDir)) {
							filepath = new StringBuilder(
									AttachmentPaths.attachmentImageDir).append(
									"/").append(tmpFilepath).toString();
						}
						if (filepath
								.startsWith(AttachmentPaths.isayThumbnailDir)) {
							filepath = new StringBuilder(
									AttachmentPaths.isayImageDir).append("/")
									.append(tmpFilepath).toString();
						}
					}

					// Starts a download only when a downloader exists and the full-size file is
					// missing; progress is reported to progressHandler.
					if (imageDownloader != null
							&& !new File(filepath).exists()) {
						imageDownloader.downloadImage(filepath, url,
								progressHandler, 0);
					}
				}
				
				// At the first or last position, the toast tells the user that the gallery moved
				// into another person's thread; it is skipped on the first image, when
				// lastThreadId is still empty.
				if (!composing && !published
						&& (msg.arg1 == 0 || msg.arg1 == (msg.arg2 - 1))
						&& !TextUtils.isEmpty(lastThreadId)
						&& !lastThreadId.equalsIgnoreCase(threadId)) {
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(AppContext.getInstance(),
							getResources().getString(
									R.string.show_image_with_somebody,
									title), Toast.LENGTH_SHORT);
					toast.show();
				}

				
				// Once the user reaches an item with a different name, filename no longer names
				// the shown image.
				if (filename == null || !filename.equalsIgnoreCase(name)) {
					filename = null;
				}

				firstLoad = false;
				lastThreadId = threadId;

				// Looked up with the redirected full-size path, the same key the save action
				// stores in savedPaths.
				if (imageGallery.savedPaths.containsKey(filepath)) {
					saved = true;
				} else {
					saved = false;
				}

				break;
			case 5:
				moreButton.setVisibility(View.VISIBLE);
				break;
			case 6:
				moreButton.setVisibility(View.INVISIBLE);
				break;
			case 7:
				
				firstLoad = true;
				// arg1 = 1 scrolls back and arg2 = 1 scrolls forward; arg1 wins if both are set.
				boolean bLeft = msg.arg1 == 1;
				boolean bRight = msg.arg2 == 1;
				
				if (bLeft) {
					imageGallery.scrollToPrevious();
				} else if (bRight){
					imageGallery.scrollToNext();
				}
			
				break;
			case 8:
				// Shows the first decoded bitmap, fitted to the screen, in the placeholder image
				// view until showControls hides that view.
				if (currentPath != null) {
					Bitmap bitmap = imageGallery.bitmapCache
							.get(currentPath);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						
						
						int bWidth = bitmap.getWidth();
						int bHeight = bitmap.getHeight();
						
						float scaleWidth = (float) screenWidth / (float)bWidth;
						float scaleHeight = (float) screenHeight / (float)bHeight;
						// Fits the image by the tighter axis: on a 1080x1920 screen, a 2160x1920
						// bitmap gives 0.5 and 1.0, so the scale is 0.5.
						float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
						
						// Caps enlargement at 2x; a 270x480 bitmap on that screen would otherwise
						// scale by 4.
						if (scale > 2.0f) {
							scale = 2.0f;
						}
						
						// A zero screen dimension would give a scale of 0, which would make the
						// image vanish; 1 is used instead.
						if (scale == 0.0f) {
							scale = 1.0f;
						}
						
						
						imageView.setScaleType(ImageView.ScaleType.MATRIX);
						
						Matrix matrix = new Matrix();
						matrix.setValues(new float[]{1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f});
						// First centres the unscaled bitmap (the integer division can drop half a
						// pixel), then scales it about the screen centre, so the image stays
						// centred at the new size.
						matrix.postTranslate((screenWidth - bWidth) / 2, (screenHeight - bHeight) / 2);
						
						matrix.postScale(scale, scale, screenWidth / 2, screenHeight / 2);
						imageView.setImageMatrix(matrix);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives download progress as a bundle holding the file name and a progress value.
	 */
	private Handler progressHandler = new Handler() {
		public final void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				String file = bundle.getString("filename");
				int progress = bundle.getInt("progress");
				
				if (!TextUtils.isEmpty(file)) {
					if (galleryAdapter != null) {
						// A progress value from 0 to 99 is stored per file in pathIndexes; 200
						// means the download finished and 300 means it failed; any other value
						// only refreshes the adapter.
						if (progress >= 0 && progress < 100) {
							imageGallery.pathIndexes.put(file, progress);
						} else if (progress == 200) {
							// download finished
							String path = imageGallery.getCurrentPath();
							// The downloader reports bare file names, so the current path is cut
							// to its name before comparing; for example "/x/y/a.jpg" becomes
							// "a.jpg".
							if (TextUtils.isEmpty(path)) {
								path = currentPath;
							}
							
							if (!TextUtils.isEmpty(path)) {
								int slashIndex = path.lastIndexOf("/");
								if (slashIndex != -1) {
									String tmpFile = path.substring(slashIndex + 1);
									path = tmpFile;
								}
								
								// The more button appears 200 ms after the download of the shown
								// image finishes, so menu actions then act on a local file.
								if (path.equalsIgnoreCase(file)) {
									uiHandler.sendEmptyMessageDelayed(5, 200);
								}
							}
							
							imageGallery.pathIndexes.remove(file);
						} else if (progress == 300) {
							// download failed
							imageGallery.pathIndexes.remove(file);
						}
						
						if (galleryAdapter != null) {
							galleryAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	};


	/**
	 * The operations panel is closed first; a second back press leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (operationsLayout.getVisibility() == View.VISIBLE) {
			operationsLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		
		// The gallery is only resized when the display size actually changes.
		if (screenWidth != width || screenHeight != height) {
			screenWidth = width;
			screenHeight = height;
			imageGallery.updateViewSize(screenWidth, screenHeight);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Clears the flag that the avatar action sets to "1" before launching the crop screen,
		// whatever the result.
		AppContext.putPreference("temp_youni_call_activity", "0");

		switch (requestCode) {
		case 1:
			// Request 1 is the avatar crop, which returns its bitmap in the "data" extra because
			// the intent asked for return-data.
			if (data != null) {
				final Bitmap bitmap = (Bitmap) data
				.getParcelableExtra("data");

				if (bitmap != null) {
					(new YNAlertDialog.Builder(PlayImageActivity.this)).setMessage(
							R.string.settings_confirm_pic_title).setTitle(
									R.string.settings_confirm_pic).setPositiveButton(
											R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialoginterface,
														int i) {

													ByteArrayRequest request = new ByteArrayRequest();

													// The upload always sends a 400x400 image, and the
													// cropped original is recycled once the scaled copy
													// exists.
													final Bitmap bm = Bitmap.createScaledBitmap(
															bitmap, 400, 400, false);

													if (bitmap != null) {
														bitmap.recycle();
													}

													ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

													// Encodes the image as JPEG at quality 100 into
													// memory; those bytes are the upload payload.
													bm.compress(Bitmap.CompressFormat.JPEG, 100,
															byteArrayOutputStream);

													request.setPayload(byteArrayOutputStream
															.toByteArray());

													ApiRequests
													.uploadUserData(
															request,
															new HttpCallback<ByteArrayRequest, ResultCodeResponse>() {

																@Override
																public void onError(Exception e,
																		String message) {

																	Toast.makeText(
																			PlayImageActivity.this,
																			R.string.settings_modification_failed,
																			Toast.LENGTH_SHORT).show();

																}

																@Override
																public void onResponse(
																		HttpRequest<ByteArrayRequest> request,
																		HttpResponse<ResultCodeResponse> response) {

																	com.quararex.youni.net.ResultCodeResponse res = response
																	.getMessage();
																	// Success requires an empty body together with a
																	// parsed result code of 0; anything else shows the
																	// failure toast.
																	if (response.getBodyLength() == 0
																			&& res != null
																			&& res.getResultCode() == 0) {

																		// Only a confirmed upload writes the avatar to local
																		// storage.
																		saveBitmapToFile(bm);

																		Toast.makeText(
																				PlayImageActivity.this,
																				R.string.settings_modification_succeeded,
																				Toast.LENGTH_SHORT)
																				.show();

																	} else {
																		Toast.makeText(
																				PlayImageActivity.this,
																				R.string.settings_modification_failed,
																				Toast.LENGTH_SHORT)
																				.show();
																	}

																}
															}, null, PlayImageActivity.this);

												}
											}).setNegativeButton(R.string.alert_dialog_cancel,
													new android.content.DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
				}
			}

			break;

		}
	}

	
	/**
	 * Writes the bitmap as JPEG to the avatar path on a new thread, so the caller returns at once;
	 * a null bitmap does nothing.
	 */
	public static void saveBitmapToFile(final Bitmap bitmap) {
		if (bitmap != null) {

			new Thread() {
				@Override
				public void run() {
					super.run();

					File f = new File(FileUtils.getAvatarPath());
					FileOutputStream out = null;

					try {
						out = new FileOutputStream(f);
						boolean bl = bitmap.compress(
								Bitmap.CompressFormat.JPEG, 100, out);
						// Flushes only when compress reports success; the stream is closed in
						// finally either way, and I/O errors are only printed.
						if (bl) {
							out.flush();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both calls must come before setContentView, otherwise the title feature cannot be
		// removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.play_image_activity);

		Intent intent = getIntent();
		this.shortUrl = intent.getStringExtra("short_url");

		// These intent extras decide the mode; archive mode uses an address instead of a
		// downloader, while the other modes rely on threadId or on the allfiles and shortUrls
		// arrays.
		this.threadId = intent.getLongExtra("threadId", -1);

		this.filename = intent.getStringExtra("filename");

		this.identifyNumber = intent.getStringExtra("identifyNumber");
		
		archive = intent.getBooleanExtra("archive", false);
		
		if (archive) {
			this.address = intent.getStringExtra("address");
			this.selfAddress = PhoneNumberUtils2.normalizeNumber(address);
		} else {
			imageDownloader = PlayImageDownloader.getInstance(progressHandler);
		}
		
		composing = intent.getBooleanExtra("zyzy_composing", false);

		published = intent.getBooleanExtra("zyzy_published", false);
		
		allFiles = intent.getStringArrayExtra("allfiles");

		shortUrls = intent.getStringArrayExtra("shortUrls");

		feed = intent.getStringExtra("feed");

		// Expects selected to index into allFiles; the loop below tests indexes at equal distance
		// above and below it for a file that exists on disk.
		int selected = intent.getIntExtra("selected", -1);
		if (selected != -1) {		
			int length = allFiles == null ? 0 : allFiles.length;

			boolean back = true;
			boolean forward = true;

			// search outwards from the selected index for an existing file
			for (int offset = 0; back || forward; offset++) {
				// Tests selected + offset before selected - offset, so the upper neighbour wins a
				// tie; e.g. with selected = 3 and files 3 and 4 missing, offset 1 checks 4 and
				// then picks 2.
				if (back && selected + offset < length) {

					String fp = allFiles[selected + offset];
					if (!TextUtils.isEmpty(fp)) {

						File f = new File(fp);

						if (f.exists()) {
							filename = fp;
							break;
						}
					}
				} else {
					back = false;
				}

				// The loop ends once both directions are out of range; if no file exists, filename
				// keeps its intent value.
				if (forward && selected - offset >= 0) {
					String fp = allFiles[selected - offset];
					if (!TextUtils.isEmpty(fp)) {
						File f = new File(fp);
						if (f.exists()) {
							filename = fp;

							break;
						}
					}
				} else {
					forward = false;
				}
			}
		}
		

		// Published mode also needs a downloader, because its items carry short urls.
		if (published) {
			imageDownloader = PlayImageDownloader
			.getInstance(progressHandler);
		}

		// These pixel sizes drive the gallery's view size and the preview fit in case 8, and are
		// refreshed in onConfigurationChanged.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		

		topTabLayout = (RelativeLayout) this.findViewById(R.id.top_tab);
		backButton = (Button) this.findViewById(R.id.back);
		rotateRightButton = (ImageButton) this
				.findViewById(R.id.rotate_right);
		rotateLeftButton = (ImageButton) this.findViewById(R.id.rotate_left);
		zoomButton = (ImageButton) this.findViewById(R.id.zoom);
		zoomOutButton = (ImageButton) this.findViewById(R.id.zoomout);
		shareButton = (ImageButton) this.findViewById(R.id.share);
		moreButton = (ImageButton) this
				.findViewById(R.id.button_play_image_more);
		leftButton = (ImageButton) this
				.findViewById(R.id.button_play_image_left);
		rightButton = (ImageButton) this
				.findViewById(R.id.button_play_image_right);

		operationsLayout = (LinearLayout) findViewById(R.id.play_image_operations);
		setAvatarView = (TextView) findViewById(R.id.play_image_set_avatar);
		setWallpaperView = (TextView) findViewById(R.id.play_image_set_wallpaper);
		saveView = (TextView) findViewById(R.id.play_image_save);
		forwardView = (TextView) findViewById(R.id.play_image_forward);
		forwardMucView = (TextView) findViewById(R.id.play_image_forward_to_muc);
		cancelView = (TextView) findViewById(R.id.play_image_cancel);

		deleteZyzyView = (TextView) findViewById(R.id.play_image_delete_zyzy);
		forwardZyzyView = (TextView) findViewById(R.id.play_image_forward_zyzy);

		titleView = (TextView) this.findViewById(R.id.title);
		counterView = (TextView) this.findViewById(R.id.title2);
		dimCounterView = (TextView) this.findViewById(R.id.title2_dim);
		imageView = (ImageView) this.findViewById(R.id.image_file);

		setAvatarView.setOnClickListener(this);
		setWallpaperView.setOnClickListener(this);
		saveView.setOnClickListener(this);
		forwardView.setOnClickListener(this);
		forwardMucView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		deleteZyzyView.setOnClickListener(this);
		forwardZyzyView.setOnClickListener(this);

		backButton.setOnClickListener(this);
		rotateRightButton.setOnClickListener(this);
		rotateLeftButton.setOnClickListener(this);
		zoomButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		imageGallery = (ImageGallery) findViewById(R.id.image_gallery);
		// The adapter starts with no items; setItems fills it later from the chosen source.
		galleryAdapter = imageGallery.new ImageAdapter(this, null);
		topLayout = (RelativeLayout) this.findViewById(R.id.play_image_top);
		imageGallery.setAdapter(galleryAdapter);
		imageGallery.setHandler(uiHandler);
		imageGallery.setViewSize(screenWidth, screenHeight);

		// Touch gestures on the frame are handed to the gallery, which acts as both listener and
		// target.
		gestureLayout = (GestureFrameLayout) this
				.findViewById(R.id.gesture_framelayout);
		gestureLayout.setListener(imageGallery);
		gestureLayout.setGallery(imageGallery);
		queryHandler = new QueryHandler(getContentResolver());
		
		// Conversation and archive modes load through the background task and the two queries;
		// composing and published modes build items straight from allFiles.
		if (!composing && !published) {
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					// params[0] is filename; the task first resolves which on-disk copy to show.
					String path = params[0];
					String deletePath = path;
					
					// Three candidates exist: the thumbnail path, the full-size attachment path,
					// and the name itself trimmed to start at "/mnt/". The name is used if it
					// exists, else the attachment copy if it exists, else the thumbnail path.
					path = AttachmentPaths.thumbnailDir + File.separator + path;
					String path2 = AttachmentPaths.attachmentImageDir
							+ File.separator + deletePath;
					
					
					int slashIndex = deletePath.indexOf("/mnt/");
					if (slashIndex != -1) {
						deletePath = deletePath.substring(slashIndex);
					}
					
					if (!new File(deletePath).exists()) {
						if (new File(path2).exists()) {
							path = path2;
						}
					} else {
						path = deletePath;
					}
					
					// Decodes only when the cache has no entry, so a bitmap already cached under
					// that path is reused.
					if (imageGallery.bitmapCache.get(path) == null) {
						Bitmap bitmap = ImageGallery
								.decodeBitmap(path);

						imageGallery.bitmapCache.put(path,
								bitmap);
					}

					// Called directly on the worker thread; it only sets a field and posts message
					// 8, which runs on the UI thread.
					doProgressUpdate(path);

					// Special contacts are collected only when "sms_safe" is 0 and
					// "sms_safe_range" is 1; both default to 1 when unset.
					int isOfficialValue = Integer.valueOf(AppContext.getPreference(
							"sms_safe", String.valueOf(1)));

					if (isOfficialValue == 0) {
						int isMeValue = Integer.valueOf(AppContext.getPreference(
								"sms_safe_range", String.valueOf(1)));
						if (isMeValue == 1) {
							Cursor cur = null;
							try {
								cur = getContentResolver().query(
										SpecialContactsProvider.SpecialContacts.CONTENT_URI,
										new String[] { "scontact_phone" },
										"scontact_type=1", null,
										null);

								if (cur != null && cur.getCount() > 0) {
									// Needs the service to read the private-mode state; with no
									// service, or with private mode open, nothing is excluded.
									if (((AppContext) getApplicationContext()).getYouniService() != null) {
										try {
											if (!((AppContext) getApplicationContext())
													.getYouniService()
													.isPrivateModeOpen()) {

												while (cur.moveToNext()) {
													String number = cur
													.getString(0);
													// Each special contact's thread id is looked up,
													// creating the thread if needed, so token 2 can
													// match conversation ids against threadIds.
													long threadId = Telephony.Threads
													.getOrCreateThreadId(AppContext.getInstance(),
															number);
													number = PhoneNumberUtils2
													.normalizeNumber(number);
													addresses.add(number);
													threadIds
													.add(String
															.valueOf(threadId));

												}
											}
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cur != null) {
									cur.close();
								}
							}
						}

					}

					return null;
				}

				// Shared by the background call above and onProgressUpdate.
				private void doProgressUpdate(String... paths) {
					currentPath = paths[0];
					uiHandler.sendEmptyMessage(8);
				}

				protected void onProgressUpdate(String... paths) {
					doProgressUpdate(paths);
				};

				@Override
				protected void onPostExecute(String result) {

					// Runs after doInBackground, so the exclusion lists are complete before the
					// thread-date query starts.
					if (!archive && threadId != -1) {


						// Lists conversations with their dates, oldest first; token 2 uses these
						// dates to order the image threads.
						Uri uri = Uri.parse("content://mms-sms/conversations")
								.buildUpon().appendQueryParameter("simple",
								"true").build();

						queryHandler.startQuery(2, null, uri, new String[] {
								"_id", "date" }, null, null, "date asc");

					} else if (archive && !TextUtils.isEmpty(address)) {
						// The selection relies on the provider placing it in parentheses: it
						// closes the condition and appends GROUP BY (sid), giving one row per sid.
						// If neither branch applies, no query starts.
						Uri uri = ArchiveDataStructs.Sms.CONTENT_URI;
						queryHandler.startQuery(2, null, uri, new String[] {
								"sid", "date" }, "0==0) GROUP BY (sid",
								null, "date asc");
					}
				}

			}.execute(filename);
		} else if (composing) {
			loadComposingItems();
		} else {
			loadForwardItems();
		}
		

	}
	
	/**
	 * Called once items are set; the arrows only appear when the adapter holds more than one
	 * entry, and the preview image and progress view are removed.
	 */
	private void showControls() {
		counterView.setVisibility(View.VISIBLE);
		dimCounterView.setVisibility(View.VISIBLE);
		if (galleryAdapter.getCount() > 1) {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}

		topLayout.setVisibility(View.VISIBLE);
		counterView.setVisibility(View.VISIBLE);

		imageView.setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.GONE);
	}
	
	/**
	 * Builds one item per passed file, all in a single group, then opens the gallery at the entry
	 * of filename (index 0 if it is not found).
	 */
	private void loadComposingItems() {
		int curCount = 0;
		int size = 0;
		for (int i = 0; i < allFiles.length; i++) {
			String path = allFiles[i];
			GalleryItem item = new GalleryItem();
			item.path = path;
			item.repeatCount = 1;
			item.groupIndex = i;
			item.groupSize = size = allFiles.length;
			items.add(item);
			if (path != null && path.equals(filename)) {
				curCount = i;
			}
		}

		galleryAdapter.setItems(items);

		showControls();

		int initCount = size;

		// For more than one file, the start moves to the file's index plus the first multiple of
		// size that is at least 150; e.g. size 4 and index 2 give 152 + 2 = 154, which is still 2
		// more than a multiple of 4.
		if (initCount > 1) {
			while(initCount < 150) {
				initCount += size;
			}

			curCount += initCount;
		}
		
		imageGallery.setSelection(curCount);
	}

	private void loadForwardItems() {
		int curCount = 0;
		int size = 0;
		for (int i = 0; i < allFiles.length; i++) {
			String path = allFiles[i];
			GalleryItem item = new GalleryItem();
			item.path = path;
			item.repeatCount = 1;
			item.groupIndex = i;
			item.groupSize = size = allFiles.length;
			// Each item also takes its short url from the parallel array.
			item.shortUrl = shortUrls[i];
			items.add(item);
			if (path != null && path.equals(filename)) {
				curCount = i;
			}
		}

		galleryAdapter.setItems(items);

		showControls();

		int initCount = size;

		if (initCount > 1) {
			while(initCount < 150) {
				initCount += size;
			}

			curCount += initCount;
		}
		
		imageGallery.setSelection(curCount);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the gallery's bitmaps and stops the downloader when the activity ends.
		galleryAdapter.recycleBitmaps();
		
		if (imageDownloader != null) {
			imageDownloader.clear();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.rotate_left:
			imageGallery.rotateCounterClockwise();
			break;
		case R.id.rotate_right:
			imageGallery.rotateClockwise();
			break;
		case R.id.zoomout:

			imageGallery.zoomOut();

			break;
		case R.id.zoom:

			imageGallery.zoomIn();
			break;
		case R.id.share:

			imageGallery.noop();

			break;
			
		case R.id.play_image_set_avatar:
			{
				String path = imageGallery.getCurrentPath();
				if (TextUtils.isEmpty(path)) {
					path = currentPath;
				}
				
				if (!TextUtils.isEmpty(path)) {
					hideOperations();
					Uri uri = Uri.fromFile(new File(path));
					// Asks a crop activity for a square 200x200 image returned as data; the result
					// arrives in onActivityResult with request code 1.
					final String ACTION_CROP = "com.android.camera.action.CROP";
					Intent intent = new Intent(ACTION_CROP);
					intent.setDataAndType(uri == null ? Uri
							.fromFile(new File(FileUtils.getTempImagePath()))
							: uri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 200);
					intent.putExtra("outputY", 200);
					intent.putExtra("return-data", true);
					
					// Marks that another activity is being opened; onActivityResult sets it back
					// to "0".
					AppContext.putPreference("temp_youni_call_activity", String.valueOf(1));
					startActivityForResult(intent, 1);
				}
			}
			break;
		case R.id.play_image_set_wallpaper:
			{
				String path = imageGallery.getCurrentPath();
				if (TextUtils.isEmpty(path)) {
					path = currentPath;
				}
				
				if (!TextUtils.isEmpty(path)) {
					hideOperations();
					Uri uri = Uri.fromFile(new File(path));
					// Hands the image to the wallpaper crop flow with identifyNumber and the
					// "message" tag, then closes this viewer.
					PictureIntents.startCrop(this, identifyNumber, uri,
							"message");
					finish();
				}
			}
			break;
			
		case R.id.play_image_delete_zyzy:
			{
				Intent data = new Intent();
				String path = imageGallery.getCurrentPath();
				if (TextUtils.isEmpty(path)) {
					path = currentPath;
				}
				
				if (!TextUtils.isEmpty(path)) {
					// Returns the shown path to the caller under "delete" with RESULT_OK; nothing
					// is deleted here.
					data.putExtra("delete", path);
					setResult(RESULT_OK, data);
					finish();
				}
			}
			break;
			
		case R.id.button_play_image_more:
			operationsLayout.setVisibility(View.VISIBLE);
			// Conversation and archive modes offer wallpaper and avatar; composing offers delete,
			// published offers forward, and the plain forward entry is hidden in both of those.
			if (!composing && !published) {
				setWallpaperView.setVisibility(View.VISIBLE);
				setAvatarView.setVisibility(View.VISIBLE);
				deleteZyzyView.setVisibility(View.GONE);
				forwardZyzyView.setVisibility(View.GONE);

			} else {
				setWallpaperView.setVisibility(View.GONE);
				setAvatarView.setVisibility(View.GONE);
				forwardView.setVisibility(View.GONE);

				if (composing) {
					deleteZyzyView.setVisibility(View.VISIBLE);
					forwardZyzyView.setVisibility(View.GONE);
				} 

				if (published) {
					forwardZyzyView.setVisibility(View.VISIBLE);
					deleteZyzyView.setVisibility(View.GONE);
				}
			}
			
			// The save entry is offered only while the shown image has not been saved.
			if (!saved) {
				saveView.setVisibility(View.VISIBLE);
			} else {
				saveView.setVisibility(View.GONE);
			}
			
			
			break;
		case R.id.play_image_save:
			{
				String path = imageGallery.getCurrentPath();
				if (TextUtils.isEmpty(path)) {
					path = currentPath;
				}
				
				if (!TextUtils.isEmpty(path)) {
					hideOperations();
					
					File file = new File(path);
					if (file.exists()) {
						Time lastSaveTime = new Time();
						lastSaveTime.setToNow();
						// The copy keeps the source extension in lower case and is named from the
						// current time, e.g. "a.PNG" is saved as IMG_<time>.png.
						String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
						String filename = new StringBuilder(lastSaveTime.format("IMG_%Y%m%d_%H%M%S.")).append(extension).toString();
						
						FileUtils2.copyFile(path, null, filename, AttachmentPaths.downloadsDir);
						// Records the saved copy under the source path, so case 4 and the more
						// menu treat this image as saved from now on.
						imageGallery.savedPaths.put(path, new StringBuilder(AttachmentPaths.downloadsDir).append(File.separator).append(filename).toString());
						saved = true;
						
						if (galleryAdapter != null) {
							galleryAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		case R.id.play_image_forward_zyzy:
			{
				Intent forwardIntent = new Intent(this, ZyzyEditActivity.class);
				String path = imageGallery.getCurrentPath();
				if (TextUtils.isEmpty(path)) {
					path = currentPath;
				}
				
				if (!TextUtils.isEmpty(path)) {
					forwardIntent.putExtra("key_forward_image", path);
					startActivity(forwardIntent);
				}
			}
			break;
			
		case R.id.play_image_forward:
			{
				String path = imageGallery.getCurrentPath();
				if (TextUtils.isEmpty(path)) {
					path = currentPath;
				}
				
				if (!TextUtils.isEmpty(path)) {
					hideOperations();
					// Sends the image as an EXTRA_STREAM file uri through the app's own new-chat
					// action.
					Intent sendIntent = new Intent("com.quararex.youni.newchat.send");
					sendIntent.setType("image/*");
					Uri uri = Uri.fromFile(new File(path));
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(sendIntent);
				}
			}
			
			break;
		case R.id.play_image_forward_to_muc:
			{
				String path = imageGallery.getCurrentPath();
				if (TextUtils.isEmpty(path)) {
					path = currentPath;
				}
				
				if (!TextUtils.isEmpty(path)) {
					hideOperations();
					Intent sendIntent = new Intent(this, MucRoomsActivity.class);
					sendIntent.putExtra("forward_image", true);
					Uri uri = Uri.fromFile(new File(path));
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(sendIntent);
				}
			}
			break;
			
		case R.id.play_image_cancel:
			hideOperations();
			break;
		case R.id.button_play_image_left:
			{
				// Posted to uiHandler as message 7 rather than scrolling directly, so firstLoad is
				// reset first.
				Message leftMsg = uiHandler.obtainMessage(7);
				leftMsg.arg1 = 1;
				leftMsg.arg2 = 0;
				leftMsg.sendToTarget();
			}
			break;

		case R.id.button_play_image_right:
			{
				Message rightMsg = uiHandler.obtainMessage(7);
				rightMsg.arg1 = 0;
				rightMsg.arg2 = 1;
				rightMsg.sendToTarget();
			}
			
			break;
		default:
			break;
		}
	}
	
	private void hideOperations() {
		operationsLayout.setVisibility(View.GONE);
	}


	/**
	 * Runs the two chained queries; token 2 (thread dates) always starts token 1 (image messages),
	 * and its callbacks run on the thread that created it, here the UI thread.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		protected final void onQueryComplete(int token, Object cookie,
				final Cursor cur) {

			if (token == 2) {

				threadIdMap.clear();

				if (cur != null) {

					while (cur.moveToNext()) {
						String id = cur.getString(0);
						long date = cur.getLong(1);

						// In phone mode a conversation is kept unless it belongs to a special
						// contact, but the intent's own thread is always kept.
						if (!archive && (!threadIds.contains(id) || id
								.equals(String.valueOf(threadId)))) {
							threadIdMap.put(id, date);
						} else if (archive && (!addresses.contains(id) || id.equals(String.valueOf(selfAddress)))) {
							// In archive mode, sids are compared with the special-contact numbers
							// instead, and selfAddress is always kept.
							threadIdMap.put(id, date);
						}
					}
					cur.close();
				}

				// Image messages are those whose subject ends in ".jpg" and whose body starts with
				// '[' or ends with ']'; the archive query also sorts by date.
				if (!archive && threadId != -1) {
					queryHandler.startQuery(
							1,
							null,
							Uri.parse("content://sms/"),
							new String[] { "_id", "subject", "body", "address",
									"date", "thread_id" },
							"(subject LIKE '%.jpg' ) AND ((body LIKE '[%') OR (body LIKE '%]'))",
							null, null);
				} else if (archive && !TextUtils.isEmpty(address)) {
					Uri uri = ArchiveDataStructs.Sms.CONTENT_URI;
					NumberFormatUtils.format(address);
					queryHandler.startQuery(
							1,
							null,
							uri,
							new String[] { "_id", "subject", "body", "address",
									"date", "sid" },
							"(subject LIKE '%.jpg' ) AND ((body LIKE '[%') OR (body LIKE '%]'))",
							null, "date asc");
				}
			} else

			if (token == 1) {

                // The list is rebuilt from scratch on each token 1 result; if the cursor is null
                // the adapter keeps its previous items.
                items.clear();

				if (cur != null) {

					cursor = cur;
					
					// With more than five columns, the thread comes from column 5 (thread_id or
					// sid); otherwise it is looked up by address.
					boolean hasSid = cursor.getColumnCount() > 5;

					while (cursor.moveToNext()) {

						// The subject holds the path after its first ']', e.g. "[x]/sdcard/a.jpg"
						// gives "/sdcard/a.jpg"; a subject without ']' is used whole.
						String filepath = cursor.getString(1);
						int index = filepath.indexOf("]");
						if (index != -1)
							filepath = filepath.substring(index + 1);

						GalleryItem item = new GalleryItem();
						item.path = filepath;
						item.address = cursor.getString(3);
						item.body = cursor.getString(2);
						item.date = cursor.getLong(4);
						item.repeatCount = 1;
						
						if (!hasSid) {
							item.threadId = String.valueOf(Telephony.Threads
							.getOrCreateThreadId(AppContext.getInstance(), item.address));
						} else {
							item.threadId = cursor.getString(5);
						}
						
						Long l = null;
						
						if (threadIdMap != null && !threadIdMap.isEmpty()) {
							l = threadIdMap.get(item.threadId);
						}
						
						if (l != null) {
							item.threadDate = l.longValue();
						} else {
							item.threadDate = -1;
						}
						
						// Drops images whose thread is not in threadIdMap (excluded or missing),
						// marked by threadDate -1.
						if (item.threadDate != -1) {
							items.add(item);
						}
						
						
					}
					
					

					if (threadIdMap != null && !threadIdMap.isEmpty()) {
						// Orders by thread date first so threads appear in the same order as the
						// conversation list, then by thread id to keep each thread contiguous,
						// then by message date. Equal dates return 0, so ties keep their query
						// order.
						Collections.sort(items, new Comparator() {
							public final int compare(Object o1, Object o2) {
								GalleryItem g1 = (GalleryItem) o1;
								GalleryItem g2 = (GalleryItem) o2;
								if (g1.threadDate < g2.threadDate) {
									return -1;
								} else if (g1.threadDate > g2.threadDate) {
									return 1;
								} else {
									if (g1.threadId.compareTo(g2.threadId) != 0) {
										return g1.threadId.compareTo(g2.threadId);
									}

									if (g1.date < g2.date) {
										return -1;
									}

									return g1.date > g2.date ? 1 : 0;
								}
							}
						});
					}
					

					int initPosition = 0;
					int size = 0;
					int position = 0;
					
					String lastId =  "";
					int lastCount = 0;
					int colorNo = 0;
					long lastDate = 0;
					
					size = items.size();

					// Group items by thread; items of one thread with the same date are merged
					while (position < size) {
						// Example: thread A with dates 10, 10, 20, then thread B with date 30,
						// becomes A10 (repeat 2, index 0 of 2), A20 (index 1 of 2) and B30 (index
						// 0 of 1).
						GalleryItem item = items.get(position);

						// selectedIndex becomes the position of the first item whose path matches
						// filename, in the list as merged so far.
						if (initPosition == 0) {
							if (filename.equals(item.path)) {
								initPosition = 1;
								selectedIndex = position;
							}
						}

						if (TextUtils.isEmpty(lastId)) {
							lastId = item.threadId;
							lastDate = item.date;
							position++;
							colorNo++;
							lastCount = 1;
						} else {
							if (lastId.equals(item.threadId)) {
								
								if (item.date == lastDate) {
									// Position is not advanced, because the next item has shifted
									// into this slot; the earlier item absorbs the duplicate's
									// count.
									items.remove(position);
									
									int prevIndex = position - 1;
									GalleryItem prevItem = items.get(prevIndex);
									prevItem.repeatCount++;
									size--;
									
									lastCount++;
									continue;
								}

								lastDate = item.date;
								position++;
								colorNo++;
								lastCount = 1;
							} else {
								// On a thread change, the finished run of colorNo items is
								// numbered 0 to colorNo - 1 from its first item.
								for (int j = 1; j <= colorNo; j++) {

									GalleryItem curItem = items.get(position - j);
									curItem.groupSize = colorNo;
									curItem.groupIndex = colorNo - j;
								}

								lastId = item.threadId;
								lastDate = item.date;
								position++;
								lastCount = 1;
								colorNo = 1;
							}
						}
					}

					// Closes the last group, which the loop never labels because no later thread
					// follows it; only the last item takes the last run's count, which matches
					// the repeatCount built during merging.
					for (int i = 1; i <= colorNo; i++) {

						GalleryItem item = items.get(position - i);
						item.groupSize = colorNo;
						item.groupIndex = colorNo - i;
						if (i == 1) {
							item.repeatCount = lastCount;
						}

					}
					
					// Shows the top bar 200 ms after closing the progress dialog, if one is
					// showing.
					if (progressDialog != null && progressDialog.isShowing()) {
						uiHandler.sendEmptyMessageDelayed(1, 200);
						progressDialog.dismiss();
					}
					
					galleryAdapter.setItems(items);

					// Selection = (getCount / updateItemCount) / 2 * updateItemCount +
					// selectedIndex; e.g. 300 and 10 give 150 + selectedIndex. A zero
					// updateItemCount leaves selectedIndex alone.
					final int newCount = galleryAdapter.updateItemCount();
					final int oldCount = galleryAdapter.getCount();
					if (oldCount <= 1) {

						leftButton.setVisibility(View.INVISIBLE);
						rightButton.setVisibility(View.INVISIBLE);
					}
					int oldsCount = newCount == 0 ? 0 : oldCount / newCount;
					imageGallery.setSelection(oldsCount / 2 * newCount
							+ selectedIndex);

					// Closes the same cursor that is stored in the cursor field.
					cur.close();
					
					
					// Runs after setItems, so the arrow visibility reflects the new item count.
					showControls();


				}
			}
		}
	}
}
