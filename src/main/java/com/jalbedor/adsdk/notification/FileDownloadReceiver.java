package com.jalbedor.adsdk.notification;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.jalbedor.adsdk.LogUtils;

/**
 * Broadcast receiver for 'download complete' notification
 * Start an activity to install after download complete
 *
 */
public class FileDownloadReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(final Context context, Intent intent) {

        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        String fileRecord = null;
        if (id != -1) {
            fileRecord = FileDownloadUtils.getFileRecord(id);
        }
        if (!TextUtils.isEmpty(fileRecord)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            String path = Environment.getExternalStorageDirectory() + fileRecord;
            // Log the finished download
            LogUtils.sendLog(context, "DownloadFinished", path);

            // show installation dialog
            LogUtils.sendLog(context, "InstallStart", path);
            i.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
