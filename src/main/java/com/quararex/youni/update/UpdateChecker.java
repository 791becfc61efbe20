/*
 * Drives the update flow. checkInstalledApk refreshes a cached MD5 of the installed APK when
 * needed and then asks the server for update info, which reaches the listener through onResult.
 * startDownload runs a DownloadTask: ApkUpdater prepares the APK, the task tidies the update
 * directory and fetches an optional zip of description pictures, and the result arrives through
 * onDownloaded, with ApkUpdater progress forwarded to onStatus. prefetchZip fetches the same zip
 * ahead of time; both zip paths hold fileLock and recheck existence inside it, so only one of them
 * downloads at a time.
 */
package com.quararex.youni.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.UpdateCheckRequest;
import com.quararex.youni.net.UpdateCheckResponse;
import com.quararex.youni.utils.FileDownloader;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.Md5Util;

import java.io.File;

/**
 * 更新检测
 *
 */
public final class UpdateChecker implements UpdateManager, ApkUpdater.ProgressListener {

	private Context context;
	private ApkUpdater requestor;
	private UpdateListener listener;
	private final Object fileLock = new Object();
	private DownloadTask downloadTask;
	/**
	 * Created lazily on the main looper and then reused, so the checkUpdate call that follows
	 * hashing runs on the main thread.
	 */
	private Handler handler;

	/**
	 * 构造器
	 * @param context
	 */
	public UpdateChecker(Context context) {
		this.context = context;
		requestor = new ApkUpdater();
		requestor.setProgressListener(this);
	}

	@Override
	public void checkInstalledApk(final Context c) {
		SharedPreferences sp = PreferencesHelper.getUiPreferences(c);
		String hashCode = sp.getString("apk_file_hash_code_md5", "");
		int versionCode = sp.getInt("apk_file_hash_code_version_code", 0);
		String apkFilePath = sp.getString("apk_file_path", "");
		// The cached hash is reused only when it was stored for the current version code and its
		// recorded file still exists; after an upgrade from code 12 to 13, the stored 12 no longer
		// matches and the hash is recomputed.
		boolean needCalculate = (versionCode != DeviceInfo.getVersionCode(c)
				|| TextUtils.isEmpty(hashCode)
				|| TextUtils.isEmpty(apkFilePath) || !FileUtils2.isFileExists(apkFilePath));
		if (!needCalculate) {
			checkUpdate(c);
		} else {
			if (handler == null) {
				handler = new Handler(c.getMainLooper()) {

					@Override
					public void handleMessage(Message msg) {
						checkUpdate(c);
					}
				};
			}
			// Hashing a whole APK is slow, so it runs on a worker thread and hands control back
			// through the handler.
			new Thread() {

				@Override
				public void run() {
					PackageManager pm = c.getPackageManager();
					try {
						PackageInfo pi = pm.getPackageInfo(c.getPackageName(),
								0);
						String versionName = pi.versionName;
						File apkFile;
						apkFile = new File(pi.applicationInfo.publicSourceDir);
						String md5 = "";
						// Prefers the installed APK; if it cannot be read, tries the copy saved
						// under the update directory for this version name, and leaves md5 empty
						// when neither is readable.
						if (apkFile.canRead()) {
							md5 = Md5Util.md5File(apkFile);
						} else {
							String apkFilePath = FileUtils.getApkPath(versionName);
							if (FileUtils2.isFileExists(apkFilePath)) {
								apkFile = new File(apkFilePath);
								if (apkFile.canRead()) {
									md5 = Md5Util.md5File(apkFile);
								}
							}
						}
						int versionCode = pi.versionCode;
						// Nothing is stored when no file could be hashed, so the next call tries
						// again.
						if (!TextUtils.isEmpty(md5)) {
							SharedPreferences sp = PreferencesHelper
									.getUiPreferences(c);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("apk_file_hash_code_md5", md5);
							editor.putInt("apk_file_hash_code_version_code",
									versionCode);
							editor.putString("apk_file_path",
									apkFile.getAbsolutePath());
							editor.commit();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Sent even after a lookup failure, so the server check happens on every call
					// that started hashing.
					handler.sendEmptyMessage(0);
				}
			}.start();
		}
	}

	private HttpCallback<UpdateCheckRequest, UpdateCheckResponse> requestCallback = new HttpCallback<UpdateCheckRequest, UpdateCheckResponse>() {

		@Override
		public void onError(Exception ex, String responseString) {
			ex.printStackTrace();
			if (listener != null) {
				listener.onResult(1, new UpdateInfo());
			}
		}

		@Override
		public void onResponse(HttpRequest<UpdateCheckRequest> request,
				HttpResponse<UpdateCheckResponse> response) {
			UpdateCheckResponse message = response.getMessage();
			// Status 0 is reported only when the body length is zero and the parsed message holds
			// update info; any other outcome, like onError, yields status 1 with an empty
			// UpdateInfo.
			if (response.getBodyLength() == 0 && message != null) {
				UpdateInfo updateInfo = message.getUpdateInfo();
				if (updateInfo != null) {
					if (listener != null) {
						listener.onResult(0, updateInfo);
					}
					return;
				}
			}
			if (listener != null) {
				listener.onResult(1, new UpdateInfo());
			}
		}
	};

	private final void checkUpdate(Context c) {
		ApiRequests.checkUpdate(new UpdateCheckRequest(c), requestCallback,
				null, c);
	}

	private final class DownloadTask extends AsyncTask<UpdateInfo, Void, Integer> {

		private UpdateInfo updateInfo;

		@Override
		protected Integer doInBackground(UpdateInfo... params) {
			updateInfo = params[0];
			File updateApk = requestor.prepareUpdateApk(context, updateInfo);
			// A null file from ApkUpdater means the APK could not be prepared, and status 1 is
			// reported.
			if (updateApk == null) {
				return 1;
			} else {
				String zipFileName = null;
				if (!TextUtils.isEmpty(updateInfo.picTips)
						&& updateInfo.picTips.contains(".zip")) {
					zipFileName = FileDownloader.getFileName(updateInfo.picTips);
				}
				// Cleans the update directory: the freshly prepared file is renamed to the
				// versioned APK path, files whose names start with the zip name are kept, and
				// every other file is deleted, which covers all of them when there is no zip.
				final File dir = new File(FileUtils.getUpdateDir());
				if (dir.exists()) {
					File[] files = dir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							if (files[i].getName().equals(updateApk.getName())) {
								// 该文件不必删掉
								// 下载完毕，修改文件名
								files[i].renameTo(new File(FileUtils
										.getApkPath(updateInfo.versionName)));
							} else if (zipFileName == null
									|| !files[i].getName().startsWith(zipFileName)) {
								try {
									if (files[i].exists()) {
										files[i].delete();
									}
								} catch (SecurityException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				if (zipFileName != null) {
					final File zipFile = new File(FileUtils.getUpdateDir(), zipFileName);
					// The existence check is repeated inside the lock because prefetchZip may have
					// finished the same download in the meantime.
					synchronized (fileLock) {
						if (!zipFile.exists()) {
							FileDownloader.downloadFile(context,
									updateInfo.picTips, FileUtils.getUpdateDir());
						}
					}
				}
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The path is reported for both statuses, so statusCode, not the path, tells whether
			// the file was produced.
			File savePath = new File(FileUtils.getApkPath(updateInfo.versionName));
			if (listener != null) {
				listener.onDownloaded(result, savePath, updateInfo);
			}
		}
	}

	@Override
	public void startDownload(final UpdateInfo updateInfo) {
		// An unfinished earlier task is cancelled before a new one starts; a cancelled AsyncTask
		// does not run onPostExecute, so it does not report onDownloaded.
		if (downloadTask != null) {
			if (downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
				downloadTask.cancel(true);
			}
		}
		downloadTask = new DownloadTask();
		downloadTask.execute(updateInfo);
	}

	@Override
	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onProgress(int percent) {
		if (listener != null) {
			listener.onStatus(percent);
		}
	}

	@Override
	public void prefetchZip(final UpdateInfo updateInfo) {
		// Only URLs containing ".zip" are fetched; the outer existence check avoids starting a
		// thread when the file is already there, and the inner one under fileLock covers a
		// concurrent download.
		if (updateInfo != null && !TextUtils.isEmpty(updateInfo.picTips)
				&& updateInfo.picTips.contains(".zip")) {
			final String zipFileName = FileDownloader.getFileName(updateInfo.picTips);
			final File zipFile = new File(FileUtils.getUpdateDir(), zipFileName);
			if (!zipFile.exists()) {
				new Thread() {
					@Override
					public void run() {
						synchronized (fileLock) {
							if (!zipFile.exists()) {
								FileDownloader.downloadFile(context,
										updateInfo.picTips, FileUtils.getUpdateDir());
							}
						}
					}
				}.start();
			}
		}
	}
}
