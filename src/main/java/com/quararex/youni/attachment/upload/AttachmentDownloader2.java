/*
 * Downloads message attachments (thumbnails, audio, text, video previews, documents and emotion
 * images) on background threads and stores the resulting local file name on the matching
 * attachment record. Callers take the single instance from getInstance and call enqueue, which
 * keeps one pending task per URL in a shared list and starts a DownloadThread for each new task.
 * The thread picks a method by the task's type code. Unless the record already holds a usable
 * server URL, most of these methods first fetch an XML or JSON description from the task URL to
 * find the real media address, then hand it to downloadFile. downloadFile buffers the body in
 * memory, names the file from an MD5 of the task path plus size and duration parts, and writes it
 * with a limited number of retries per thread. Results reach the caller through the static Handler
 * last passed to enqueue: message 0 after a successful thumbnail or audio update, followed by a
 * delayed removal of the task from the list.
 */
package com.quararex.youni.attachment.upload;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.providers.AttachmentContract;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The class is used for downloading video/audio/pic
 *
 */
public final class AttachmentDownloader2 {

    /**
     * Shared by every thread and replaced whenever enqueue receives a non-null Handler, so toasts,
     * the delayed task removal and message 0 all go to the most recently supplied one. It stays
     * null until the first such call, and DownloadThread.run posts to it unconditionally, so at
     * least one enqueue must supply a Handler before a download finishes.
     */
    private static Handler handler;

    /**
     * Set by the private constructor from getInstance; used for the storage toast, every
     * AttachmentDao call and the content resolver update in downloadThumbnail.
     */
    private static Context context;

    /**
     * Holds one queued download: target path, source URL, type code, tag and priority. The type
     * code is dispatched in DownloadThread.run as 0 thumbnail, 1 audio, 2 text, 3 video, 4
     * document and 5 emotion.
     */
    private final class DownloadTask {
        /**
         * Equality is by URL alone, so enqueue treats any task with the same URL as a duplicate
         * whatever its type or path, and tasks.remove drops the first task with that URL. The
         * argument is cast without a check, so it must be a DownloadTask.
         */
        @Override
        public final boolean equals(Object object) {
            DownloadTask task = (DownloadTask) object;
            return url.equals(task.url);
        }

        /**
         * Passed as the second argument of every download method; downloadFile hashes it into the
         * file name, and downloadEmotion uses it as the key for putPlayItem.
         */
        private String path;

        private String tag;

        /**
         * Both the duplicate key and the address first fetched; run handles it only when it begins
         * with one of two fixed http prefixes.
         */
        private String url;

        private int type;

        /**
         * Forwarded to downloadFile as k, where it becomes the part after the first underscore of
         * the file name, e.g. 2 in "<md5>_2.jpg".
         */
        private int priority;

        public DownloadTask(String path, String url, int type, String tag, int priority) {
            this.path = path;
            this.url = url;
            this.type = type;
            this.tag = tag;
            this.priority = priority;
        }

        public final String getPath() {
            return path;
        }

        public final String getUrl() {
            return url;
        }

        public final int getType() {
            return type;
        }

        public final int getPriority() {
            return priority;
        }

        public final String getTag() {
            return tag;
        }
    }

    /**
     * Holds tasks from enqueue until 500 ms after their thread finishes. Every access synchronizes
     * on the list itself, both in enqueue and in the removal Runnable, which runs on the handler's
     * thread.
     */
    private final ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();

    private int retries;

    /**
     * Per-thread retry counter for downloadFile. Each new DownloadThread starts at 0 and each
     * retry adds 1, and retries happen only while the count is below 2, so a thread gets at most
     * three attempts in total across all of its downloadFile calls.
     */
    private final ThreadLocal<Integer> retryCount = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    private static AttachmentDownloader2 instance = null;

    private AttachmentDownloader2(Context context) {
        AttachmentDownloader2.context = context;
    }

    /**
     * Creates the instance on the first call, using the application context from AppContext, and
     * returns that same object on later calls.
     */
    public static AttachmentDownloader2 getInstance() {

        if (instance == null) {
            Context context = AppContext.getInstance();
            instance = new AttachmentDownloader2(context);
        }

        return instance;
    }

    /**
     * Arguments map as s = URL, s1 = target path, i = type code and j = priority; the tag is
     * always null. If a task with the same URL is already listed, the call does nothing and the
     * handler stays unchanged. Otherwise the task is added, the handler is replaced when handler1
     * is non-null, and a new DownloadThread is started while the list lock is still held.
     */
    public final void enqueue(String s, String s1, int i, Handler handler1, int j) {
        DownloadTask downloadtask = new DownloadTask(s1, s, i, null, j);

        synchronized (tasks) {
            int k = tasks.size();
            Iterator<DownloadTask> iterator = tasks.iterator();
            // Reaching the end of the list means no duplicate was found. Finding an equal task
            // ends the loop and leaves the synchronized block without adding anything.
            do {
                if (!iterator.hasNext()) {
                    tasks.add(downloadtask);

                    if (handler1 != null) {
                        handler = handler1;
                    }
                    (new DownloadThread(downloadtask)).start();
                    return;
                }
            } while (!downloadtask.equals(iterator.next()));
        }
    }

    /**
     * One thread per accepted task; it runs the download synchronously, then schedules the removal
     * of its task.
     */
    private final class DownloadThread extends Thread {
        DownloadTask task;

        protected DownloadThread(DownloadTask task1) {
            task = task1;
        }

        @Override
        public final void run() {

            // Only the thumbnail and audio methods report success, so the other types never
            // trigger message 0.
            boolean flag = false;
            try {

                // A null URL, a URL without one of the two prefixes, or an unknown type code does
                // no download but still gets the delayed removal below.
                if (task.getUrl() != null
                        && (task.getUrl().startsWith("http://n.sdo.com/") || task.getUrl().startsWith("http://y.to/"))) {
                    if (task.getType() == 0) {
                        flag = downloadThumbnail(task.getUrl(), task.getPath(), task.getPriority());
                    } else if (task.getType() == 1) {
                        flag = downloadAudio(task.getUrl(), task.getPath(), task.getPriority());
                    } else if (task.getType() == 2) {
                        downloadText(task.getUrl(), task.getPath(), task.getPriority());
                    } else if (task.getType() == 3) {
                        downloadVideo(task.getUrl(), task.getPath(), task.getPriority());
                    } else if (task.getType() == 4) {
                        downloadDocument(task.getUrl(), task.getPath(), task.getPriority());
                    } else if (task.getType() == 5) {
                        downloadEmotion(task, task.getUrl(), task.getPath(), task.getPriority());
                    }
                }
            } catch (Exception e) {
                // Catching every Exception keeps the removal and the message below running even
                // when a download method throws, for example a NullPointerException when an
                // expected XML element or attribute is absent.
                e.printStackTrace();
            }

            // delay removing this task from the queue
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While the task stays listed during these 500 ms, an enqueue of the same URL
                    // is ignored as a duplicate; the lock is needed because this runs on the
                    // handler's thread.
                    synchronized (tasks) {
                        tasks.remove(task);
                    }
                }
            }, 500);

            if (flag) {
                // Sent at once, so it usually arrives before the delayed removal runs.
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Parameters: s = URL to fetch, s1 = directory, i = type code choosing the name pattern, j =
     * duration placed in the name, s2 = value hashed with MD5, k = size part. Returns the bare
     * file name written inside s1, or null when storage is not mounted, the connection cannot be
     * opened, the body stays empty, the disk is full, or other IO failures outlast the retries.
     * The body is read completely before any file is opened, so a failed read creates no file.
     */
    private String downloadFile(String s, String s1, int i, int j, String s2, int k) {
        final String serverUrl = "download, msgId=" + s2;
        DebugLog.trace();
        // Checked before any network work. This runs off the UI thread, so the toast is posted
        // through the shared handler, and no retry is counted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        String filename = null;
        ByteArrayOutputStream baos = null;

        try {
            URL url = new URL(s);

            // a failed connection gives up without retrying
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                return null;
            }
            conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
            // Connect and read timeouts are 30,000 ms each; a timeout raises an IOException and
            // goes through the retry path below.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            String contentType = conn.getContentType();
            int contentLength = conn.getContentLength();

            is = new BufferedInputStream(conn.getInputStream());

            baos = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int len;
            // Reads in 1 KB chunks until read reports end of stream.
            while ((len = is.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            byte[] data = baos.toByteArray();
            // An empty body counts as a failure. While this thread's count is below 2, the method
            // closes this attempt's connection and streams, pauses one second and calls itself
            // again; otherwise it returns null. Example: after two empty attempts the count is 2,
            // so a third empty attempt returns null.
            if (data.length == 0) {
                if (retryCount.get() < 2) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryCount.set(retryCount.get() + 1);
                    if (conn != null)
                        conn.disconnect();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return downloadFile(s, s1, i, j, s2, k);
                }

                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            // The base name is the MD5 of s2, an underscore and k, e.g. "<md5>_2" for k = 2.
            filename = Md5Util.md5(s2) + "_" + k;
            String suffix = null;
            // Only a JPEG image or any audio/ type sets a suffix from the response; other content
            // types, or none, leave it null so the per-type default applies.
            if (contentType != null) {
                if (contentType.startsWith("image/jpeg")) {
                    suffix = ".jpg";
                } else if (contentType.startsWith("audio/")) {
                    suffix = ".amr";
                }
            }
            // Type 0 gives base plus suffix, e.g. "<md5>_2.jpg". Types 1 and 3 also add the
            // duration, so 7 s of "audio/amr" gives "<md5>_2_7s.amr" and a video preview gives
            // "<md5>_2_7s.jpg". Any other type code gets no suffix at all.
            if (i == 0) {
                if (suffix == null) {
                    suffix = ".jpg";
                }
                filename += suffix;
            } else if (i == 1) {
                if (suffix == null) {
                    suffix = ".amr";
                }
                filename += "_" + j + "s" + suffix;
            } else if (i == 3) {
                if (suffix == null) {
                    suffix = ".jpg";
                }
                filename += "_" + j + "s" + suffix;
            }
            // Creates missing parent directories; if that fails, the FileOutputStream below throws
            // and the IOException branch handles it.
            File dir = new File(s1);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File localFile = new File(s1, filename);
            // Replaces any existing file with the same name, so downloading again with the same s2
            // and k overwrites it.
            fos = new FileOutputStream(localFile);
            fos.write(data);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (retryCount.get() < 2) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                retryCount.set(retryCount.get() + 1);
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                        e.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e1) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e.printStackTrace();
                    }
                }
                return downloadFile(s, s1, i, j, s2, k);
            } else {
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // A full disk returns null at once without using a retry, since repeating the download
            // cannot help; SdCardUtil decides which exceptions count as that error.
            if (SdCardUtil.isNoSpaceError(e)) {
                if (conn != null) {
                    conn.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return null;
            }
            // For any other IOException, filename is cleared so that a name chosen before a failed
            // write is not returned; the retry rule is the same as above.
            filename = null;
            if (retryCount.get() < 2) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                retryCount.set(retryCount.get() + 1);
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                        e.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e1) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e.printStackTrace();
                    }
                }
                return downloadFile(s, s1, i, j, s2, k);
            }
            if (conn != null)
                conn.disconnect();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any other exception follows the same retry-then-give-up rule with a one-second
            // pause.
            e.printStackTrace();
            if (retryCount.get() < 2) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                retryCount.set(retryCount.get() + 1);
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                        e.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e2) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {
                        e.printStackTrace();
                    }
                }
                return downloadFile(s, s1, i, j, s2, k);
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } finally {
            // Also runs after each early return and after a recursive retry returns, so every path
            // ends with the connection disconnected and the streams closed; close errors are only
            // printed.
            if (conn != null)
                conn.disconnect();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filename;
    }

    /**
     * Fetches an XML page from the task URL and takes the text of the element with id "sms".
     * Non-empty text is saved under a random name in AttachmentPaths.textDir, and that name is
     * stored on the record found by the task URL. The second and third arguments do not affect the
     * result. Parse failures and a missing record are only logged, and there is no retry.
     */
    private void downloadText(String url, String msgId, int imageSize) {
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            URL url2 = new URL(url);

            conn = (HttpURLConnection) url2.openConnection();
            conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            is = conn.getInputStream();

            int contentLength = conn.getContentLength();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                try {
                    Document doc = builder.parse(is);

                    Element myElement = doc.getElementById("sms");
                    // For an Element node the DOM defines getNodeValue as null, so the text
                    // normally comes from the fallback below.
                    String value = myElement.getNodeValue();
                    if (TextUtils.isEmpty(value)) {
                        // getTextContent exists from API level 8. Older releases read only the
                        // first child node, which misses text split across several child nodes.
                        if (Build.VERSION.SDK_INT < 8) {
                            Node node = myElement.getFirstChild();
                            if (node == null) {
                                value = "";
                            } else {
                                value = node.getNodeValue();
                            }
                        } else {
                            value = myElement.getTextContent();
                        }
                    }

                    if (!TextUtils.isEmpty(value)) {
                        // The name is the hex form of the random double's bit pattern, e.g. 0.5
                        // gives "3fe0000000000000.txt", so each call writes a new file rather than
                        // replacing an earlier one.
                        String filename = Long.toHexString(Double.doubleToLongBits(Math.random())) + ".txt";
                        FileUtils2.writeText(value, filename, AttachmentPaths.textDir);
                        AttachmentRecord ar = AttachmentDao.findByThumbnailUrl(context, url);
                        if (ar != null) {
                            ar.setFilename(filename);
                            AttachmentDao.update(context, ar);
                        }
                    }
                } catch (SAXException se) {
                    se.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean downloadAudio(String s, String s1, int i) {
        AttachmentRecord ar = AttachmentDao.findByThumbnailUrl(context, s);
        String filename0 = null;
        if (ar != null && ar.getServerUrl() != null && ar.getServerUrl().startsWith("http://")) {
            filename0 = downloadFile(ar.getServerUrl(), AttachmentPaths.isayAudioDir, 1, ar.getPlayTimeDuration(), s1, i);
            int duration = ar.getPlayTimeDuration();
        } else {
            HttpURLConnection conn = null;
            InputStream is = null;
            String audioUrl = null;
            try {
                URL url = new URL(s);

                conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                is = conn.getInputStream();

                int contentLength = conn.getContentLength();

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    try {
                        Document doc = builder.parse(is);

                        // A missing element or attribute throws a NullPointerException that leaves
                        // this method and is caught in DownloadThread.run, so no record update
                        // happens and no success is reported.
                        Element myElement1 = doc.getElementById("audioUrl");
                        NamedNodeMap attrs = myElement1.getAttributes();
                        Node node = attrs.getNamedItem("href");
                        audioUrl = node.getNodeValue();

                        Element myElement2 = doc.getElementById("audio_duration");
                        NamedNodeMap attrs2 = myElement2.getAttributes();
                        Node node2 = attrs2.getNamedItem("value");
                        String duration = node2.getNodeValue();

                        // A duration that is not an integer stays 0, giving a name like
                        // "<md5>_2_0s.amr".
                        int iDuration = 0;
                        try {
                            iDuration = Integer.parseInt(duration);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        filename0 = downloadFile(audioUrl, AttachmentPaths.isayAudioDir, 1, iDuration, s1, i);
                    } catch (SAXException se) {
                        se.printStackTrace();
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        final String filename = filename0;
        String popupStr = "ar.id=" + (ar != null ? ar.getId() : null) + " filename=" + filename;
        DebugLog.trace();

        if (ar != null && !TextUtils.isEmpty(filename)) {
            ar.setFilename(filename);
            if (AttachmentDao.update(context, ar) > 0) {
                return true;
            }
        }

        return false;
    }

    private void downloadDocument(String s, String s1, int i) {
        String filename = null;
        AttachmentRecord ar = AttachmentDao.findByThumbnailUrl(context, s);
        if (ar != null && ar.getThumbnailServerUrl() != null && ar.getThumbnailServerUrl().startsWith("http://")) {
            filename = ar.getFilename();
        } else {
            HttpURLConnection conn = null;
            InputStream is = null;
            String downloadUrl = null;
            try {
                URL url = new URL(s);

                conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                is = conn.getInputStream();

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    try {
                        Document doc = builder.parse(is);

                        Element myElement3 = doc.getElementById("fileSize");
                        NamedNodeMap attrs3 = myElement3.getAttributes();
                        Node node3 = attrs3.getNamedItem("value");
                        String fileSize = node3.getNodeValue();

                        Element myElement1 = doc.getElementById("downloadUrl");
                        NamedNodeMap attrs = myElement1.getAttributes();
                        Node node = attrs.getNamedItem("href");
                        downloadUrl = node.getNodeValue();

                        Element myElement2 = doc.getElementById("fileName");
                        NamedNodeMap attrs2 = myElement2.getAttributes();
                        Node node2 = attrs2.getNamedItem("value");
                        String fileName = node2.getNodeValue();
                        filename = fileName;

                        int iDuration = 0;
                        try {
                            iDuration = Integer.parseInt(fileSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (SAXException se) {
                        se.printStackTrace();
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Runs whenever the record exists, even when filename is null.
        if (ar != null) {
            ar.setFilename(filename);
            AttachmentDao.update(context, ar);
        }
    }

    private void downloadVideo(String s, String s1, int i) {
        AttachmentRecord ar = AttachmentDao.findByThumbnailUrl(context, s);
        String filename = null;
        if (ar != null && ar.getThumbnailServerUrl() != null && ar.getThumbnailServerUrl().startsWith("http://")) {
            filename = downloadFile(ar.getThumbnailServerUrl(), AttachmentPaths.videoDir, 3, ar.getPlayTimeDuration(), s1, i);
            int duration = ar.getPlayTimeDuration();
            int size = ar.getFileSize();
            if (ar.getServerUrl() != null && ar.getServerUrl().contains("mp4")) {
            }
        } else {
            HttpURLConnection conn = null;
            InputStream is = null;
            String videoUrl = null;
            try {
                URL url = new URL(s);

                conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                is = conn.getInputStream();

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    try {
                        Document doc = builder.parse(is);

                        Element myElement4 = doc.getElementById("videoSize");
                        NamedNodeMap attrs4 = myElement4.getAttributes();
                        Node node4 = attrs4.getNamedItem("value");
                        String duration4 = node4.getNodeValue();

                        Element myElement1 = doc.getElementById("video_duration");
                        NamedNodeMap attrs = myElement1.getAttributes();
                        Node node = attrs.getNamedItem("value");
                        String duration = node.getNodeValue();

                        Element myElement2 = doc.getElementById("sImg");
                        NamedNodeMap attrs2 = myElement2.getAttributes();
                        Node node2 = attrs2.getNamedItem("value");
                        String sImg = node2.getNodeValue();

                        Element myElement3 = doc.getElementById("video");
                        NamedNodeMap attrs3 = myElement3.getAttributes();
                        Node node3 = attrs3.getNamedItem("value");
                        String video = node3.getNodeValue();
                        boolean isMp4 = video.contains("mp4");

                        // Both numbers are parsed in one try block. A bad videoSize after a good
                        // duration still keeps iDuration, while a bad duration leaves it 0.
                        int iDuration = 0;
                        try {
                            iDuration = Integer.parseInt(duration);
                            int iDuration4 = Integer.parseInt(duration4);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        filename = downloadFile(sImg, AttachmentPaths.videoDir, 3, iDuration, s1, i);
                    } catch (SAXException se) {
                        se.printStackTrace();
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (ar != null && !TextUtils.isEmpty(filename)) {
            ar.setFilename(filename);
            AttachmentDao.update(context, ar);
        }
    }

    private boolean downloadThumbnail(String s, String s1, int i) {
        String filename = null;
        AttachmentRecord ar = AttachmentDao.findByThumbnailUrl(context, s);
        if (ar != null && ar.getThumbnailServerUrl() != null && ar.getThumbnailServerUrl().startsWith("http://")) {
            filename = downloadFile(ar.getThumbnailServerUrl(), AttachmentPaths.isayThumbnailDir, 0, 0, s1, i);
        } else {
            HttpURLConnection conn = null;
            InputStream is = null;
            String imageUrl = null;
            try {
                URL url = new URL(s);

                conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                is = conn.getInputStream();

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    try {
                        Document doc = builder.parse(is);

                        Element myElement1 = doc.getElementById("thumb_url");
                        NamedNodeMap attrs = myElement1.getAttributes();
                        Node node = attrs.getNamedItem("src");
                        String thumbUrl = node.getNodeValue();

                        Element myElement2 = doc.getElementById("image_url");
                        NamedNodeMap attrs2 = myElement2.getAttributes();
                        Node node2 = attrs2.getNamedItem("href");
                        imageUrl = node2.getNodeValue();

                        filename = downloadFile(thumbUrl, AttachmentPaths.isayThumbnailDir, 0, 0, s1, i);
                    } catch (SAXException se) {
                        se.printStackTrace();
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        String popupStr = "ar.id=" + (ar != null ? ar.getId() : null) + " filename=" + filename;
        DebugLog.trace();

        if (ar != null && !TextUtils.isEmpty(filename)) {
            ar.setFilename(filename);
            ContentValues values = new ContentValues();
            values.put("filename", ar.getFilename());

            int updated = context
                    .getContentResolver()
                    .update(AttachmentContract.Attachment.CONTENT_URI, values, "thumbnail_server_url=?",
                            new String[] { ar.getThumbnailServerUrl() });
            if (updated > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * First tries to resolve the emotion locally from the last path segment of the URL.
     * EmotionUtils.toIdParts splits it into three parts that form the file name, which is used if
     * it already exists in emotionDir, or if extractEmotion returns a positive result. Only when
     * neither works is the URL fetched as JSON. With code 0, the image at emotionUrl is
     * downloaded, renamed to the name built from pkgId, itemId and type, and the package name is
     * saved. At the end, the record found by the URL gets the final filename, which is null when
     * nothing was resolved.
     */
    private void downloadEmotion(DownloadTask task, String url, String msgId, int imageSize) {

        AttachmentRecord ar = null;
        boolean shouldDown;
        String filename = null;
        // emotion start ===================================
        ar = AttachmentDao.findByThumbnailUrl(context, url);
        String name = "";
        shouldDown = true;

        // An empty URL or one without a slash skips the local check and goes straight to the
        // network request.
        if (!TextUtils.isEmpty(url) && url.contains("/")) {
            String darray[] = EmotionUtils.toIdParts(url.substring(url.lastIndexOf("/") + 1));
            if (darray != null) {
                final String fn = EmotionUtils.emoFileName(darray[0], darray[1], darray[2]);
                if (FileUtils2.exists(fn, AttachmentPaths.emotionDir)) {
                    shouldDown = false; // 表情本地存在的话，就不需要重新下载
                    filename = fn;
                } else {
                    if (EmotionCache.extractEmotion(darray[0], darray[1],
                            AttachmentPaths.emotionDir + File.separator + fn) > 0) {
                        shouldDown = false;
                        filename = fn;
                    }
                }

                // Registers the resolved file under the task path through putPlayItem, for both
                // the existing-file and the extracted case.
                if (filename != null) {
                    EmotionUtils.putPlayItem(String.valueOf(msgId), filename);
                }
            }
        }

        // emotion end ===================================

        if (shouldDown) {
            HttpURLConnection conn = null;
            InputStream is = null;
            try {
                URL url2 = new URL(url);

                conn = (HttpURLConnection) url2.openConnection();
                conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                is = conn.getInputStream();
                StringBuffer sb = new StringBuffer();
                String line = "";
                // Reads the body line by line with the default charset, ending each line with "\n"
                // before it is appended.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while ((line = reader.readLine()) != null) {
                    line += "\n";
                    sb.append(line);
                }
                reader.close();
                try {
                    JSONObject result = new JSONObject(sb.toString());
                    // Any code other than 0 leaves filename null. Missing keys make getString,
                    // getInt or getJSONObject throw a JSONException, which is only logged below.
                    if (result.getInt("code") == 0) {
                        String emotionUrl = result.getString("emotionUrl");
                        String pkgId = result.getString("pkgId");
                        String itemId = result.getString("itemId");
                        String desc = result.getJSONObject("description").optString("name");
                        name = desc;
                        filename = EmotionUtils.emoFileName(pkgId, itemId, String.valueOf(result.getInt("type")));
                        // Downloaded as type 0, so the temporary name is the MD5 of msgId, an
                        // underscore and imageSize, plus a suffix taken from the content type. It
                        // is then renamed to the emotion name in the same directory, so the local
                        // check above finds it next time.
                        String tmp = downloadFile(emotionUrl, AttachmentPaths.emotionDir, 0, 0, msgId, imageSize);
                        if (tmp != null) {
                            File target = new File(AttachmentPaths.emotionDir, filename);
                            File source = new File(AttachmentPaths.emotionDir, tmp);
                            source.renameTo(target);
                            EmotionUtils.putPlayItem(String.valueOf(msgId), filename);
                        } else {
                            filename = null;
                        }

                        // The name is saved only when both the description name and pkgId are
                        // non-empty; optString gives an empty string for a missing name.
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pkgId)) {
                            EmotionUtils.saveNameInfo(context, pkgId, name);
                        }

                        task.getTag();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Runs whenever the record exists, so a failed lookup and download store a null filename.
        if (ar != null) {
            ar.setFilename(filename);
            AttachmentDao.update(context, ar);
        }
    }

}
