/*
 * Callback for asynchronous work: a result code with its payload, and progress updates.
 */
package com.quararex.youni.modules.backup;

public interface ResultListener {

    void onResult(int code, Object data);

    void onProgress(int action, int percent);
}
