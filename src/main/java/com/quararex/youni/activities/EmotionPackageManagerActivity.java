/*
 * Shows a grid of emoticon packages and lets the user download, update, install ("select"),
 * remove, pause or cancel them, mostly by sending app-wide broadcasts and reacting to the
 * broadcasts that come back. Button and tile handlers record the tapped position in selectedIndex,
 * and later steps read that position to find the package they act on. Slow work (listing,
 * installing, deleting) runs on short-lived threads that post results to the handler, so grid and
 * dialog changes happen on the main thread. A single progressDialog slot is shared by every
 * operation; each path that finishes an operation dismisses it and nulls it.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.emotion.EmotionPackage;
import com.quararex.youni.modules.EmotionPackageAdapter;
import com.quararex.youni.modules.EmotionPackageView;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.SdCardUtil;

import java.io.File;
import java.util.ArrayList;

public class EmotionPackageManagerActivity extends Activity implements
		DialogInterface.OnCancelListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Dialog ids passed to showDialog; they differ only in which action name fills the limit
	 * message.
	 */
	protected static final int DIALOG_UP_TO_LIMIT_DOWNLOAD = 1;
	protected static final int DIALOG_UP_TO_LIMIT_SELECT = 2;
	private GridView emotionGrid;
	private EmotionPackageAdapter adapter;
	/**
	 * Grid position of the last tapped package; buttons, worker threads, the receiver and onCancel
	 * all resolve their package from it.
	 */
	private int selectedIndex;
	private ProgressDialog progressDialog;
	/**
	 * Whether the tapped package was already downloaded when its download began; the receiver uses
	 * it to choose between installing a fresh download and reporting an update.
	 */
	private boolean selectedInstalled;

	/**
	 * Built during field initialisation on the main thread, so its messages run there. what=0
	 * carries a fresh package list (or none); what=1 carries an install result in arg1: 0 failed,
	 * 1 installed after a download, 2 installed from the select button.
	 */
	private Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The instanceof test lets a message without a list still close the dialog.
				if (msg.obj instanceof ArrayList) {
					adapter.setPackages((ArrayList<EmotionPackage>) msg.obj);
					// Package states are reloaded together with the list so tiles show saved
					// per-package states.
					adapter.setEmotionStates(EmotionCache.loadStatusMap());
					emotionGrid.invalidateViews();
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case 1:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				switch (msg.arg1) {
				case 1:
					// Mode 1 means a just-downloaded package was installed, so the screen closes
					// after dropping the saved status file.
					EmotionCache.deleteStatusFile();
					finish();
					// falls through to show the success toast
				case 2:
					Toast.makeText(EmotionPackageManagerActivity.this,
							R.string.emotion_download_successed_toast,
							Toast.LENGTH_SHORT).show();
					break;
				case 0:
					break;
				}
				emotionGrid.invalidateViews();

				break;
			}
		}
	};

	/**
	 * Installs the package at selectedIndex off the main thread and reports through a what=1
	 * message whose arg1 is the mode on success or 0 on failure.
	 */
	private final class SelectEmotionThread extends Thread {
		private int mode;

		public SelectEmotionThread(int mode) {
			super("SelectEmotionThread");
			this.mode = mode;
		}

		public final void run() {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			EmotionPackage ep = (EmotionPackage) adapter
					.getItem(selectedIndex);
			// hasUpdate is read before installEmotion and written back afterwards, so the flag
			// after a successful install matches the one before it, whatever the install does to
			// it.
			boolean update = ep.hasUpdate;
			boolean installed = EmotionCache.installEmotion(ep);

			if (installed) {
				ep.selected = true;
				ep.hasUpdate = update;

				msg.arg1 = mode;
			} else {
				msg.arg1 = 0;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Set when a package info update arrives; read and cleared through consumeUpdatePending.
	 */
	public static boolean updatePending = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_emotion_package_manager);

		emotionGrid = (GridView) findViewById(R.id.emotion_grid);
		adapter = new EmotionPackageAdapter(this,
				new ArrayList<EmotionPackage>());
		emotionGrid.setAdapter(adapter);
		emotionGrid.setOnItemClickListener(this);
		emotionGrid.setOnItemLongClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.emotion_download).setOnClickListener(this);
		findViewById(R.id.emotion_update).setOnClickListener(this);
		findViewById(R.id.emotion_select).setOnClickListener(this);
		findViewById(R.id.emotion_cancel).setOnClickListener(this);
		findViewById(R.id.emotion_detail).setOnClickListener(this);
		findViewById(R.id.btn_panel_cancel).setOnClickListener(this);

		File cover = new File(EmotionCache.coverDir);
		ImageView topview = (ImageView) findViewById(R.id.top);
		if (cover.exists()) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),cover.getPath());
			bd.setTargetDensity((getResources().getDisplayMetrics()));
			topview.setImageDrawable(bd);
		}
		topview.setOnClickListener(this);

		// Non-cancelable dialog that stays up until a what=0 message arrives. With an empty cache
		// no message is sent here; the dialog then waits for the INIT_EMOTION_LIST broadcast,
		// whose thread posts the list.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread("InitEmotionPackageManager") {
			public final void run() {
				ArrayList<EmotionPackage> list = EmotionCache.listEmotions();

				if (list.size() == 0) {
					sendBroadcast(new Intent("com.quararex.youni.GET_EMOTION_LIST"));
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = list;
					handler.sendMessage(msg);
				}
			}
		}.start();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quararex.youni.REFRESH_UI");
		filter.addAction("com.quararex.youni.UPDATE_EMOTION_PACKAGE_INFO");
		filter.addAction("com.quararex.youni.UPDATE_COVER_IMAGE");
		filter.addAction("com.quararex.youni.INIT_EMOTION_LIST");
		filter.addAction("com.quararex.youni.DOWNLOAD_EMOTION_FROM_DETAIL");
		// From API 33 a receiver for non-system broadcasts must declare its export state; this one
		// only takes broadcasts from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	protected void onResume() {
		super.onResume();
		// If the settings API object exists and reports itself attached, it is finished each time
		// this screen comes to the front.
		if ((((AppContext)getApplicationContext()).getSettingsApi() != null)&&((AppContext)getApplicationContext()).getSettingsApi().isAttached()) {
			((AppContext)getApplicationContext()).getSettingsApi().finish();
		}
	}

	protected void onStart(){
		super.onStart();
		ActivityStack.registerActivity(this);
	}
	
	/**
	 * The receiver was registered in onCreate, so unregistering here pairs with it once per
	 * instance.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		ActivityStack.unregisterActivity(this);
	}

	protected void onStop() {
		super.onStop();

		// cancel() rather than dismiss() fires the cancel listener, so a download dialog still
		// open when the screen is hidden also triggers onCancel and its pause broadcast.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_UP_TO_LIMIT_DOWNLOAD:
			return new YNAlertDialog.Builder(this)
					.setMessage(R.string.tip_sms_noti_title)
					.setTitle(getString(
							R.string.emotion_manager_installed_num_limit,
							getString(R.string.emotion_manager_download)))
					.setPositiveButton(
							R.string.alert_dialog_ok, null)
					.create();
		case DIALOG_UP_TO_LIMIT_SELECT:
			return new YNAlertDialog.Builder(this)
					.setMessage(R.string.tip_sms_noti_title)
					.setTitle(getString(
							R.string.emotion_manager_installed_num_limit,
							getString(R.string.emotion_manager_select)))
					.setPositiveButton(
							R.string.alert_dialog_ok, null)
					.create();
		}
		return null;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			EmotionCache.deleteStatusFile();
			finish();
			break;
		case R.id.emotion_download:
			// Without an active, connected network only a toast is shown and the panel stays open.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
			} else {
				// At the install limit the panel is hidden and the limit dialog is shown instead
				// of downloading.
				if (!EmotionCache.hasCapacity()) {
					findViewById(R.id.emotion_btn_panel).setVisibility(
							View.GONE);
					showDialog(DIALOG_UP_TO_LIMIT_DOWNLOAD);
					break;
				}
				EmotionPackage ep = (EmotionPackage) adapter
						.getItem(selectedIndex);
				// When space is short nothing further happens here; any user feedback comes from
				// checkSpaceAvailable itself.
				boolean checked = SdCardUtil.checkSpaceAvailable(this, ep.size);
				if (!checked) {
					break;
				}

				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				// A partial temp file from an earlier paused download gives the starting percent;
				// otherwise it starts at 0%.
				String percent = getProgressText(ep);
				if (percent == null) {
					percent = "0%";
				}
				progressDialog.setMessage(getString(
						R.string.emotion_manager_downloading, percent));
				progressDialog.setOnCancelListener(this);
				progressDialog.show();

				// The download is requested by broadcast; progress then arrives as REFRESH_UI and
				// completion as UPDATE_EMOTION_PACKAGE_INFO.
				Intent intent = new Intent(
						"com.quararex.youni.DOWNLOAD_EMOTION");
				intent.putExtra("extra_emotion_package_info", ep);
				sendBroadcast(intent);
				findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
			}
			break;
		// Same flow as download but without the capacity check, since an update replaces a package
		// already counted.
		case R.id.emotion_update:
			ConnectivityManager cm2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info2 = cm2.getActiveNetworkInfo();
			if (info2 == null || !info2.isConnected()) {
				Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
			} else {

				EmotionPackage ep = (EmotionPackage) adapter
						.getItem(selectedIndex);
				boolean checked = SdCardUtil.checkSpaceAvailable(this, ep.size);
				if (!checked) {
					break;
				}

				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				String percent = getProgressText(ep);
				if (percent == null) {
					percent = "0%";
				}
				progressDialog.setMessage(getString(
						R.string.emotion_manager_downloading, percent));
				progressDialog.setOnCancelListener(this);
				progressDialog.show();

				Intent intent = new Intent(
						"com.quararex.youni.DOWNLOAD_EMOTION");
				intent.putExtra("extra_emotion_package_info", ep);
				sendBroadcast(intent);
				findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
			}
			break;
		case R.id.emotion_select:
			if (!EmotionCache.hasCapacity()) {
				findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
				showDialog(DIALOG_UP_TO_LIMIT_SELECT);
				break;
			}

			// Non-cancelable because the install thread always reports back through the handler,
			// which closes it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.emotion_manager_processing));
			progressDialog.show();
			new SelectEmotionThread(2).start();
			findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
			break;
		case R.id.emotion_cancel:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.emotion_manager_processing));
			progressDialog.show();
			// Deletes the package, then relists; the what=0 message refreshes the grid and closes
			// the dialog.
			new Thread() {
				public final void run() {
					EmotionCache
							.deleteEmotion((EmotionPackage) adapter
									.getItem(selectedIndex));

					ArrayList<EmotionPackage> list = EmotionCache
							.listEmotions();
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = list;
					handler.sendMessage(msg);
				}
			}.start();

			findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
			break;
		case R.id.emotion_detail:
			EmotionPackage ep = (EmotionPackage) adapter
					.getItem(selectedIndex);
			Intent intent = new Intent(this, EmotionPackageDetailActivity.class);
			intent.putExtra("extra_emotion_package_info", ep);
			startActivity(intent);

			findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
			break;
		case R.id.btn_panel_cancel:
		case R.id.emotion_btn_panel:
			findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
			break;
		case R.id.top:
			// Opens the detail screen for the package the service names as the cover. Nothing
			// happens if the service is absent or that id is not in the adapter.
			if (AppContext.getInstance().getYouniService() != null) {
				try {
					String id = AppContext.getInstance().getYouniService().getCoverPackageId();	
		            EmotionPackage ep1 = adapter.findPackage(id);
		            if (ep1 != null) {
						Intent Intentno = new Intent(this, EmotionPackageDetailActivity.class);
						Intentno.putExtra("extra_emotion_package_info", ep1);
						startActivity(Intentno);
						emotionGrid.invalidateViews();
		            }
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Taps beyond the last package are ignored, so the grid may hold more cells than packages. The
	 * tile's current state picks the action: 0 idle opens the button panel, 1 downloading pauses,
	 * 2 paused resumes.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position > adapter.getPackageCount() - 1) {
			return;
		}
		selectedIndex = position;

		EmotionPackageAdapter.EmotionPackageHolder holder = (EmotionPackageAdapter.EmotionPackageHolder) view
				.getTag();
		EmotionPackageView packageView = holder.packageView;

		int newState = packageView.getState();
		String packageId = packageView.getPackageId();
		// The stored state for this package is removed before acting, so the tile no longer shows
		// a saved state left over from an earlier run.
		adapter.removeEmotionState(packageId);

		EmotionPackage ep = (EmotionPackage) adapter.getItem(position);
		switch (newState) {
		case 0:
			findViewById(R.id.emotion_btn_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.emotion_btn_panel).setOnClickListener(this);

			// Panel rules: not downloaded shows only download. When downloaded, update shows only
			// if hasUpdate, and exactly one of select or cancel shows, depending on whether the
			// package is selected.
			if (ep.downloaded) {
				findViewById(R.id.emotion_download).setVisibility(View.GONE);
				if (ep.hasUpdate) {
					findViewById(R.id.emotion_update).setVisibility(
							View.VISIBLE);
					if (ep.selected) {
						findViewById(R.id.emotion_select)
								.setVisibility(View.GONE);
						findViewById(R.id.emotion_cancel).setVisibility(
								View.VISIBLE);
					} else {
						findViewById(R.id.emotion_select).setVisibility(
								View.VISIBLE);
						findViewById(R.id.emotion_cancel).setVisibility(
								View.GONE);
					}

				} else {
					findViewById(R.id.emotion_update).setVisibility(View.GONE);
					if (ep.selected) {
						findViewById(R.id.emotion_select)
								.setVisibility(View.GONE);
						findViewById(R.id.emotion_cancel).setVisibility(
								View.VISIBLE);
					} else {
						findViewById(R.id.emotion_select).setVisibility(
								View.VISIBLE);
						findViewById(R.id.emotion_cancel).setVisibility(
								View.GONE);
					}
				}
			} else {
				findViewById(R.id.emotion_download).setVisibility(View.VISIBLE);
				findViewById(R.id.emotion_update).setVisibility(View.GONE);
				findViewById(R.id.emotion_select).setVisibility(View.GONE);
				findViewById(R.id.emotion_cancel).setVisibility(View.GONE);
			}
			selectedInstalled = ep.downloaded;
			break;
		case 1:
			Intent cancelIntent = new Intent(
					"com.quararex.youni.PAUSE_DOWNLOAD_EMOTION");
			cancelIntent.putExtra("extra_emotion_package_info", ep);
			sendBroadcast(cancelIntent);
			break;
		case 2:
			// Resuming checks network and capacity but not free space, unlike the download button.
			ConnectivityManager cm2= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info2 = cm2.getActiveNetworkInfo();
			if (info2 == null || !info2.isConnected()) {
				Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
			}else{
				if (!EmotionCache.hasCapacity()) {
					showDialog(DIALOG_UP_TO_LIMIT_DOWNLOAD);
					break;
				}
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				String percent = getProgressText(ep);
				if (percent == null) {
					percent = "0%";
				}
				progressDialog.setMessage(getString(
						R.string.emotion_manager_downloading, percent));
				progressDialog.setOnCancelListener(this);
				progressDialog.show();
				// Recorded so the finished download is installed automatically when the package
				// was not downloaded before.
				selectedInstalled = ep.downloaded;

				Intent downIntent = new Intent(
						"com.quararex.youni.DOWNLOAD_EMOTION");
				downIntent.putExtra("extra_emotion_package_info", ep);
				sendBroadcast(downIntent);
			}
			break;
		}
	}

	/**
	 * Long press on a downloading (1) or paused (2) tile offers a menu; any entry sends a cancel
	 * for that package. Returning true consumes the press so no click follows; other states return
	 * false.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (position > adapter.getPackageCount() - 1) {
			return false;
		}
		selectedIndex = position;

		EmotionPackageAdapter.EmotionPackageHolder holder = (EmotionPackageAdapter.EmotionPackageHolder) view
				.getTag();
		EmotionPackageView packageView = holder.packageView;

		int newState = packageView.getState();
		String packageId = packageView.getPackageId();
		adapter.removeEmotionState(packageId);

		final EmotionPackage ep = (EmotionPackage) adapter
				.getItem(position);
		switch (newState) {
		case 1:
		case 2:
			new YNAlertDialog.Builder(
					this).setMessage(" ").setItems(R.array.emotion_context_menu,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							Intent intent = new Intent(
									"com.quararex.youni.CANCEL_DOWNLOAD_EMOTION");
							intent.putExtra("extra_emotion_package_info", ep);
							sendBroadcast(intent);
						}
					}).show();
			return true;
		}
		return false;
	}

	/**
	 * Back first closes an open button panel and consumes the key. Every other key event, and back
	 * with no panel, deletes the status file before normal handling, so leaving by back clears it
	 * just like the back button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (findViewById(R.id.emotion_btn_panel).getVisibility() == View.VISIBLE) {
				findViewById(R.id.emotion_btn_panel).setVisibility(View.GONE);
				return true;
			}
		}
		EmotionCache.deleteStatusFile();
		return super.onKeyDown(keyCode, event);
	}

	// Download progress of the package's temporary file, or null if unknown
	private static String getProgressText(EmotionPackage ep) {
		// Temp file name: the download URL's file name with ".sep" removed (every occurrence),
		// else the package name, else empty, followed by "_" and the id. For a URL ending
		// "pack.sep" and id 42 this gives "pack_42.etmp".
		String name = "";
		if (ep.downloadUrl != null) {
			name = new File(ep.downloadUrl).getName().replace(".sep", "");
		} else if (ep.name != null) {
			name = ep.name;
		}
		File file = new File(EmotionCache.downloadDir + File.separator + name
				+ "_" + ep.id + ".etmp");
		if (!file.exists()) {
			return null;
		}
		long length = file.length();
		// Multiplying before dividing keeps precision: 512000 bytes of a 1024000-byte package
		// gives 51200000 / 1024000 = 50, shown as "50%". A size of 0 yields null to avoid dividing
		// by zero.
		if (ep.size != 0) {
			return (int) (length * 100 / ep.size) + "%";
		} else {
			return null;
		}
	}

	/**
	 * Receives the actions registered in onCreate and updates the grid and dialog for the package
	 * in progress.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quararex.youni.REFRESH_UI".equals(action)) {
				final EmotionPackage ep = (EmotionPackage) adapter
						.getItem(selectedIndex);
				String percent = getProgressText(ep);

				// Progress always refers to the package at selectedIndex. With no visible dialog,
				// or no temp file to measure, the dialog is closed and the grid redrawn; otherwise
				// only the percent text changes.
				if (progressDialog == null || !progressDialog.isShowing()
						|| percent == null) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					emotionGrid.invalidateViews();
				} else {
					progressDialog.setMessage(getString(
							R.string.emotion_manager_downloading, percent));
				}
			} else if ("com.quararex.youni.UPDATE_EMOTION_PACKAGE_INFO"
					.equals(action)) {
				// A missing package extra means the download failed.
				if (intent.getSerializableExtra("extra_emotion_package_info") == null) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					emotionGrid.invalidateViews();
					Toast.makeText(EmotionPackageManagerActivity.this,
							R.string.emotion_download_failed_toast,
							Toast.LENGTH_SHORT).show();
				} else {
					updatePending = true;
					EmotionPackage ep = (EmotionPackage) intent
							.getSerializableExtra("extra_emotion_package_info");
					adapter.updatePackage(ep);
					// The package is shown in state 1 once its new info has been merged into the
					// adapter.
					adapter.setEmotionState(ep.id, 1);

					// A package that was not downloaded before this download is installed in mode
					// 1; success closes the screen. The dialog is kept, relabelled, until the
					// install thread reports back.
					if (!selectedInstalled) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.setMessage(getString(R.string.emotion_manager_selecting));
						}
						new SelectEmotionThread(1).start();
					} else {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						Toast.makeText(EmotionPackageManagerActivity.this,
								R.string.emotion_update_successed_toast,
								Toast.LENGTH_SHORT).show();
						emotionGrid.invalidateViews();
					}
				}
			} else if ("com.quararex.youni.UPDATE_COVER_IMAGE".equals(action)) {
				File cover = new File(EmotionCache.coverDir);
				ImageView topview = (ImageView) findViewById(R.id.top);
				if (cover.exists()) {
					BitmapDrawable bd = new BitmapDrawable(AppContext.getInstance().getResources(),cover.getPath());
					bd.setTargetDensity((AppContext.getInstance().getResources().getDisplayMetrics()));
					topview.setImageDrawable(bd);
				}
			}else if("com.quararex.youni.INIT_EMOTION_LIST".equals(action)){
										new Thread("InitEmotionPackageManager") {
										public final void run() {
										ArrayList<EmotionPackage> list = EmotionCache.listEmotions();
										Message msg = handler.obtainMessage();
										msg.what = 0;
										msg.obj = list;
										handler.sendMessage(msg);
									}
								}.start();
			} else if ("com.quararex.youni.DOWNLOAD_EMOTION_FROM_DETAIL".equals(action)) {
				// The detail screen may omit the package; the selected tile's package is used
				// then.
				EmotionPackage ep = (EmotionPackage) intent
						.getSerializableExtra("extra_emotion_package_info");
				if (ep == null) {
					ep = (EmotionPackage) adapter.getItem(selectedIndex);
				}

				// Any dialog already in the slot is replaced without being dismissed first.
				progressDialog = new ProgressDialog(EmotionPackageManagerActivity.this);
				progressDialog.setCancelable(true);
				String percent = getProgressText(ep);
				if (percent == null) {
					percent = "0%";
				}
				progressDialog.setMessage(getString(
						R.string.emotion_manager_downloading, percent));
				progressDialog.setOnCancelListener(EmotionPackageManagerActivity.this);
				progressDialog.show();

				Intent serviceIntent = new Intent(
						"com.quararex.youni.DOWNLOAD_EMOTION");
				serviceIntent.putExtra("extra_emotion_package_info", ep);
				sendBroadcast(serviceIntent);
			}
		}
	};

	/**
	 * Called when a cancelable download dialog is cancelled, by back or through onStop. It pauses
	 * the package at selectedIndex, not one tied to the dialog.
	 */
	public void onCancel(DialogInterface dialog) {
		Intent cancelIntent = new Intent(
				"com.quararex.youni.PAUSE_DOWNLOAD_EMOTION");
		cancelIntent.putExtra("extra_emotion_package_info",
				(EmotionPackage) adapter.getItem(selectedIndex));
		sendBroadcast(cancelIntent);
		Toast.makeText(this, R.string.emotion_download_pause_toast, Toast.LENGTH_SHORT).show();
	}

	// Returns whether a package update arrived since the last call and clears the flag
	public static boolean consumeUpdatePending() {
		// The assignment inside the parentheses sets the flag to false and evaluates to false, so
		// the negation returns true. A pending update is reported once; the next call returns
		// false until the receiver sets the flag again.
		return updatePending ? !(updatePending = false) : false;
	}
}
