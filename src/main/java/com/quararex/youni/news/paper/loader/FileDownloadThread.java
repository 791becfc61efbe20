package com.quararex.youni.news.paper.loader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Worker thread that downloads one posted task and then keeps taking tasks from the shared queue
 * until it is empty or cancelled.
 */
public final class FileDownloadThread extends HandlerThread implements Handler.Callback {

    private DownloadQueue taskQueue;
    private Handler handler;
    private Handler resultHandler;
    private volatile boolean idle = true;
    private int threadId;
    private volatile DownloadTask currentTask = null;
    private volatile boolean keepGoing = true;

    public FileDownloadThread(DownloadQueue queue, Handler resultHandler,
            int threadId) {
        // This name is what identifies the thread in traces and thread dumps.
        super("http loader id" + threadId);
        this.taskQueue = queue;
        this.resultHandler = resultHandler;
        this.threadId = threadId;
    }

    public final DownloadTask getCurrentTask() {
        return currentTask;
    }

    public final boolean isIdle() {
        return idle;
    }

    /**
     * Must be called after start(), otherwise getLooper() blocks or returns null. The handler is
     * created lazily on first use.
     */
    public final void postTask(DownloadTask task) {
        if (handler == null) {
            handler = new Handler(getLooper(), this);
        }
        Message msg = handler.obtainMessage();
        msg.obj = task;
        handler.sendMessage(msg);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.obj != null) {
            idle = false;
            // A cancel() that arrives before this message is reset here, so it only stops a run
            // that is already under way.
            keepGoing = true;
            DownloadTask task = (DownloadTask) msg.obj;
            while (task != null && keepGoing) {
                currentTask = task;
                boolean success = downloadFile(task);
                if (success) {
                    task.setRetries(1);
                } else {
                    task.setRetries(0);
                }
                // send callback
                if (resultHandler != null) {
                    Message cbm = resultHandler.obtainMessage();
                    LoaderResult lr = new LoaderResult(threadId, task);
                    cbm.obj = lr;
                    resultHandler.sendMessage(cbm);
                }
                currentTask = null;
                // The task is removed by id after being read, so a second worker using the same
                // queue could get the same task between the two calls.
                task = taskQueue.pollNextTask();
                if (task != null) {
                    taskQueue.removeTask(task.getId());
                }
            }
            // A payload of null tells the result handler that this worker has run out of tasks.
            if (resultHandler != null) {
                Message cbm = resultHandler.obtainMessage();
                LoaderResult lr = new LoaderResult(threadId, null);
                cbm.obj = lr;
                resultHandler.sendMessage(cbm);
            }
            idle = true;
            return true;
        }
        return false;
    }

    private boolean downloadFile(DownloadTask task) {
        String taskUrl = task.getUrl();
        String targetFile = task.getResultPath();
        String realUrl = DownloadQueue.buildUrl(this.taskQueue.getPaperManager(), taskUrl,
                task.isSuccess());
        InputStream is = null;
        BufferedInputStream bis = null;
        HttpURLConnection conn = null;
        OutputStream os = null;
        File file = null;
        int readLen = 0;
        // A null file path selects text mode, where only the first read (at most 1024 bytes)
        // becomes the response.
        String fileName = targetFile;
        if (realUrl != null) {
            int totalLen;
            try {
                URL url = new URL(HttpUtils.serverUrl(realUrl));
                conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent-YN", UserAgentUtils
                        .getUserAgent());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();
                is = conn.getInputStream();
                totalLen = conn.getContentLength();
                bis = new BufferedInputStream(is);
                byte[] buf = new byte[1024];
                int len = 0;
                if (fileName == null) {
                    // no file given, read to string
                    task.markFinished(true);
                    len = bis.read(buf);
                    if (len > 0 && keepGoing) {
                        // Decodes only the len bytes that were read.
                        String resp = new String(buf, 0, len);
                        task.setResultPath(resp);
                        readLen += len;
                    }
                } else {
                    // The temp name is per thread, for example "/a/b.png" on thread 2 gives
                    // "/a/temp2.tmp", so concurrent workers in one directory don't collide.
                    int p = fileName.lastIndexOf("/");
                    String tmp = null;
                    if (p > 0) {
                        tmp = new StringBuilder(fileName.substring(0,
                                p + 1)).append("temp").append(threadId)
                                .append(".tmp").toString();

                    }
                    // With no "/" after the first character, tmp is null, the constructor throws,
                    // and the download fails.
                    file = new File(tmp);
                    if ((file.getParentFile() != null)
                            && (!file.getParentFile().exists())) {
                        file.getParentFile().mkdirs();
                    }
                    os = new FileOutputStream(file);
                    while ((len = bis.read(buf)) > 0 && keepGoing) {
                        os.write(buf, 0, len);
                        readLen += len;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            if (!task.isFinished()) {
                // Fails when the size differs from a known Content-Length (-1 means unknown) or
                // nothing was read. A cancel part-way fails here.
                if ((readLen != totalLen) && totalLen != -1
                        || readLen == 0 || !(readLen > 0) || !keepGoing) {
                    if (file != null) {
                        file.delete();
                    }
                    return false;
                }

                // write tmp file on top of existing file
                File hitFile = new File(fileName);
                // Renaming the fully written temp file means readers never see a partly written
                // target.
                if (file.renameTo(hitFile)) {
                    return true;
                } else {
                    file.delete();
                    return false;
                }
            } else {
                return readLen != 0;
            }
        }
        return false;
    }

    public final void setResultHandler(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public final void cancel() {
        keepGoing = false;
    }
}
