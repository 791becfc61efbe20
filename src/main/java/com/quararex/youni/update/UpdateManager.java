package com.quararex.youni.update;

import android.content.Context;

import java.io.File;

/**
 * 更新检查与下载接口
 *
 */
public interface UpdateManager {

	/**
	 * 检查已安装的APK
	 * @param context
	 */
	public void checkInstalledApk(Context context);
	
	/**
	 * 下载新的版本
	 * 
	 * @param updateInfo
	 */
	public void startDownload(UpdateInfo updateInfo);
	
	/**
	 * 预取zip
	 * 
	 * @param updateInfo
	 */
	public void prefetchZip(UpdateInfo updateInfo);

	/**
	 * 设置监听器
	 *
	 * @param listener
	 */
	public void setListener(UpdateListener listener);

	/**
	 * Callbacks for update checks and downloads. onResult and onDownloaded come on the main
	 * thread; onStatus comes from wherever ApkUpdater reports progress.
	 */
	public interface UpdateListener {

		/**
		 * 检查更新
		 * 
		 * @param statusCode
		 *            {@code 0 表示获取到更新信息，1 表示失败或无更新信息}
		 * @param updateInfo
		 */
		public void onResult(int statusCode, UpdateInfo updateInfo);

		/**
		 * 下载状态
		 *
		 * @param percent
		 */
		public void onStatus(int percent);

		/**
		 * 下载结束
		 *
		 * @param statusCode
		 * @param savePath
		 *            APK 保存位置
		 */
		public void onDownloaded(int statusCode, File savePath, UpdateInfo updateInfo);
	}

}
