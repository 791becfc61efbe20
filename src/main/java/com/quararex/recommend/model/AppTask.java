package com.quararex.recommend.model;

/**
 * A download of a recommended app. status: 0 downloading, 1 paused, 2 finished, 3 failed.
 */
public final class AppTask {
	public String appId;
	public String packageName;
	public String name;
	public String downloadUrl;
	public String filePath;
	public String extra;
	public int status;
	public int notificationId;
}
