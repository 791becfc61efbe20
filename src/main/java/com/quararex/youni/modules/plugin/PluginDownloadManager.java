/*
 * Runs plugin file downloads on one thread per task. It reports their state through the
 * AppPromotionTable provider, broadcasts limited to this app's package, a static progress map and
 * settings flags. startDownload checks free space, the plugin directory and the network, then
 * registers a DownloadTask in the shared tasks list and starts a DownloadThread. That thread marks
 * the row as downloading, hands a temp file to FileDownloader and reacts to its state codes by
 * renaming the file, updating the row and notifying. cancelDownload pauses a downloader found
 * through the same list, while deleteDownload, getProgress and ensureFileRequested work on the
 * temp file and its ProgressStore record.
 */
package com.quararex.youni.modules.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.PluginDetailActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.transfer.progress.ProgressStore;
import com.quararex.youni.attachment.transfer.download.FileDownloadListener;
import com.quararex.youni.attachment.transfer.download.FileDownloader;
import com.quararex.youni.providers.AppPromotionContracts.AppPromotionTable;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.SdCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginDownloadManager {

    /**
     * An unfinished download sits here under its final name plus the _tmpp suffix. startDownload
     * and ensureFileRequested test whether that temp file exists.
     */
    public static final String pluginDir = AttachmentPaths.downloadsDirAlt + File.separator + "plugin";

    /**
     * Last known percentage per download URL, written by the download threads and read by
     * getProgress. Entries are removed on successful completion and in deleteDownload, and a
     * missing entry makes getProgress fall back to ProgressStore.
     */
    public static ConcurrentHashMap<String, Integer> downloadProgress = new ConcurrentHashMap<String, Integer>();

    private static PluginDownloadManager instance = null;

    /**
     * Registered downloads, at most one per URL because DownloadTask equality compares only url.
     * Every access is synchronized on this list because the caller's thread and the download
     * threads both change it.
     */
    final ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();

    /**
     * One network-error toast is reused, so repeated requests show a single toast instead of
     * queueing several. It is cancelled and dropped once a download actually starts.
     */
    private Toast toast;

    private PluginDownloadManager() {
    }

    /**
     * Creates the single manager lazily. The outer null test skips the lock once it exists, and
     * the inner test stops two threads that both saw null from each creating one.
     */
    public static PluginDownloadManager getInstance() {
        if (instance == null) {
            synchronized (PluginDownloadManager.class) {
                if (instance == null) {
                    instance = new PluginDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Copies the PluginInfo fields the thread needs, and also holds the FileDownloader once it is
     * created and the start time of a fresh download. Because equals compares url alone,
     * tasks.contains and tasks.remove treat any two tasks for the same URL as one.
     */
    final class DownloadTask {
        public String url;
        public String fileName;
        public int totalSize;
        public String name;
        public int id;
        public FileDownloader downloader;
        public int pluginId;
        public int downloadTimes;
        public int recommendFlag;
        public long startTime;

        public DownloadTask(PluginInfo pluginInfo) {
            url = pluginInfo.downloadUrl;
            fileName = getFileName(pluginInfo.downloadUrl);
            totalSize = pluginInfo.fileSize;
            name = pluginInfo.title;
            id = pluginInfo.id;
            pluginId = pluginInfo.appId;
            downloadTimes = pluginInfo.downloadCount;
            recommendFlag = pluginInfo.installSource;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadTask) {
                return ((DownloadTask) o).url.equals(url);
            }
            return super.equals(o);
        }
    }

    /**
     * True from the moment startDownload registers a task until the task is removed, either on a
     * -200 or -300 state or when the thread's run reaches its end.
     */
    public final boolean isDownloading(String url) {
        boolean isDownloading = false;
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (task.url.equals(url)) {
                    isDownloading = true;
                    break;
                }
            }
        }
        return isDownloading;
    }

    /**
     * Only pauses the downloader; the task leaves the list when a state branch or the thread's end
     * removes it. A task whose thread has not yet stored its downloader is not affected.
     */
    public final void cancelDownload(String url) {
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (task.url.equals(url) && task.downloader != null) {
                    task.downloader.pause();
                }
            }
        }
    }

    public final void startDownload(Context context, PluginInfo pluginInfo) {
        // The duplicate check runs before any disk or network work, so a second request for a URL
        // already registered returns quietly.
        final DownloadTask task = new DownloadTask(pluginInfo);
        synchronized (tasks) {
            if (tasks.contains(task)) {
                return;
            }
        }
         // An existing temp file lowers the space requirement to 0, because part of the download
         // is already on disk. Otherwise the full fileSize must fit, e.g. all 5,000,000 bytes for
         // a first download of a 5,000,000-byte plugin.
         boolean hasUnfinishTask = new File(pluginDir, task.fileName + "_tmpp").exists();
         if (!SdCardUtil.checkSpaceAvailable(context, hasUnfinishTask ? 0 : pluginInfo.fileSize))
         return;
        File file = new File(pluginDir);
        // If the directory is missing and cannot be created, the sdcard toast is shown and no task
        // is registered.
        if (!file.exists() && !file.mkdirs()) {
            Toast.makeText(context, R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            if (ni == null || !ni.isAvailable()) {
                if (toast == null) {
                    toast = Toast.makeText(context.getApplicationContext(),
                            R.string.network_exception, Toast.LENGTH_SHORT);
                }
                toast.show();
            } else {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                synchronized (tasks) {
                    // The test is repeated under the lock that also adds, because another caller
                    // may have registered the same URL during the storage and network checks.
                    if (tasks.contains(task)) {
                        return;
                    }
                    tasks.add(task);
                }
                // The application context keeps the long-running thread from holding the caller's
                // Activity.
                new DownloadThread(context.getApplicationContext(), task).start();
            }
        }
    }

    private final class DownloadThread extends Thread {

        private DownloadTask task;
        private Context context;

        DownloadThread(Context context, DownloadTask task) {
            this.context = context;
            this.task = task;
        }

        /**
         * All setup and the downloader start run inside one try. An exception there is reported as
         * a failure, and the task is then removed from tasks after the try.
         */
        public final void run() {
            try {
                final int size = task.totalSize;
                final String url = task.url;
                final String fileName = task.fileName;

                final String paraUrl = task.url;
                ContentValues cv = new ContentValues();
                cv.put("d_s", 1);
                // Only rows for this URL whose d_s is null or not 1 are changed to 1. The start
                // timestamp, progress reset and START broadcast therefore run only when the state
                // actually changes.
                int n = context.getContentResolver().update(AppPromotionTable.uri, cv, "d_u = ? and  (d_s is null or d_s != 1)", new String[] {paraUrl});
                if (n > 0) {
                    if (task.recommendFlag == 0) {
                        ContentValues cv2 = new ContentValues();
                        cv2.put("e_d2", System.currentTimeMillis());
                        context.getContentResolver().update(AppPromotionTable.uri, cv2, "d_u = ? and (recommend is null or recommend != 1)", new String[] {paraUrl});
                    }
                    // setPackage on the intent limits delivery to this app's own receivers. The
                    // same pattern is used for every broadcast below.
                    downloadProgress.put(paraUrl, 0);
                 // 发送广播
                    Intent intent = new Intent("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START");
                    intent.putExtra("download_url", paraUrl);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
                File tmpFile = new File(pluginDir, fileName + "_tmpp");

                // 开始下载
                FileDownloader downloader = new FileDownloader(context, task.url, tmpFile, 3, size);
                // Stored on the task so that cancelDownload, called from another thread, can pause
                // it.
                task.downloader = downloader;
                int howmuch = downloader.getDownloadedSize();
                // A file that is already complete gets no progress broadcast here.
                if (howmuch < size) {
                    // The multiply is done in long so that large sizes cannot overflow int. For
                    // example, 1,500,000 of 6,000,000 bytes gives 1,500,000 * 100 / 6,000,000 =
                    // 25.
                    int progress = (int) (howmuch * 100L / size);
                    downloadProgress.put(url, progress);
                 // 发送广播
                    Intent intent2 = new Intent("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS");
                    intent2.putExtra("download_url", task.url);
                    intent2.setPackage(context.getPackageName());
                    context.sendBroadcast(intent2);
                }
                // startTime is set only when this thread begins from zero bytes, so the timed
                // success event below is skipped for resumed downloads.
                if (howmuch == 0) {
                    task.startTime = System.currentTimeMillis();
                }
                // The listener's int is either one of the codes -100, -200 or -300 handled below,
                // or any other value, which the last branch treats as bytes downloaded so far.
                downloader.start(new FileDownloadListener() {

                    @Override
                    public void onStateChanged(int result, String errMsg, Exception e) {
                        // On -100, the temp file is renamed to the final name and the row is set
                        // to d_s 2 with d_times raised by one. The notification, log events and
                        // PluginSync call run only if both the rename and the update succeed.
                        if (result == -100) {
                            File tmpFile = new File(pluginDir, fileName + "_tmpp");
                            File file = new File(pluginDir, task.fileName);
                            if (tmpFile.renameTo(file)) {
                                ContentValues cv = new ContentValues();
                                cv.put("d_s", 2);
                                cv.put("d_times", task.downloadTimes + 1);
                                int n = context.getContentResolver().update(AppPromotionTable.uri, cv, "d_u = ?", new String[] {task.url});
                                if (n > 0) {
                                    // If no BaiBaoActivity instance exists and the detail screen
                                    // is not showing this URL, completion is recorded through the
                                    // settings API. Otherwise PLUGIN_DOWNLOAD_FINISHED carries the
                                    // URL, name, id and plugin id.
                                    if (BaiBaoActivity.instance == null && !PluginDetailActivity.isShowingUrl(url)) {
                                        // 通知用户下载成功
                                        // 发出下载完成的提示
                                        ((AppContext) context.getApplicationContext()).getSettingsApi()
                                                .setFlagged(true, url, task.name, task.id);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED");
                                        intent.setPackage(context.getPackageName());
                                        Bundle bundle = new Bundle();
                                        bundle.putString("download_url", task.url);
                                        bundle.putString("name", task.name);
                                        bundle.putInt("id", task.id);
                                        bundle.putInt("plugin_id", task.pluginId);
                                        intent.putExtras(bundle);
                                        context.sendBroadcast(intent);
                                    }
                                    // Dropped so getProgress no longer reports this URL from
                                    // memory.
                                    downloadProgress.remove(url);
                                    EventLogger.logEvent(context, "p_d_success", task.pluginId + "");
                                    // Elapsed milliseconds are logged only when startTime was set,
                                    // i.e. the download began from zero bytes in this thread.
                                    if (task.startTime > 0) {
                                        EventLogger.logEvent(context, "p_d_success_o",
                                                task.pluginId + "", (System.currentTimeMillis() - task.startTime) + "");
                                    }
                                    PluginSync.notifyDownload(context, task.pluginId);
                                }
                            }
                        } else if (result == -200) {
                            // On -200, the task is released so a new startDownload can retry. The
                            // failure is then recorded or broadcast, using the same screen test as
                            // success.
                            synchronized (tasks) {
                                tasks.remove(task);
                            }
                            // 通知用户下载失败
                            if (BaiBaoActivity.instance == null && !PluginDetailActivity.isShowingUrl(url)) {
                                ((AppContext) context.getApplicationContext()).getSettingsApi()
                                        .setStatus(true, url, task.name, task.id);
                            } else {
                                Intent intent = new Intent("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL");
                                intent.setPackage(context.getPackageName());
                                Bundle bundle = new Bundle();
                                bundle.putString("download_url", task.url);
                                bundle.putString("name", task.name);
                                bundle.putInt("id", task.id);
                                intent.putExtras(bundle);
                                context.sendBroadcast(intent);
                            }
                        } else if (result == -300) {
                            // On -300, the task is released and PLUGIN_DOWNLOAD_PAUSE is sent. The
                            // temp file stays, so a later startDownload asks for no extra space.
                            synchronized (tasks) {
                                tasks.remove(task);
                            }
                            // 发送广播
                            Intent intent = new Intent("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_PAUSE");
                            intent.putExtra("download_url", task.url);
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                        } else {
                            // For example, 3,000,000 of 4,000,000 bytes stores 75. The broadcast
                            // carries only the URL, so the percentage itself lives in
                            // downloadProgress.
                            int progress = (int) (result * 100L / size);
                            downloadProgress.put(url, progress);
                            // 发送广播
                            Intent intent = new Intent("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS");
                            intent.putExtra("download_url", task.url);
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures during setup or while starting the downloader use the same
                // notify-or-broadcast path as -200.
                e.printStackTrace();
                // 通知用户下载失败
                if (BaiBaoActivity.instance == null && !PluginDetailActivity.isShowingUrl(task.url)) {
                    ((AppContext) context.getApplicationContext()).getSettingsApi()
                            .setStatus(true, task.url, task.name, task.id);
                } else {
                    Intent intent = new Intent("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL");
                    intent.setPackage(context.getPackageName());
                    Bundle bundle = new Bundle();
                    bundle.putString("download_url", task.url);
                    bundle.putString("name", task.name);
                    bundle.putInt("id", task.id);
                    intent.putExtras(bundle);
                    context.sendBroadcast(intent);
                }
            }
            // Whichever path ran, the task is removed once run reaches this point. Removing a task
            // that a state branch already removed changes nothing.
            synchronized (tasks) {
                tasks.remove(task);
            }
        }
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none (lastIndexOf
     * gives -1). For example, a/b/demo.apk gives demo.apk, and a URL ending in '/' gives an empty
     * name.
     */
    public static String getFileName(String url) {
        int index = url.lastIndexOf('/');
        return url.substring(index + 1);
    }

    /**
     * Builds the ProgressStore key as the URL, a '|', then the absolute temp file path; an empty
     * fileName falls back to the URL's last segment. For x/y.apk the key is x/y.apk|<absolute
     * pluginDir>/y.apk_tmpp. ensureFileRequested builds the same format inline, so the two must
     * match.
     */
    private static String buildCacheKey(String url, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = getFileName(url);
        }
        File file = new File(pluginDir, fileName);
        return url + "|" + file.getAbsolutePath() + "_tmpp";
    }

    /**
     * Deletes the saved chunk progress and returns false only when the temp file for key is
     * missing while external storage is mounted. With storage unmounted it returns true without
     * checking, so saved progress is not dropped just because the file cannot be seen.
     */
    public static boolean ensureFileRequested(Context context, String key, String url) {
        key = key + "_tmpp";
        File file = new File(pluginDir, key);
        if (!file.exists() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         // 临时文件不存在时，清除已保存的断点记录
            new ProgressStore(context).delete(url + "|" + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /** 删除对应的临时文件，如果有的话 */
    public static void deleteDownload(Context context, String url) {
        // Pauses any running download first, then clears the ProgressStore record, the temp file
        // and the in-memory percentage for the URL.
        getInstance().cancelDownload(url);
        String fileName = getFileName(url);
        new ProgressStore(context).delete(buildCacheKey(url, fileName));
        File file = new File(pluginDir, fileName + "_tmpp");
        if (file.exists()) {
            file.delete();
        }
        downloadProgress.remove(url);
    }

    /**
     * 删除失败的下载（需要先恢复下载状态）
     */
    public static void deleteFailedPlugin(Context context, PluginInfo pi) {
        // The delete runs only after the state reset succeeds; otherwise the temp file and saved
        // progress stay in place.
        boolean result = PluginUtils.resetPluginState(context, pi);
        if (result) {
            // 重置成功后，再执行删除
            deleteDownload(context, pi.downloadUrl);
        }
    }

    public static int getProgress(Context context, String url, int totalSize) {
        // A value above 0 from memory is returned as is. Otherwise the values saved per chunk in
        // ProgressStore are summed and divided by totalSize, and -1 means neither source has data.
        // For example, chunks of 200, 300 and 500 with totalSize 4,000 give 1,000 * 100 / 4,000 =
        // 25. A stored 0 also triggers the fallback, so saved progress can show before the
        // thread's first update.
        int progress = downloadProgress.containsKey(url) ? downloadProgress.get(url) : -1;
        String fileName = getFileName(url);
     // 内存中没有进度时，从已保存的分块进度计算
        if (progress <= 0) {
            Map<Integer, Integer> maps = new ProgressStore(context).load(buildCacheKey(url, fileName));
            if (maps != null && maps.size() > 0) {
                int sum = 0;
                for (int i : maps.keySet()) {
                    sum += maps.get(i);
                }
                progress = (int) (sum * 100L / totalSize);
            }
        }
        return progress;
    }
}
