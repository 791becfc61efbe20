// Stand-in for the MMS library's download manager: keeps the download state of each MMS
// notification (128 not started, 129 downloading) and takes download requests. Fetching the
// message from the carrier's MMS centre needs a phone's data connection, which a run here lacks,
// so a requested download stays in the downloading state.
package com.sd.android.mms.util;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Handler;

import com.quararex.youni.mms.ui.MessageItem;

import java.util.HashMap;

public class DownloadManager {
    public static final int STATE_UNSTARTED = 128;
    public static final int STATE_DOWNLOADING = 129;

    private static DownloadManager instance;

    private final HashMap<Uri, Integer> states = new HashMap<Uri, Integer>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized int getTaskStatus(Uri uri) {
        Integer state = states.get(uri);
        return state == null ? STATE_UNSTARTED : state.intValue();
    }

    public synchronized void enqueueTransaction(MessageItem item, Handler handler) {
        states.put(ContentUris.withAppendedId(Uri.parse("content://mms"), item.getMsgId()), STATE_DOWNLOADING);
    }
}
