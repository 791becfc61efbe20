/*
 * Shows emotion package covers in ImageViews, either from files under EmotionCache.tempDir or by
 * downloading them on a background HandlerThread. showCover draws a cached file at once. Otherwise
 * it shows the default icon, records the view against its cover path in pendingViews and queues a
 * download. The download thread writes the file and posts the path back through the loader's
 * Handler. handleMessage then sets the image on each view still waiting for that path.
 * pendingViews is shared by both threads, and the loader must be built on a thread with a Looper
 * because its Handler binds to it.
 */
package com.quararex.youni.emotion;

import android.graphics.drawable.BitmapDrawable;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EmotionCoverLoader implements Handler.Callback {

    /**
     * Maps each waiting view to the cover path it was last asked to show. Keying by view means a
     * reused view that asks for a new cover replaces its old path, so a late download of the old
     * cover is not drawn into it.
     */
    private final ConcurrentHashMap<ImageView, String> pendingViews;
    private final Handler handler;
    private EmotionCoverLoader.CoverDownloadThread downloadThread;

    public EmotionCoverLoader() {
        pendingViews = new ConcurrentHashMap<ImageView, String>();
        // Bound to the constructing thread's Looper, so download results are applied to views on
        // that thread.
        handler = new Handler(this);
        // Started here so its Looper exists before enqueue asks for it.
        downloadThread = new EmotionCoverLoader.CoverDownloadThread();
        downloadThread.start();
    }

    public final void showCover(ImageView coverView, String coverPath, String coverUrl) {
        // The cover path is relative to EmotionCache.tempDir, and the same full path is rebuilt in
        // both handleMessage methods, so all three must stay in step.
        File coverFile = new File((new StringBuilder()).append(EmotionCache.tempDir).append(File.separator).append(coverPath).toString());
        if (coverFile.exists()) {
            BitmapDrawable d = new BitmapDrawable(AppContext.getInstance().getResources(), coverFile.getPath());
            d.setTargetDensity(AppContext.getInstance().getResources().getDisplayMetrics());
            coverView.setImageDrawable(d);
            // Drops any download still pending for this view so it cannot later overwrite the
            // image just set.
            pendingViews.remove(coverView);
        } else {
            coverView.setImageDrawable(AppContext.getInstance().getResources().getDrawable(R.drawable.default_emotion_package_icon));
            // Without both a path and a URL nothing can be fetched, so the view keeps the default
            // icon and leaves the waiting set.
            if (TextUtils.isEmpty(coverPath) || TextUtils.isEmpty(coverUrl)) {
                pendingViews.remove(coverView);
            } else {
                pendingViews.put(coverView, coverPath);
                downloadThread.enqueue(coverPath, coverUrl);
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        String coverPath = (String) msg.obj;
        for (Map.Entry<ImageView, String> entry : pendingViews.entrySet()) {
            // Only views whose latest request is this path are updated; views asked for a
            // different cover since then are left alone.
            if (entry.getValue().equals(coverPath)) {
                ImageView imageView = entry.getKey();
                File coverFile = new File((new StringBuilder()).append(EmotionCache.tempDir).append(File.separator).append(coverPath).toString());
                if (coverFile.exists()) {
                    BitmapDrawable d = new BitmapDrawable(AppContext.getInstance().getResources(), coverFile.getPath());
                    d.setTargetDensity(AppContext.getInstance().getResources().getDisplayMetrics());
                    imageView.setImageDrawable(d);
                }
                // The view is removed even when the file is missing; ConcurrentHashMap allows
                // removal while its entry set is being iterated.
                pendingViews.remove(imageView);
            }
        }
        return true;
    }

    private final class CoverDownloadThread extends HandlerThread implements Handler.Callback {

        private Handler handler;

        public CoverDownloadThread() {
            super("EmotionCoverLoaderThread");
            // Sets Thread.MIN_PRIORITY; the download step also drops to the Android background
            // priority.
            setPriority(1);
        }

        public final void enqueue(String coverPath, String coverUrl) {
            // Created lazily because getLooper blocks until the started thread has prepared its
            // Looper.
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }
            Message msg = handler.obtainMessage();
            // Path and URL travel as one string and are split again at the first "http". For
            // example, path "a/b.png" puts "http" at index 7, its length. So the path must not
            // contain "http" and the URL must start with it.
            msg.obj = (new StringBuilder()).append(coverPath).append(coverUrl).toString();
            handler.sendMessage(msg);
        }

        @Override
        public final boolean handleMessage(android.os.Message msg) {
            String source = (String) msg.obj;
            int httpPos = source.indexOf("http");
            // Messages with no "http" in them are dropped without a download.
            if (httpPos < 0) {
                return true;
            }
            String coverPath = source.substring(0, httpPos);
            String coverUrl = source.substring(httpPos);
            // Skips the download when no view still waits for this path, for example after the
            // view was bound to another cover.
            if (!pendingViews.containsValue(coverPath)) {
                return true;
            }
            android.os.Process.setThreadPriority(10);
            // These are JVM-wide system properties, so they affect every HttpURLConnection opened
            // afterwards in the process.
            System.setProperty("http.keepAlive", "false");
            BufferedInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                URL url = new URL(coverUrl);
                WifiManager wifi = ((WifiManager)AppContext.getInstance().getSystemService("wifi"));
                String proxyHost = Proxy.getDefaultHost();
                // True only when Wi-Fi is off and a non-empty default proxy host exists. Then the
                // proxy is used; otherwise any earlier proxy properties are cleared.
                boolean wifiEnabled = !wifi.isWifiEnabled() && proxyHost != null && !"".equals(proxyHost) ? true : false;
                if (wifiEnabled) {
                    System.getProperties().setProperty("http.proxyHost", Proxy.getDefaultHost());
                    System.getProperties().setProperty("http.proxyPort", String.valueOf(Proxy.getDefaultPort()));
                } else {
                    System.getProperties().remove("http.proxyHost");
                    System.getProperties().remove("http.proxyPort");
                }
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                // A static setting that applies to all HttpURLConnection instances, not only this
                // one.
                HttpURLConnection.setFollowRedirects(true);
                // Any status other than 200 writes nothing and sends no message, so the view keeps
                // the default icon and stays pending.
                if (connection.getResponseCode() == 200) {
                    File coverFile = new File((new StringBuilder()).append(EmotionCache.tempDir).append(File.separator).append(coverPath).toString());
                    File partFile = new File((new StringBuilder()).append(coverFile.getPath()).append(".part").toString());
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    // The data is written to a separate file, truncated on open, and moved to the
                    // cover path only once it is complete.
                    outputStream = new FileOutputStream(partFile, false);
                    byte chars[] = new byte[1024];
                    int len;
                    while ((len = inputStream.read(chars)) > 0) {
                        outputStream.write(chars, 0, len);
                    }
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                    // showCover treats an existing cover file as complete, so the file appears
                    // under its real name only after a successful rename. A failed rename leaves
                    // the view pending.
                    if (partFile.renameTo(coverFile)) {
                        // notify the loader on its own thread that the cover is written
                        Message writtenMsg = EmotionCoverLoader.this.handler.obtainMessage();
                        writtenMsg.obj = coverPath;
                        EmotionCoverLoader.this.handler.sendMessage(writtenMsg);
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged; the view keeps the default icon and its pending
                // entry until showCover is called for it again.
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
    }

}
