/*
 * Shows one emotion package passed in through the intent extra: its icon, name, emotion count,
 * introduction and an optional thumbnail, plus a download button whose label and state depend on
 * whether the package is downloaded and has an update. When the package is not downloaded or has
 * an update, details are fetched from the server and the listener fills in the introduction and
 * broadcasts a thumbnail download if none is shown. The thumbnail view is refreshed either by
 * thumbHandler after a background cache step or by the receiver on an UPDATE_THUMB_IMAGE
 * broadcast. Pressing download checks connectivity and capacity, broadcasts the package and closes
 * the screen.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.emotion.EmotionPackage;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.DescThumbRequest;
import com.quararex.youni.net.PackageTokenRequest;

public class EmotionPackageDetailActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set once in onCreate from the intent extra and read later by thumbHandler,
	 * thumbUpdateReceiver and DetailResponseListener, so it must be assigned before any of them
	 * can run.
	 */
	EmotionPackage packageInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emotion_package_detail);
		// The same extra key is used again when the download broadcast is sent in onClick.
		packageInfo = (EmotionPackage) getIntent().getSerializableExtra(
				"extra_emotion_package_info");
		((ImageView) findViewById(R.id.cover)).setImageDrawable(EmotionCache
				.loadIcon(packageInfo.id));
		((TextView) findViewById(R.id.title_name)).setText(packageInfo.name);
		((TextView) findViewById(R.id.emotion_name)).setText(packageInfo.name);
		((TextView) findViewById(R.id.emotion_count)).setText(getString(
				R.string.emotion_detail_count, packageInfo.count));
		Button downloadButton = ((Button) findViewById(R.id.emotion_download));
		// Three button states: not downloaded shows the download text with size, downloaded with
		// an update shows the update text with size, and downloaded without an update shows the
		// normal text and is disabled so onClick never receives it.
		if (packageInfo.downloaded) {
			if (packageInfo.hasUpdate) {
				// The size is divided by 1000 before formatting, so a package of 1500000 bytes is
				// shown as 1500 (K).
				downloadButton.setText(getString(R.string.emotion_detail_update,
						packageInfo.size / 1000L));
			} else {
				downloadButton.setText(getString(R.string.emotion_detail_normal));
				downloadButton.setEnabled(false);
			}
		} else {
			downloadButton.setText(getString(
					R.string.emotion_detail_download, 
					packageInfo.size / 1000L
					));
		}
		TextView introductionView = (TextView) findViewById(R.id.emotion_introduction);
		if (!TextUtils.isEmpty(packageInfo.introduction)) {
			introductionView.setText(packageInfo.introduction);
		} else {
			introductionView.setVisibility(View.GONE);
		}
		Drawable cover = EmotionCache.loadCover(packageInfo.id);
		if (cover == null) {
			findViewById(R.id.thumb_divide).setVisibility(View.GONE);
			findViewById(R.id.emotion_thumb).setVisibility(View.GONE);
			// Packages with an update skip the local cover caching; their thumbnail comes through
			// the server response path instead.
			if (!packageInfo.hasUpdate) {
				// cacheCover runs on this worker thread; views are only touched afterwards through
				// thumbHandler, which runs on the main thread.
				new Thread("MoveThumbnailThread") {
					public final void run() {
						EmotionCache.cacheCover(packageInfo);

						// 通知主线程更新UI
						thumbHandler.sendEmptyMessage(0);
					}
				}.start();
			}
		} else {
			((ImageView) findViewById(R.id.emotion_thumb))
					.setImageDrawable(cover);
		}

		// Matches the cases where the download button stays enabled: only then is the server asked
		// for the description and thumbnail URL.
		if (!packageInfo.downloaded || packageInfo.hasUpdate) {
			ApiRequests.fetchEmoDetail(new PackageTokenRequest(packageInfo.id),
					new DetailResponseListener(), null, this);
		}
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.emotion_download).setOnClickListener(this);

		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.quararex.youni.UPDATE_THUMB_IMAGE");
		// Must stay paired with the unregisterReceiver call in onDestroy, which expects this
		// receiver to be registered.
		registerReceiver(thumbUpdateReceiver, intentfilter);

		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	@Override
	protected void onStart() {

		super.onStart();

		ActivityStack.registerActivity(this);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(thumbUpdateReceiver);
        ActivityStack.unregisterActivity(this);
    }
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Id 1 is requested by onClick when EmotionCache reports no capacity; any other id returns
		// null.
		case 1:
			dialog = new YNAlertDialog.Builder(this)
					.setMessage(R.string.tip_sms_noti_title)
					.setTitle(getString(R.string.emotion_manager_installed_num_limit,
									getString(R.string.emotion_manager_download)))
					.setPositiveButton(R.string.alert_dialog_ok, null).create();
			break;
		}
		
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.emotion_download:
			// Connectivity is checked before capacity, so with no connection only the toast
			// appears and the capacity dialog is never shown.
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
        	NetworkInfo info = connectivityManager.getActiveNetworkInfo();  
        	if(info == null || !info.isConnected()) { 
        		Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
        		return;
        	}
			if (!EmotionCache.hasCapacity()) {
				showDialog(1);
				return;
			}
			Intent intent = new Intent(
					"com.quararex.youni.DOWNLOAD_EMOTION_FROM_DETAIL");
			intent.putExtra("extra_emotion_package_info", packageInfo);
			sendBroadcast(intent);
			// falls through to finish
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * A Handler built without a Looper binds to the thread constructing the activity, so
	 * handleMessage runs there rather than on MoveThumbnailThread.
	 */
	Handler thumbHandler = new Handler() {
		public final void handleMessage(Message msg) {
			Drawable cover = EmotionCache.loadCover(packageInfo.id);
			// A null cover keeps the divider and thumbnail hidden; a loaded cover makes both
			// visible, undoing the hiding done in onCreate.
			if (cover == null) {
				findViewById(R.id.thumb_divide).setVisibility(View.GONE);
				findViewById(R.id.emotion_thumb).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.emotion_thumb))
						.setImageDrawable(cover);
				findViewById(R.id.thumb_divide).setVisibility(View.VISIBLE);
				findViewById(R.id.emotion_thumb).setVisibility(View.VISIBLE);
			}
		}
	};

	private BroadcastReceiver thumbUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only this action is handled; the filter registered in onCreate contains just this
			// one.
			if ("com.quararex.youni.UPDATE_THUMB_IMAGE".equals(intent.getAction())) {
				Drawable cover = EmotionCache.loadCover(packageInfo.id);
				if (cover == null) {
					findViewById(R.id.thumb_divide).setVisibility(View.GONE);
					findViewById(R.id.emotion_thumb).setVisibility(View.GONE);
				} else {
					((ImageView) findViewById(R.id.emotion_thumb))
							.setImageDrawable(cover);
					findViewById(R.id.thumb_divide).setVisibility(View.VISIBLE);
					findViewById(R.id.emotion_thumb).setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private final class DetailResponseListener implements HttpCallback<PackageTokenRequest, DescThumbRequest> {

        @Override
        public final void onError(Exception e, String error) {

        }

        @Override
        public final void onResponse(HttpRequest<PackageTokenRequest> request,
                HttpResponse<DescThumbRequest> response) {
            DescThumbRequest data = response.getMessage();
            if (response.getBodyLength() == 0) {
                switch (data.getCode()) {
                // Only code 0 updates the screen; any other code leaves the views as onCreate set
                // them.
                case 0:
                    TextView introductionView = (TextView) findViewById(R.id.emotion_introduction);
                    if (!TextUtils.isEmpty(data.getDesc())) {
                        introductionView.setText(data.getDesc());
                        introductionView.setVisibility(View.VISIBLE);
                    } else {
                        // An empty server description hides the introduction even if the local
                        // package had one.
                        introductionView.setVisibility(View.GONE);
                    }
                    // A thumbnail that is not visible means no cover was cached, so a download is
                    // requested with the URL and package id; the view is refreshed when an
                    // UPDATE_THUMB_IMAGE broadcast reaches thumbUpdateReceiver.
                    if (findViewById(R.id.emotion_thumb).getVisibility() != View.VISIBLE) {
                        Intent intent = new Intent("com.quararex.youni.DOWNLOAD_EMOTION_THUMB");
                        intent.putExtra("extra_emotion_thumb_url", data.getThumb());
                        intent.putExtra("extra_emotion_uid", packageInfo.id);
                        sendBroadcast(intent);
                    }
                    break;

                }
            }
        }
	}

}
