package com.quararex.sdw.woa.recommend;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.quararex.sdw.woa.recommend.model.AppInfo;
import com.quararex.sdw.woa.recommend.task.ImageDownloadTask;
import com.quararex.sdw.woa.recommend.task.ImageLoadCallback;

/**
 * Fills the detail screen once the details arrive and starts loading the icon and screenshots.
 */
public final class DetailInfoTask implements ImageLoadCallback, View.OnClickListener {
	private final SoftWareDetailActivity activity;

	DetailInfoTask(SoftWareDetailActivity activity) {
		this.activity = activity;
	}

	public final void onLoaded(AppInfo info) {
		if (info == null || activity.isFinishing()) {
			return;
		}
		activity.appInfo = info;
		SoftWareDetailActivity.setTextIfPresent(activity.appNameTextView, info.name);
		SoftWareDetailActivity.setTextIfPresent(activity.appDescTextView, info.description);
		SoftWareDetailActivity.setTextIfPresent(activity.appDownNumTextView, info.downloadCount);
		SoftWareDetailActivity.setTextIfPresent(activity.appAuthorTextView, info.author);
		SoftWareDetailActivity.setTextIfPresent(activity.appCreateTimeTextView, info.createTime);
		SoftWareDetailActivity.setTextIfPresent(activity.appVersionTextView, info.versionName);
		SoftWareDetailActivity.setTextIfPresent(activity.appSizeTextView, info.size);
		SoftWareDetailActivity.setTextIfPresent(activity.appLanguageTextView, info.language);
		activity.reloadState();
		activity.showContent();
		activity.downloadButton.setOnClickListener(this);

		new ImageDownloadTask(this, info.iconUrl).execute();
		activity.imageCount = info.screenshots.length;
		for (int i = 0; i < info.screenshots.length; i++) {
			ImageDownloadTask task = new ImageDownloadTask(activity, info.screenshots[i]);
			activity.pendingTasks.add(task);
			task.execute();
		}
	}

	@Override
	public final void onImageLoaded(Drawable drawable, String url) {
		if (drawable != null) {
			activity.appIconView.setImageDrawable(drawable);
		}
	}

	/**
	 * The download button: an installed app is opened, otherwise its package is downloaded.
	 */
	@Override
	public final void onClick(View v) {
		AppInfo info = activity.appInfo;
		Intent intent = activity.softState == 1 ? activity.getPackageManager()
				.getLaunchIntentForPackage(info.getPackageName()) : new Intent(Intent.ACTION_VIEW,
				Uri.parse(info.downloadUrl));
		if (intent != null) {
			activity.startActivity(intent);
		}
	}
}
