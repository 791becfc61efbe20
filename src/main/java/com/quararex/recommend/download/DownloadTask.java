package com.quararex.recommend.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quararex.common.task.ResponseListener;
import com.quararex.lib.core.TaskHandle;
import com.quararex.recommend.RecommendConstants;
import com.quararex.recommend.manager.AppManager;
import com.quararex.recommend.model.AppTask;
import com.quararex.recommend.util.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one app's package, keeping its record and notification up to date. The result is
 * task 104 (install it) when auto start is set, else 107; errcode 1 with "path" when done, 2 when
 * paused, -1 when it failed; "appkey" is the package name.
 */
public final class DownloadTask extends TaskHandle {
	private final Context context;
	private String url;
	private ImageOptions options;
	private boolean autoStart;
	private String packageName;
	private String name;
	private String extra;

	public DownloadTask(Context context, ResponseListener listener) {
		super(listener);
		this.context = context;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setOptions(ImageOptions options) {
		this.options = options;
	}

	public final void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public final void setFileInfo(String packageName, String name) {
		this.packageName = packageName;
		this.name = name;
		setId(packageName.hashCode());
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}

	private void notify(AppTask task, String text) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(options != null ? options.placeholder : android.R.drawable.stat_sys_download)
				.setContentTitle(name).setContentText(text).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(task.notificationId, notification);
	}

	@Override
	public final Map run() {
		Map result = new HashMap();
		result.put("tasktype", Integer.valueOf(autoStart ? 104 : 107));
		result.put("appkey", packageName);
		AppManager manager = AppManager.getInstance();
		AppTask task = manager.getTaskLookup().find(packageName);
		if (task == null) {
			task = new AppTask();
			task.packageName = packageName;
			task.appId = extra;
		}
		task.name = name;
		task.downloadUrl = url;
		task.extra = extra;
		task.notificationId = getId();
		File dir = context.getExternalFilesDir("recommend");
		File file = new File(dir, packageName + ".apk");
		task.filePath = file.getAbsolutePath();
		task.status = 0;
		manager.getDatabase().saveTask(task);
		notify(task, "正在下载");
		try {
			dir.mkdirs();
			InputStream in = new URL(RecommendConstants.serverUrl(url)).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (isPaused()) {
						task.status = 1;
						manager.getDatabase().saveTask(task);
						result.put("errcode", Integer.valueOf(2));
						return result;
					}
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			task.status = 2;
			manager.getDatabase().saveTask(task);
			notify(task, "下载完成");
			result.put("errcode", Integer.valueOf(1));
			result.put("path", task.filePath);
		} catch (Exception e) {
			task.status = 3;
			manager.getDatabase().saveTask(task);
			notify(task, "下载失败");
			result.put("errcode", Integer.valueOf(-1));
		}
		return result;
	}
}
