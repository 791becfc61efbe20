/*
 * A Runnable that removes one download task from its downloader's pendingTasks, locking that
 * collection so the removal is serialized with any other block synchronizing on it.
 */
package com.quararex.youni.attachment.upload;

/**
 * 从待处理列表中移除任务
 */
final class AttachmentDownloader$2 implements Runnable {

	final AttachmentDownloader downloader;

	private final AttachmentDownloader.DownloadTask val$task;

	AttachmentDownloader$2(final AttachmentDownloader downloader, final AttachmentDownloader.DownloadTask task) {
		super();
		this.downloader = downloader;
		val$task = task;
	}

	public final void run() {
		synchronized (downloader.pendingTasks) {
			downloader.pendingTasks.remove(val$task);
		}
	}

}
