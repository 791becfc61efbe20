package com.quararex.youni.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.plugin.PluginDownloadManager;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.plugin.PluginUtils;

import java.io.File;

/**
 * One plugin ("apk_plugin"): its name, size and description, and one button that downloads,
 * installs, updates or opens it. While it is on screen the download manager tells it about the
 * download instead of notifying.
 */
public class PluginDetailActivity extends Activity implements View.OnClickListener {

	private static String showingUrl;
	private static String showingPackage;

	private PluginInfo plugin;
	private Button actionButton;
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (plugin.downloadUrl != null && plugin.downloadUrl.equals(intent.getStringExtra("download_url"))) {
				updateButton();
			}
		}
	};

	/** True while the detail of the plugin downloaded from this url is on screen. */
	public static boolean isShowingUrl(String url) {
		return url != null && url.equals(showingUrl);
	}

	/** True while the detail of this plugin (by package or download url) is on screen. */
	public static boolean isShowingPlugin(String plugin) {
		return plugin != null && (plugin.equals(showingPackage) || plugin.equals(showingUrl));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		plugin = (PluginInfo) getIntent().getSerializableExtra("apk_plugin");
		if (plugin == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_plugin_detail);
		Button back = (Button) findViewById(R.id.back);
		String backName = getIntent().getStringExtra("btn_back_name");
		if (!TextUtils.isEmpty(backName)) {
			back.setText(backName);
		}
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(plugin.title);
		((TextView) findViewById(R.id.summary)).setText(plugin.getShortSummary());
		((TextView) findViewById(R.id.description)).setText(
				TextUtils.isEmpty(plugin.updateDescription) ? plugin.description
						: plugin.description + "\n\n" + plugin.updateDescription);
		actionButton = (Button) findViewById(R.id.btn_action);
		actionButton.setOnClickListener(this);
		IntentFilter filter = new IntentFilter("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED");
		filter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL");
		registerReceiver(downloadReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showingUrl = plugin.downloadUrl;
		showingPackage = plugin.packageName;
		updateButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		showingUrl = null;
		showingPackage = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (plugin != null) {
			unregisterReceiver(downloadReceiver);
		}
	}

	private boolean isDownloaded() {
		return plugin.downloadUrl != null && new File(PluginDownloadManager.pluginDir,
				PluginDownloadManager.getFileName(plugin.downloadUrl)).exists();
	}

	/** 0 not installed, 1 installed, 2 installed but older than the offered version. */
	private int installStatus() {
		return PluginUtils.getInstallStatus(this, null, plugin.packageName, plugin.versionCode);
	}

	private void updateButton() {
		int status = installStatus();
		actionButton.setEnabled(true);
		if (status == 1) {
			actionButton.setText(R.string.plugin_open);
		} else if (PluginDownloadManager.getInstance().isDownloading(plugin.downloadUrl)) {
			actionButton.setText(R.string.plugin_downloading);
			actionButton.setEnabled(false);
		} else if (isDownloaded()) {
			actionButton.setText(R.string.plugin_install);
		} else if (status == 2) {
			actionButton.setText(R.string.plugin_now_update);
		} else {
			actionButton.setText(R.string.plugin_download);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_action:
			if (installStatus() == 1) {
				PluginUtils.launchPlugin(this, plugin.packageName, plugin.category2);
			} else if (isDownloaded()) {
				PluginUtils.installPluginApk(this, plugin.downloadUrl);
			} else {
				PluginDownloadManager.getInstance().startDownload(this, plugin);
				updateButton();
			}
			break;
		default:
			break;
		}
	}
}
