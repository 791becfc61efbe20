package com.quararex.youni.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quararex.youni.AppContext;
import com.quararex.youni.utils.FileUtils;

import java.io.File;

/**
 * The app's update: checks for a new version (UpdateChecker), remembers it in the default
 * preferences (update_versioncode, update_versionname), tells the More tab (HAS_NEW_VERSION),
 * shows it on UpdateDescriptionActivity, downloads it and opens the installer. While paused (login and registration screens) nothing
 * is shown, unless the update is forced.
 */
public final class UpdateManager2 implements UpdateManager.UpdateListener {
	private static UpdateManager2 instance;

	private final Context context;
	private final UpdateChecker checker;
	private UpdateInfo updateInfo;
	private UpdateInfo cancelled;
	private boolean checking;
	private boolean paused;
	private boolean installWhenDownloaded;

	private UpdateManager2(Context context) {
		this.context = context;
		checker = new UpdateChecker(context);
		checker.setListener(this);
	}

	public static synchronized UpdateManager2 getInstance() {
		if (instance == null) {
			instance = new UpdateManager2(AppContext.getInstance());
		}
		return instance;
	}

	/** Asks the server for a new version; the answer comes to onResult. */
	public synchronized void checkUpdate() {
		if (!checking) {
			checking = true;
			checker.checkInstalledApk(context);
		}
	}

	/** The check the main screen starts once set up. */
	public void startUpdateCheck() {
		setPaused(false);
		checkUpdate();
	}

	/** Shows the known update again; one that cannot be put off is shown even while paused. */
	public void checkUpdate(UpdateInfo info, boolean cancelable) {
		if (info != null && (!paused || !cancelable)) {
			show(info);
		}
	}

	/** Back on the main screen: unpaused, and the update looked for again. */
	public void refresh() {
		setPaused(false);
		checkUpdate();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** True while a newer version than the installed one is known. */
	public boolean hasUpdate() {
		return preferences().getInt("update_versioncode", 0) > DeviceInfo.getVersionCode(context);
	}

	/** The update last found, or the one the preferences remember. */
	public UpdateInfo getUpdateInfo() {
		if (updateInfo == null) {
			SharedPreferences prefs = preferences();
			UpdateInfo info = new UpdateInfo();
			info.versionCode = prefs.getInt("update_versioncode", 0);
			info.versionName = prefs.getString("update_versionname", null);
			info.available = info.versionCode > DeviceInfo.getVersionCode(context);
			return info;
		}
		return updateInfo;
	}

	public void startDownload(UpdateInfo info) {
		if (cancelled == info) {
			cancelled = null;
		}
		checker.startDownload(info);
	}

	/** Installs the downloaded version, downloading it first when it is not there yet. */
	public void install(UpdateInfo info) {
		File apk = new File(FileUtils.getApkPath(info.versionName));
		if (apk.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			installWhenDownloaded = true;
			startDownload(info);
		}
	}

	/** Stops the update's download; the update is not shown again until checked anew. */
	public void cancel(UpdateInfo info) {
		cancelled = info;
		installWhenDownloaded = false;
	}

	/** False once the update was cancelled, which stops its download. */
	public boolean canContinue(UpdateInfo info) {
		return cancelled != info;
	}

	private void show(UpdateInfo info) {
		Intent intent = new Intent(context, UpdateDescriptionActivity.class);
		intent.putExtra("update_info", info);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void onResult(int statusCode, UpdateInfo info) {
		synchronized (this) {
			checking = false;
		}
		if (statusCode != 0 || !info.available || info.versionCode <= DeviceInfo.getVersionCode(context)) {
			return;
		}
		updateInfo = info;
		preferences().edit().putInt("update_versioncode", info.versionCode)
				.putString("update_versionname", info.versionName).commit();
		// the More tab marks the new version on its update row and title
		context.sendBroadcast(new Intent("com.quararex.youni.HAS_NEW_VERSION"));
		checker.prefetchZip(info);
		checkUpdate(info, !info.forced);
	}

	@Override
	public void onStatus(int percent) {
	}

	@Override
	public void onDownloaded(int statusCode, File savePath, UpdateInfo info) {
		if (statusCode == 0 && installWhenDownloaded && canContinue(info)) {
			installWhenDownloaded = false;
			install(info);
		}
	}
}
