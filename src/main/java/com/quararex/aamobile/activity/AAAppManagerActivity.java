/*
 * Looks up the AdInfo registered under the "appKey" intent extra and acts on its status: it asks
 * to cancel or continue a download through a confirm dialog, restarts the download directly, or
 * registers a finished file. The activity then finishes. onCreate and onNewIntent both route
 * through handleIntent, so an intent delivered to a running instance is handled the same way as a
 * fresh launch. The only content set is an empty LinearLayout, which serves as a backdrop for the
 * dialog.
 */
package com.quararex.aamobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.quararex.aamobile.AdRegistry;
import com.quararex.aamobile.PermissionChecker;
import com.quararex.aamobile.bean.AdInfo;
import com.quararex.aamobile.core.download.DownloadTaskManager;
import com.quararex.aamobile.core.ui.DialogUtil;
import com.quararex.aamobile.util.LogUtil;
import com.quararex.aamobile.util.ResourceUtil;

public class AAAppManagerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout rootLayout = new LinearLayout(this);
		setContentView(rootLayout);

		handleIntent(this.getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		final Activity activity = this;
		final String appKey = intent.getStringExtra("appKey");
		final AdInfo adInfo = AdRegistry.getInstance().getAdInfo(appKey);
		// An appKey that is missing or not registered gives a null AdInfo, and the activity closes
		// without showing anything.
		if (adInfo == null) {
			finish();
		} else {
			LogUtil.info("notice nStatus:" + adInfo.status + " appKey:" + appKey + "nCookie" + adInfo.cookie);
			DialogUtil toast = new DialogUtil(this);
			switch (adInfo.status) {
			// Any status other than 1, 2 or 3 offers to cancel ("提示" / "是否取消下载", "Cancel the
			// download?"). Both buttons dismiss the dialog and finish the activity, so it never
			// stays open after a choice.
			default:
				toast.showConfirmDialog("提示", "是否取消下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadTaskManager.getInstance().cancelDownload(adInfo);
						dialog.dismiss();
						activity.finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
				break;
			// Status 2 asks "继续下载？" ("Continue?"). Only the positive button calls startDownload.
			case 2:
				toast.showConfirmDialog("提示", "继续下载？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadTaskManager.getInstance().startDownload(adInfo);
						dialog.dismiss();
						activity.finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
				break;
			// Status 3 restarts the download without asking.
			case 3:
				DownloadTaskManager.getInstance().startDownload(adInfo);
				finish();
				break;
			case 1: {
				// The relative path is downloadDir + "/" + fileName, for example "dl" and "a.apk"
				// give "dl/a.apk". The entry is deleted and the file registered only when
				// getCachedFile returns a path.
				String filePath = ResourceUtil.getCachedFile(this, adInfo.downloadDir + "/" + adInfo.fileName);
				if (filePath != null) {
					PermissionChecker.deleteDownload(adInfo.downloadDir + "/" + adInfo.fileName);
					AdRegistry.getInstance().addDownloadedFile(filePath, adInfo.fileName);
				}
				finish();
			}
				break;
			}
		}
	}
}
