/*
 * Callbacks for a progress value and for failure, success with a file path, or cancellation.
 */
package com.quararex.qp.widget.progress;

public interface ProgressListener {
	void onProgress(double progress);
	void onFailed(String reason);
	void onSucceeded(String filepath);
	void onCancel();
}
