package com.quararex.youni.news.paper.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Single worker that decodes posted images and then drains the BitmapLoader queue, with no way to
 * cancel.
 */
public final class ImageLoaderThread extends HandlerThread implements Handler.Callback {
    private BitmapLoader taskQueue;
    private Handler handler;
    private Handler resultHandler;
    private boolean idle = true;

    public ImageLoaderThread(BitmapLoader queue, Handler resultHandler) {
        // Thread name as it appears in traces.
        super("iamge loader");
        this.taskQueue = queue;
        this.resultHandler = resultHandler;
    }

    public final boolean isIdle() {
        return idle;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.obj != null) {
            idle = false;
            ImageTask task = (ImageTask) msg.obj;
            while (task != null) {
                Bitmap bitmap = BitmapLoader.decodeScaled(task.getUrl(),
                        task.getWidth(), task.getHeight());
                task.setBitmap(bitmap);
                // send callback
                if (resultHandler != null) {
                    Message cbm = resultHandler.obtainMessage();
                    // Image results always use what=0, and the end-of-queue signal uses -1 with a
                    // null payload.
                    LoaderResult lr = new LoaderResult(0, task);
                    cbm.obj = lr;
                    resultHandler.sendMessage(cbm);
                }
                task = taskQueue.nextTask();
                if (task != null) {
                    // Removal is keyed by sequence, so sequences should be unique within the
                    // queue.
                    taskQueue.removeTask(task.getSequence());
                }
            }
            if (resultHandler != null) {
                Message cbm = resultHandler.obtainMessage();
                LoaderResult lr = new LoaderResult(-1, null);
                cbm.obj = lr;
                resultHandler.sendMessage(cbm);
            }
            idle = true;
            return true;
        }
        return false;
    }

    /**
     * Only valid after start(), because the handler is bound to this thread's looper.
     */
    public final void postTask(ImageTask task) {
        if (handler == null) {
            handler = new Handler(getLooper(), this);
        }
        Message msg = handler.obtainMessage();
        msg.obj = task;
        handler.sendMessage(msg);
    }

}
