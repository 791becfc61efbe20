package com.quararex.recommend.ui;

import android.view.View;

import com.quararex.common.task.TaskExecutor;
import com.quararex.common.util.ToastUtil;
import com.quararex.recommend.download.DownloadTask;
import com.quararex.recommend.manager.AppManager;
import com.quararex.recommend.stats.StatsReporter;
import com.quararex.recommend.util.ImageOptions;

/**
 * Downloads the shown app and installs it when done.
 */
final class DownloadButtonListener implements View.OnClickListener {
	private final AppDetailActivity activity;

	DownloadButtonListener(AppDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (activity.appInfo == null) {
			return;
		}
		DownloadTask task = new DownloadTask(AppManager.getInstance().getContext(), activity);
		task.setUrl(activity.appInfo.downloadUrl);
		task.setOptions(ImageOptions.getDefault());
		task.setAutoStart(true);
		task.setFileInfo(activity.appInfo.packageName, activity.appInfo.name);
		task.setExtra(activity.appInfo.id);
		TaskExecutor.execute(task, activity.appInfo.packageName, true);
		StatsReporter.report(activity.appInfo.type == 0 ? "click_update" : "click_download", activity.appInfo.id);
		ToastUtil.show(activity, "开始下载" + activity.appInfo.name);
	}
}
