/*
 * Shows the header-bar background choices, with four built-in resource names in a list header and
 * bundled, cached-server and fetched items in the list, and applies a tap at once. Each selection
 * goes through applyResourceBackground or applyBackgroundPath, which set currentBackground, mark
 * it in the adapter, persist it to the "ui" preferences and redraw the preview. BackgroundLoadTask
 * fills the list in stages reported as numeric progress codes, while the shared handler takes
 * download progress from BackgroundDownloader and refreshes the list. On leaving by back button or
 * key, submitBackgroundChange compares the latest choice with the value read at start and, if it
 * differs, broadcasts and uploads it.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.topbackground.BackgroundDownloader;
import com.quararex.youni.modules.topbackground.TopBackgroundAdapter;
import com.quararex.youni.modules.topbackground.TopBackgroundFetcher;
import com.quararex.youni.modules.topbackground.TopBackgroundItem;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.modules.topbackground.TopBackgroundStore;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.net.SimpleResultResponse2;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.ViewUtils;

import java.io.File;
import java.util.Arrays;

public class TopBackgroundListActivity extends Activity
		implements
			View.OnClickListener,
			AdapterView.OnItemClickListener {
	private static final String LOG_TAG = TopBackgroundListActivity.class
			.getSimpleName();

	private ListView listView;
	private Button backButton;
	private Button confirmButton;
	private ImageView blueImage;
	private ImageView greenImage;
	private ImageView blackImage;
	private ImageView photoImage;
	/**
	 * Value read from the "ui" preferences when the screen opened, with blue filled in if empty;
	 * selections do not change it, so it serves as the baseline for submitBackgroundChange.
	 */
	private String savedBackground = null;
	TopBackgroundAdapter adapter;
	ImageView previewImage;
	/**
	 * Latest selection, either a "resource_default_*" name or a local file path.
	 */
	String currentBackground;
	int screenWidth;
	int screenHeight;
	Bitmap previewBitmap = null;
	private RelativeLayout previewContainer;
	/**
	 * Callback for the theme upload started in submitBackgroundChange.
	 */
	private HttpCallback<SettingsSyncRequest, SimpleResultResponse2> themeCallback;

	/**
	 * Shared by the list-load stage 6 and by item downloads; whichever dialog was created last is
	 * the one later dismissed.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_top_background_list);
		ViewUtils.applyBackground(this, findViewById(R.id.root_view), R.drawable.bg_greyline);
		previewImage = (ImageView) findViewById(R.id.top_background_preview);
        previewContainer = (RelativeLayout) findViewById(R.id.tab_preview);
        // The preview strip is 13/32 of the screen width tall, e.g. 1080 px wide gives 14040 / 32
        // = 438 px after integer division.
        int height = getResources().getDisplayMetrics().widthPixels * 13 / 32;
        ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
        params.height = height;
        previewContainer.setLayoutParams(params);
        
		listView = (ListView) findViewById(R.id.top_background_list);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		confirmButton = (Button) findViewById(R.id.correct);
        confirmButton.setOnClickListener(this);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The selection lives in the named "ui" preferences, while the first_top_background flag
		// below goes to the default shared preferences.
		savedBackground = PreferencesHelper.getPreferencesNamed(this, "ui").getString("top_background", "");
		LinearLayout topLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.top_background_header, null);
		listView.addHeaderView(topLayout);
		blueImage = (ImageView) topLayout.findViewById(R.id.default_blue);
		greenImage = (ImageView) topLayout.findViewById(R.id.default_green);
		blackImage = (ImageView) topLayout.findViewById(R.id.default_black);
		photoImage = (ImageView) topLayout.findViewById(R.id.default_photo);

		blueImage.setOnClickListener(this);
		greenImage.setOnClickListener(this);
		blackImage.setOnClickListener(this);
		photoImage.setOnClickListener(this);

		// The adapter receives the stored value as read, possibly empty, before the blue default
		// is filled in below.
		adapter = new TopBackgroundAdapter(this, savedBackground);
        
        // An empty stored value is treated as blue, so the blue tile's "using" marker is shown.
        if (TextUtils.isEmpty(savedBackground))
        {
            savedBackground = "resource_default_blue";
        }
        
        if(!TextUtils.isEmpty(savedBackground)) {
            if ("resource_default_blue".equals(savedBackground)) {
    			findViewById(R.id.default_blue_using).setVisibility(View.VISIBLE);
            } else if ("resource_default_green".equals(savedBackground)) {
    			findViewById(R.id.default_green_using).setVisibility(View.VISIBLE);
            } else if ("resource_default_black".equals(savedBackground)) {
    			findViewById(R.id.default_black_using).setVisibility(View.VISIBLE);
            } else if ("resource_default_photo".equals(savedBackground)) {
    			findViewById(R.id.default_photo_using).setVisibility(View.VISIBLE);
            }
        } else {
			findViewById(R.id.default_photo_using).setVisibility(View.VISIBLE);
        }
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Screen size is passed so the task can query backgrounds for this resolution.
        new BackgroundLoadTask().execute(new Integer[]{screenWidth, screenHeight});

		// Reattaches to a downloader that already exists so its progress messages reach this
		// screen's handler.
		if (BackgroundDownloader.isInstanceCreated()) {
			BackgroundDownloader.getInstance().setHandler(handler);
		}

        if (TextUtils.isEmpty(savedBackground))
        {
            savedBackground = "resource_default_photo";
        }
        updatePreview();
        // Starting equal to savedBackground means leaving without a tap submits nothing.
        currentBackground = savedBackground;

        prefs
                .edit()
                .putBoolean("first_top_background",false)
                .commit();

        EventLogger.logEvent(this, "top_background", "open_top_background_settings", 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PreferencesHelper.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaching the handler and dropping queued messages keeps later download progress from
        // touching this destroyed screen's adapter.
        if (BackgroundDownloader.isInstanceCreated()) {
            BackgroundDownloader.getInstance().setHandler(null);
        }
        handler.removeCallbacksAndMessages(null);
        PreferencesHelper.unregisterActivity(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back :
				// Submits before finishing so the broadcast and upload start as the screen closes.
				submitBackgroundChange();
				finish();
				break;
			// Each header tile applies its resource name, shows only its own "using" marker, hides
			// the other three, and refreshes the adapter so list items redraw their marks.
			case R.id.default_blue : {
				applyResourceBackground("resource_default_blue");
				findViewById(R.id.default_blue_using).setVisibility(
						View.VISIBLE);
				findViewById(R.id.default_green_using)
						.setVisibility(View.GONE);
				findViewById(R.id.default_black_using).setVisibility(View.GONE);
				findViewById(R.id.default_photo_using).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			}
			case R.id.default_green : {
				applyResourceBackground("resource_default_green");
				findViewById(R.id.default_blue_using).setVisibility(View.GONE);
				findViewById(R.id.default_green_using).setVisibility(
						View.VISIBLE);
				findViewById(R.id.default_black_using).setVisibility(View.GONE);
				findViewById(R.id.default_photo_using).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			}
			case R.id.default_black : {
				applyResourceBackground("resource_default_black");
				findViewById(R.id.default_blue_using).setVisibility(View.GONE);
				findViewById(R.id.default_green_using)
						.setVisibility(View.GONE);
				findViewById(R.id.default_black_using).setVisibility(
						View.VISIBLE);
				findViewById(R.id.default_photo_using).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			}
			case R.id.default_photo : {
				applyResourceBackground("resource_default_photo");
				findViewById(R.id.default_blue_using).setVisibility(View.GONE);
				findViewById(R.id.default_green_using)
						.setVisibility(View.GONE);
				findViewById(R.id.default_black_using)
						.setVisibility(View.GONE);
				findViewById(R.id.default_photo_using).setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

    /**
     * Persists currentBackground with restore version 2 to "ui", returns it to the caller as the
     * "top_background" extra with RESULT_OK, then stores the derived theme as "server_theme" and
     * dispatches task "5"; nothing happens when currentBackground is empty.
     */
    private void saveSelection()
    {
        if (TextUtils.isEmpty(currentBackground))
        {
            return;
        }
        Intent intent = new Intent();
        SharedPreferences.Editor editor = PreferencesHelper.getPreferencesNamed(this, "ui").edit();
        editor.putString("top_background", currentBackground)
                .putInt("restore_top_background_version",
                        2).commit();
        intent.putExtra("top_background", currentBackground);
        setResult(RESULT_OK, intent);
        String theme = currentBackground;
        // a downloaded background is reported by the part of its file name before the first '_'
        if(theme.contains("/") && !theme.endsWith("/")) {
			String fileName = theme.substring(theme.lastIndexOf("/")+1);
			if(fileName.indexOf("_")!=-1)
				theme = fileName.substring(0, fileName.indexOf("_")); 
		} else if (theme.equals("resource_default_photo")) {
			theme = String.valueOf(321);
		}
		AppContext.putPreference("server_theme", theme);
		QidianTaskHelper.dispatchTask(this, "5", true);
    }

    /**
     * Path counterpart of applyResourceBackground; currentBackground must be set before
     * saveSelection because that method reads the field.
     */
    final void applyBackgroundPath(String path) {
        currentBackground = path;
        adapter.setCurrentPath(path);
        saveSelection();
        updatePreview();
    }

    /**
     * Does nothing once the activity is finishing; otherwise asks TopBackgroundManager for the
     * current background at 130 dp, e.g. density 2.0 gives 260 px.
     */
    private void updatePreview() {
        if (!isFinishing())
        {
            int height = Math.round(130 * getResources().getDisplayMetrics().density);
            previewBitmap = TopBackgroundManager.getTopBackground(this, height);

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {

                    // A null or recycled bitmap leaves the previous preview image in place.
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        int width = previewBitmap.getWidth();
                        // Uniform scale so the bitmap width fills the screen width, e.g. a 540 px
                        // bitmap on a 1080 px screen scales by 2.0 on both axes and keeps its
                        // aspect ratio.
                        float fScaleRatio = (float) screenWidth / width;
                        Matrix matrix = new Matrix();
                        matrix.setScale(fScaleRatio, fScaleRatio);
                        previewImage.setScaleType(ImageView.ScaleType.MATRIX);
                        previewImage.setImageMatrix(matrix);
                        previewImage.setImageBitmap(previewBitmap);
                    }
                }
            });
        }
    }

	private void applyResourceBackground(String resourceName) {
		currentBackground = resourceName;
		adapter.setCurrentPath(resourceName);
		saveSelection();
		updatePreview();
	}

	/**
	 * Only what == 1 is handled: arg1 is the server background id and arg2 the status, where 0 to
	 * 100 is progress, 200 done and 300 error. The static pendingDownloads map on the adapter
	 * class is updated, and the list is refreshed even when the id is -1.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case 1 :
					if (adapter != null) {
						int serverBackgroundId = msg.arg1;
						int status = msg.arg2;
						if (serverBackgroundId != -1) {
							if (status >= 0 && status <= 100)
								// download in process
								TopBackgroundAdapter.pendingDownloads.put(
										serverBackgroundId, status);
							else if (status == 200)
								// download finished
								TopBackgroundAdapter.pendingDownloads
										.remove(Integer.valueOf(serverBackgroundId));
							else if (status == 300) {
								// download error
								TopBackgroundAdapter.pendingDownloads
										.remove(Integer.valueOf(serverBackgroundId));
								Toast.makeText(
										TopBackgroundListActivity.this,
										R.string.back_picture_download_error,
										Toast.LENGTH_SHORT).show();
							}
						}
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}

	};

	/**
	 * Loads list items in stages and reports each one by a progress code. Code 1 means bundled
	 * items are ready and 2 means cached server items are ready. Code 3 means offline with nothing
	 * cached, 4 means external storage is not writable, and 5 means offline with too few
	 * thumbnails. Code 6 means a server query is starting with a dialog, and 7 means fetched items
	 * are ready.
	 */
	final class BackgroundLoadTask extends AsyncTask {
		TopBackgroundItem assetBackgrounds[] = null;
		TopBackgroundItem serverBackgrounds[] = null;
		TopBackgroundItem localBackgrounds[] = null;
		boolean networkUnavailable = false;

		@Override
        protected final void onPreExecute() {
			// Runs on the UI thread before doInBackground, which reads networkUnavailable to
			// choose its branch.
			ConnectivityManager connectivityMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityMgr
					.getActiveNetworkInfo();
			if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable())
				networkUnavailable = true;
		}

		@Override
        protected final Object doInBackground(Object... params) {
            Integer[] ps = (Integer[]) params;
            final int width = ps[0];
            final int height = ps[1];

			assetBackgrounds = TopBackgroundManager
					.getThemes();
			this.publishProgress(1);
			serverBackgrounds = TopBackgroundStore.queryItemsByScreen(width,
					height);
			this.publishProgress(2);
			
			// Offline with no cached items, or unwritable external storage, shows a notice and
			// skips fetching.
			if ((serverBackgrounds == null || serverBackgrounds.length == 0)
					&& networkUnavailable) {
				this.publishProgress(3);
			} else if (!Environment.getExternalStorageDirectory().canWrite()) {
				this.publishProgress(4);
			} else {
				
				if(networkUnavailable) {
					// non network condition
					if(serverBackgrounds == null ||  serverBackgrounds.length == 0) {
						this.publishProgress(5);
						return null;
					} else {
						
						int totalAvailable = 0;
						TopBackgroundItem[] backgroundItems = serverBackgrounds;
						if (backgroundItems != null)
							for (TopBackgroundItem bi : backgroundItems)
								if (bi != null
										&& !TextUtils.isEmpty(bi.localThumbPath)
										&& new File(bi.localThumbPath).exists())
									totalAvailable++;
						        
						// Offline use needs more than half the cached thumbnails on disk. With 5
						// items, 5 / 2 = 2, so 2 files give code 5 and stop, while 3 go on.
						if (totalAvailable <= (serverBackgrounds.length / 2)) {
                            publishProgress(Integer.valueOf(5));
                            return null;
                        }					
					}
				}
				
				// No cached items means the query may take a while, so code 6 opens a progress
				// dialog that onPostExecute closes.
				if(serverBackgrounds == null ||  serverBackgrounds.length == 0) {
					this.publishProgress(6);
				}
				
				// Reached online, or offline when enough thumbnails are cached.
				localBackgrounds = TopBackgroundFetcher
						.queryTopBackgrounds(
								TopBackgroundListActivity.this,
								width, height);
				this.publishProgress(7);
			}
			return null;
		}

		@Override
        protected final void onPostExecute(Object result) {
			if (progressDialog != null && !isFinishing())
				progressDialog.dismiss();
		}
		
		@Override
        protected final void onProgressUpdate(Object... values) {
			// Codes 1, 2 and 7 each hand one array to updateItems; the others only toggle notice
			// views or open the dialog.
			final int operation = (Integer) values[0];
			if (!isFinishing())
				runOnUiThread(new Runnable() {
					@Override
                    public final void run() {
						if (operation == 1) {
							// render bundled backgrounds
							if (assetBackgrounds != null && adapter != null)
								adapter.updateItems(Arrays
										.asList(assetBackgrounds));
							return;
						}
						if (operation == 2) {
							// render server backgrounds
							if (serverBackgrounds != null && adapter != null)
								adapter.updateItems(Arrays
										.asList(serverBackgrounds));
							return;
						}
						if (operation == 3) {
							findViewById(R.id.network_unavailable)
									.setVisibility(View.VISIBLE);
						} else if (operation == 4)
							findViewById(R.id.sdcard_unready).setVisibility(
									View.VISIBLE);
						else if (operation == 5) {
							findViewById(R.id.network_unavailable)
									.setVisibility(View.VISIBLE);
                        }
        				 else if (operation == 6) {
							findViewById(R.id.network_unavailable)
									.setVisibility(View.GONE);
							progressDialog = new ProgressDialog(
									TopBackgroundListActivity.this);
							progressDialog.setTitle("");
							progressDialog
									.setMessage(getResources()
											.getText(
													R.string.back_picture_query_sever));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(true);
							progressDialog.show();
						} else if (operation == 7) {
							findViewById(R.id.network_unavailable)
									.setVisibility(View.GONE);
							if (localBackgrounds != null && adapter != null)
								adapter.updateItems(Arrays
										.asList(localBackgrounds));
						}
					}
				});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The header view takes list position 0, so the header count is subtracted to get the
		// adapter index.
		position -= listView.getHeaderViewsCount();
		final TopBackgroundItem item = (TopBackgroundItem) adapter
				.getItem(position);
		if (item != null) {
			// An available server item is downloaded first only when its original file is missing
			// locally and a URL is known. Unavailable server items are ignored, and every other
			// item is applied straight from localOriginalPath.
			if (item.source == TopBackgroundItem.Source.SERVER
					&& (item.isAvailable())) {
				boolean existsOnDevice = item.source == TopBackgroundItem.Source.ASSET
						|| item.source == TopBackgroundItem.Source.RESOURCE;
				if (!existsOnDevice)
					existsOnDevice = TextUtils
							.isEmpty(item.localOriginalPath) ? false :
								new File(item.localOriginalPath).exists();
				if (!existsOnDevice && !TextUtils.isEmpty(item.serverOriginalUrl)) {
					BackgroundDownloader.getInstance().setHandler(handler);
					ConnectivityManager connectivityMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetworkInfo = connectivityMgr
							.getActiveNetworkInfo();
					// With no usable network, an error toast is shown instead of a download.
					if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
						Toast.makeText(this,
								R.string.back_picture_download_error,
								Toast.LENGTH_SHORT).show();
						return;
					}
						// Stops quietly when SdCardUtil reports too little space for the amount
						// requested.
						if (!SdCardUtil.checkSpaceAvailable(
								TopBackgroundListActivity.this, 1L))
							return;
					new AsyncTask() {
						@Override
						protected final Object doInBackground(Object... params) {
							// A failed download deletes any partial file so the existence check
							// after the task does not apply it.
							try {
								BackgroundDownloader.getInstance()
										.downloadFile(item.serverId, item.serverOriginalUrl, item.localOriginalPath);
							} catch (Exception e) {
								e.printStackTrace();
								File file = new File(item.localOriginalPath);
								if (file.exists())
									file.delete();									
							}
							return null;
						}

						@Override
						protected final void onPreExecute() {
							progressDialog = new ProgressDialog(
									TopBackgroundListActivity.this);
							progressDialog.setTitle("");
							progressDialog
									.setMessage(getResources()
											.getText(
													R.string.back_picture_downloading));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(true);
							progressDialog.show();
						}

						@Override
						protected final void onPostExecute(Object result) {
							runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									if (progressDialog != null && !isFinishing())
										progressDialog.dismiss();
									// if the background is downloaded, apply it
                                    File downloadedFile = new File(
                                            item.localOriginalPath);
                                    // Applying only an existing file keeps the previous selection
                                    // when the download failed.
                                    if (downloadedFile.exists()) {
                                        applyBackgroundPath(item.localOriginalPath);
                                        findViewById(
                                                R.id.default_blue_using)
                                                .setVisibility(
                                                        View.GONE);
                                        findViewById(
                                                R.id.default_green_using)
                                                .setVisibility(
                                                        View.GONE);
                                        findViewById(
                                                R.id.default_black_using)
                                                .setVisibility(
                                                        View.GONE);
                                        findViewById(
                                                R.id.default_photo_using)
                                                .setVisibility(
                                                        View.GONE);
                                        adapter.notifyDataSetChanged();
                                    }
								}
							});
						}
					}.execute();
					// Returns so the direct apply below does not run before the download ends.
					return;
				}
			} else if (item.source == TopBackgroundItem.Source.SERVER
					&& !item.isAvailable())
				return;
			// A list item is now in use, so all four header markers are hidden.
			applyBackgroundPath(item.localOriginalPath);
			findViewById(R.id.default_blue_using).setVisibility(View.GONE);
			findViewById(R.id.default_green_using).setVisibility(View.GONE);
			findViewById(R.id.default_black_using).setVisibility(View.GONE);
			findViewById(R.id.default_photo_using).setVisibility(
					View.GONE);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Screen size is re-read after a configuration change so the preview scale matches the new
        // width.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        updatePreview();
	}
	
	/**
	 * Skips when either value is empty or the choice equals the one loaded at start. Otherwise it
	 * broadcasts "top_background_changed", logs and stores the theme, and uploads it, using the
	 * same name derivation as saveSelection.
	 */
	private void submitBackgroundChange() {
        if (TextUtils.isEmpty(savedBackground)||TextUtils.isEmpty(currentBackground)||savedBackground.equals(currentBackground))
        {
            return;
        }
        sendBroadcast(new Intent("top_background_changed"));
        String theme = currentBackground;
        if(theme.contains("/") && !theme.endsWith("/")) {
			String fileName = theme.substring(theme.lastIndexOf("/")+1);
			if(fileName.indexOf("_")!=-1)
				theme = fileName.substring(0, fileName.indexOf("_")); 
		}
		else if (theme.equals("resource_default_photo"))
			theme = String.valueOf(321);
		EventLogger.logEventWithValue(this, "top_background", "change_top_background", theme);
		SettingsSyncRequest request = new SettingsSyncRequest();
		request.setTheme(theme);
		AppContext.putPreference("server_theme", theme);
		final String selectedName = theme;
		// Any response writes the chosen theme to "server_theme" again.
		themeCallback = new HttpCallback<SettingsSyncRequest, SimpleResultResponse2>() {
			@Override
			public void onResponse(HttpRequest<SettingsSyncRequest> request,
					HttpResponse<SimpleResultResponse2> response) {
				response.getStatusCode();
				response.getMessage().getResultCode();
				AppContext.putPreference("server_theme", selectedName);
			}

			@Override
			public void onError(Exception e, String message) {}
		};
		ApiRequests.uploadUserConfig(request, themeCallback, null, this);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key submits first, then default handling closes the screen.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	        submitBackgroundChange();
	    }
		return super.onKeyDown(keyCode, event);
	}
}
