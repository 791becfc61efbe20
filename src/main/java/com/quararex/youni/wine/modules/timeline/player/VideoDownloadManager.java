/*
 * Downloads videos over HTTP into a local cache, once per URL, and tells one registered callback
 * object when each download ends. A single instance, created lazily, holds two shared structures:
 * a set of URLs whose download is running and a map from each URL to the callback registered last.
 * startDownload registers the callback and, for a URL not already running, starts a background
 * task. That task streams the response into a temporary file, reports progress to ProgressTracker
 * and renames the file into the cache location. When the task finishes, the callback is chosen by
 * its runtime type and both entries for the URL are cleared.
 */
package com.quararex.youni.wine.modules.timeline.player;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.imageloader.ProgressTracker;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.quararex.youni.wine.storage.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class VideoDownloadManager {

    /**
     * URLs with a download task in flight; an entry lives from startDownload until the task's
     * post-execute step removes it, and it stops a second task from starting for the same URL.
     */
    private HashSet<String> pendingUrls = new HashSet<String>();
    /**
     * One callback per URL; a later registration replaces the earlier one, so only the latest
     * caller is told when the download ends.
     */
    private HashMap<String, Object> callbacks = new HashMap<String, Object>();
    private static VideoDownloadManager instance;

    private VideoDownloadManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static VideoDownloadManager getInstance() {
        if (instance == null) {
            instance = new VideoDownloadManager();
        }
        return instance;
    }

    /**
     * Swaps in the new callback only while a download for the url is running, and reports whether
     * one was; on false nothing is stored, so the caller has to start a download itself.
     */
    public final boolean updateCallback(final String url, final Object callback) {
        final boolean pending = pendingUrls.contains(url);
        if (pending) {
            callbacks.put(url, callback);
        }
        return pending;
    }

    /**
     * Removes the url's callback only when the stored one is this very instance (reference
     * comparison), so a caller that was already replaced cannot drop the newer caller's
     * registration.
     */
    public final void unregisterCallback(final String url, final Object callback) {
        if (callbacks.containsKey(url) && callbacks.get(url) == callback) {
            callbacks.remove(url);
        }
    }

    /**
     * Returns true only when a new task was started; a repeat call for a running url just replaces
     * the callback and returns false, and the running task tells the new callback.
     */
    public final boolean startDownload(final Context context, final String url, final Object callback) {
        boolean download = false;
        callbacks.put(url, callback);
        if (!pendingUrls.contains(url)) {
            pendingUrls.add(url);
            new BackgroundTask() {
                @Override
                protected final Object doInBackground(final Object... params) {
                    return doDownload();
                }

                @Override
                protected final void onPostExecute(final Object param) {
                    final Boolean result = (Boolean) param;
                    // The callback is read when the task finishes, so it is whichever object
                    // registered last, not necessarily the one passed to this call.
                    final Object callback = callbacks.get(url);
                    // On failure only a share request is told to go on; a player callback gets no
                    // call.
                    if (!result) {
                        callbacks.remove(url);
                        pendingUrls.remove(url);
                        if (callback instanceof MediaFileUtils.VideoShareRequest) {
                            ((MediaFileUtils.VideoShareRequest) callback).sendVideo();
                        }
                    } else {
                        if (callback instanceof VideoPlayer) {
                            final VideoPlayer p = (VideoPlayer) callbacks.get(url);
                            // A player that has moved on to another video since it registered is
                            // not started.
                            if (url.equals(p.videoUrl)) {
                                p.startPlayback();
                            }
                        } else if (callback instanceof VideoPlayerBeforeICS) {
                            final VideoPlayerBeforeICS p = (VideoPlayerBeforeICS) callbacks.get(url);
                            if (url.equals(p.videoUrl)) {
                                p.startPlayback();
                            }
                        } else if (callback instanceof MediaFileUtils.VideoShareRequest) {
                            ((MediaFileUtils.VideoShareRequest) callback).sendVideo();
                        }
                        // Clearing both entries lets a later startDownload for the same url run a
                        // fresh task.
                        callbacks.remove(url);
                        pendingUrls.remove(url);
                    }
                }

                private Boolean doDownload() {
                    final HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse httpResponse = null;
                    // Both the connect timeout and the read timeout are 10000 ms.
                    httpclient.getParams().setParameter("http.connection.timeout", Integer.valueOf(10000));
                    httpclient.getParams().setParameter("http.socket.timeout", Integer.valueOf(10000));
                    final HttpGet method = new HttpGet(HttpUtils.serverUrl(url));
                    boolean flag;
                    try {
                        final File file;
                        if (!TextUtils.isEmpty(url) && context != null) {
                            final File dir = new File(StoragePaths.videoDir);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // download into a temporary file named after the url's hash
                            file = new File(dir, String.valueOf(DigestUtils.md5Hex(url)) + ".mp4.tmp");
                        } else {
                            file = null;
                        }
                        httpResponse = httpclient.execute(method);
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            final InputStream inputStream = httpResponse.getEntity().getContent();
                            final FileOutputStream outputStream = new FileOutputStream(file);
                            try {
                                final BufferedInputStream wis = new BufferedInputStream(inputStream, 8192);
                                final BufferedOutputStream wos = new BufferedOutputStream(outputStream, 8192);
                                final byte buf[] = new byte[8192];
                                long total = 0;
                                final long totalLength = httpResponse.getEntity().getContentLength();
                                // Divisor guard: a content length of zero becomes 1, so the
                                // progress division never divides by zero.
                                final long currentCompleted = totalLength == 0 ? 1 : totalLength;
                                int count;
                                while ((count = wis.read(buf)) > 0) {
                                    wos.write(buf, 0, count);
                                    total += count;
                                    // A negative length means the size is unknown, and then no
                                    // progress is reported. Example: for 20000 bytes, the first
                                    // 8192-byte read reports 8192 / 20000 = 0.4096.
                                    if (totalLength >= 0) {
                                        ProgressTracker.getInstance().setProgress(url, 1.0f * total / currentCompleted);
                                    }
                                }
                                wos.flush();
                            } finally {
                                // The file stream is closed even when a read or a write throws.
                                outputStream.close();
                            }
                            inputStream.close();
                            // Only a download that read to the end reaches this rename, so a
                            // partial body stays in the temporary file.
                            file.renameTo(MediaFileUtils.getVideoCacheFile(context, url));
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } catch (ClientProtocolException e) {
                        flag = false;
                        e.printStackTrace();
                        // Aborting the request releases its connection after a protocol or I/O
                        // failure; both paths return false.
                        method.abort();
                    } catch (IOException e) {
                        flag = false;
                        e.printStackTrace();
                        method.abort();
                    } finally {
                        // A new client is made for each download, so its connection manager is
                        // shut down on every exit path.
                        httpclient.getConnectionManager().shutdown();
                    }
                    return flag;
                }
            }.execute(new Void[0]);
            download = true;
        }
        return download;
    }
}
