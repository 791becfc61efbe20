package com.quararex.youni.attachment.transfer.download;

/**
 * Told how a FileDownloader fares: state FileDownloader.STATE_DONE (-100) when the file is
 * complete, STATE_FAILED (-200) on failure, STATE_PAUSED (-300) when paused, and otherwise the
 * bytes downloaded so far. info and the exception tell of a failure.
 */
public interface FileDownloadListener {
	void onStateChanged(int state, String info, Exception ex);
}
