/*
 * Callback that receives progress as a current count against a total.
 */
package com.quararex.youni.modules.backup;

public interface ProgressListener
{
    void onProgress(int progress, int total);
}
