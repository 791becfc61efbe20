/*
 * Queues file downloads, hands them to worker threads and reports results back on the main thread.
 * submit records a task whose priority comes from a running counter. It then takes the pending
 * task with the lowest priority value, so tasks leave in submission order, and posts it to an idle
 * worker, starting the first worker if none exists. Results arrive through ResultHandler, which
 * initHandler creates only when called on the main thread and passes to the existing workers; stop
 * quits every worker and drops the handler. buildUrl builds request URLs carrying the screen
 * resolution and, optionally, encrypted account fields.
 */
package com.quararex.youni.news.paper.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.news.paper.PaperManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public final class DownloadQueue {
    /**
     * Pending tasks not yet handed to a worker; every access goes through a synchronized method or
     * block.
     */
    private ArrayList<DownloadTask> tasks   = new ArrayList<DownloadTask>();
    private ArrayList<FileDownloadThread> workers = new ArrayList<FileDownloadThread>();

    private Context context;
    private PaperManager paperManager;

    /**
     * Id given to the next started worker, starting at 1.
     */
    private int nextThreadId = 1;
    /**
     * Running counter used as each task's priority; lower values are served first.
     */
    private int nextTaskId = 0;
    /**
     * Null until initHandler runs on the main thread, and null again after stop; workers created
     * in the meantime receive null.
     */
    private Handler handler = null;

    public DownloadQueue(PaperManager paperManager) {
        this.paperManager = paperManager;
    }

    public final void stop() {
        for (FileDownloadThread thread : workers) {
            thread.quit();
        }
        workers.clear();
        handler = null;
    }

    public final void initHandler() {
        if (handler == null) {
            Looper mainLooper = Looper.getMainLooper();
            Looper myLooper = Looper.myLooper();
            // Comparing thread ids checks that the caller runs on the main looper's thread; from
            // any other thread nothing happens and the handler stays null.
            if (Looper.myLooper() != null && mainLooper != null && mainLooper.getThread().getId() == myLooper.getThread().getId()) {
                handler = new ResultHandler(mainLooper);
                for (FileDownloadThread thread : workers) {
                    thread.setResultHandler(handler);
                }
            }
        }
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Returns the id passed in, as stored on the new task. The task posted is the oldest pending
     * one, which need not be the one just created. If no worker is idle, the task stays in the
     * list and nothing is posted, unless this call just started the first worker, which then
     * receives the task.
     */
    public final int submit(int id, String url, String resultPath, boolean saveToDisk, boolean success) {
        int i;
        DownloadTask task;
        FileDownloadThread thread2, thread3;
        Iterator<FileDownloadThread> it;

        i = createTask(id, url, resultPath, saveToDisk, success);
        task = pollNextTask();
        if (task != null) {
            thread2 = null;
            if (workers.size() <= 0) {
                FileDownloadThread thread = new FileDownloadThread(this, this.handler, this.nextThreadId++);
                thread.start();
                workers.add(thread);
                thread2 = thread;
            }
            it = workers.iterator();
            do {
                if (!it.hasNext()) {
                    thread3 = thread2;
                    break;
                }
                thread3 = it.next();
            } while (!thread3.isIdle());

            if (thread3 != null) {
                synchronized (this) {
                    // Removed under the monitor just before posting, so the same task is not
                    // polled again.
                    this.tasks.remove(task);
                }
                thread3.postTask(task);
            }
        }
        return i;
    }

    /**
     * Returns the pending task with the smallest priority, for example 1 from priorities 3, 1, 2.
     * The strict comparison keeps the earlier task among equal priorities, and the result is null
     * when the list is empty.
     */
    public final synchronized DownloadTask pollNextTask() {
        DownloadTask task = null;
        for (DownloadTask task2 : tasks) {
            if (task == null || task.getPriority() > task2.getPriority()) {
                task = task2;
            }
        }
        return task;
    }

    private synchronized int createTask(int id, String url, String resultPath, boolean saveToDisk, boolean success) {
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setUrl(url);
        // Priorities grow with each task, so with 0, 1 and 2 pending, pollNextTask picks 0.
        task.setPriority(this.nextTaskId++);
        task.setResultPath(resultPath);
        task.setSaveToDisk(saveToDisk);
        task.setSuccess(success);
        tasks.add(task);
        return task.getId();
    }

    /**
     * Removes only the first pending task with this id; returning right after the removal keeps
     * the loop from stepping on over the changed list.
     */
    public final synchronized boolean removeTask(int id) {
        boolean ret;
        ret = true;
        for (DownloadTask task : tasks) {
            if (task.getId() != id) {
                continue;
            }
            this.tasks.remove(task);
            return ret;
        }
        ret = false;
        return ret;
    }

    public final synchronized boolean contains(int id) {
        for (DownloadTask task : tasks) {
            if (task.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * A task that is still pending is simply dropped. Only if none matches are workers whose
     * current task has this id told to cancel, and the result is then false even when a worker was
     * cancelled.
     */
    public final synchronized boolean cancelTask(int id) {
        boolean ret = true;
        if (!(ret = removeTask(id))) {
            for (FileDownloadThread thread : workers) {
                DownloadTask task = thread.getCurrentTask();
                if (task != null && task.getId() == id) {
                    thread.cancel();
                }
            }
        }
        return ret;
    }

    public static final String buildUrl(PaperManager paperManager, String url, boolean accoutPart) {
        String result = null;
        StringBuilder builder = new StringBuilder();
        if (!accoutPart) {
            builder.append(url);
            if (url.indexOf("?") < 0) {
                builder.append("?");
            } else {
                builder.append("&");
            }
            builder.append("resolution=").append(PaperManager.getScreenWidth()).append('x').append(PaperManager.getScreenHeight());
            result = builder.toString();
        } else {
            String numAccount = AccountUtils.getNumAccount();
            String phone = AccountUtils.getSelfPhoneNumber();
            if (numAccount != null && !"".equalsIgnoreCase(numAccount) && phone != null && phone.length() != 0) {
                try {
                    byte[] key = AppInfo.getAppLabel(AppContext.getInstance());
                    String encryptedNumAccount = CryptoUtils.toHex(CryptoUtils.encrypt(key, numAccount.getBytes("utf-8")));
                    String encryptedPhone = CryptoUtils.toHex(CryptoUtils.encrypt(key, phone.getBytes("utf-8")));
                    builder.append(url);
                    if (url.indexOf("?") < 0) {
                        builder.append("?");
                    } else {
                        builder.append("&");
                    }
                    builder.append("numAccount=").append(encryptedNumAccount);
                    builder.append("&phone=").append(encryptedPhone);
                    builder.append("&resolution=").append(PaperManager.getScreenWidth()).append('x').append(PaperManager.getScreenHeight());
                    result = builder.toString();
                } catch (UnsupportedEncodingException ignored) {}
            } else if (url.indexOf("rss") <= 0) {
                builder.append(url);
                if (url.indexOf("?") < 0) {
                    builder.append("?");
                } else {
                    builder.append("&");
                }
                builder.append("resolution=").append(PaperManager.getScreenWidth()).append('x').append(PaperManager.getScreenHeight());
                result = builder.toString();
            }
        }
        return result;
    }

    /**
     * Also true when there are no workers.
     */
    public final boolean isAllIdle() {
        for (FileDownloadThread thread : workers) {
            if (!thread.isIdle()) {

                return false;
            }
        }
        return true;
    }

    public final PaperManager getPaperManager() {
        return paperManager;
    }

    public final class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // A LoaderResult without payload makes the manager close with code 1. Otherwise the
            // task's id and retry count are reported, with its result path only if the task
            // finished, and null if not.
            LoaderResult result = (LoaderResult) msg.obj;
            if (result.payload == null) {
                paperManager.close(1);
            } else {
                DownloadTask task = (DownloadTask) result.payload;
                paperManager.onTaskDone(task.getId(), task.getRetries(), task.isFinished() ? task.getResultPath() : null);
            }
        }
    }
}
