/*
 * Downloads full-size wallpaper images, one thread per queued item, and reports progress to an
 * optional Handler. queue ignores an item whose serverId is already pending; otherwise it records
 * the item and starts a DownloadThread. That thread calls download and removes the item from
 * pending whether it succeeds or fails. download appends an account parameter to the URL, reads
 * the whole response into memory and then writes it to the target path. It sends what=1 messages
 * with arg1 set to the server id and arg2 set to the percent, 200 when finished or 300 on IO
 * failure.
 */
package com.quararex.youni.modules.backpicture;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PictureDownloader {
    
    /**
     * Created lazily by getInstance; isCreated reports whether that has happened without creating
     * it.
     */
    private static PictureDownloader instance;
    
    /**
     * May be null; download threads check it before each message and post to it from their own
     * thread.
     */
    public Handler handler;
    
    public static final String wallpaperDir = WallpaperDir.wallpaperDir;
    
    /**
     * Items with a download in progress; guarded by its own monitor and used by queue to skip a
     * second download of the same serverId.
     */
    private final ArrayList<BackPictureInfo> pending = new ArrayList<BackPictureInfo>();
    
    private PictureDownloader() {
    }
    
    public final void setHandler(Handler h) {
        this.handler = h;
    }
    
    private final class DownloadThread extends Thread {
        
        private BackPictureInfo info;
        
        DownloadThread(BackPictureInfo i) {
            this.info = i;
        }
        
        @Override
        public final void run() {
            try {
                download(this.info.serverId, this.info.serverOriginalUrl,
                        this.info.localOriginalPath);
            } catch (Exception e) {
                // Any failure deletes the target file, so a partly written file is not later taken
                // as a finished download.
                e.printStackTrace();
                File f = new File(this.info.localOriginalPath);
                if (f.exists()) {
                    f.delete();
                }
            }
            
            // Removal runs after success and failure alike, so the same serverId can be queued
            // again.
            synchronized (pending) {
                pending.remove(this.info);
            }
        }
    }
    
    public static PictureDownloader getInstance() {
        if (instance == null) {
            synchronized (PictureDownloader.class) {
                if (instance == null) {
                    instance = new PictureDownloader();
                }
            }
        }
        return instance;
    }
    
    public static boolean isCreated() {
        synchronized (PictureDownloader.class) {
            return instance != null;
        }
    }
    
    public final void queue(BackPictureInfo info) {
        synchronized (this.pending) {
            for (BackPictureInfo p : this.pending) {
                if (info.serverId == p.serverId) {
                    return;
                }
            }
            this.pending.add(info);
        }
        
        new DownloadThread(info).start();
    }
    
    /**
     * Messages go out in this order: 0 before connecting, a percent after each read chunk, then
     * 200 on success or 300 when an IOException occurs.
     */
    public final void download(int id, String url, String path) throws Exception {

        String account = AccountUtils.getNumAccount();
        
        String param = "";
        
        // With no account, param stays empty, but "?=" is still appended to the URL.
        if (!TextUtils.isEmpty(account)) {
            param = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()),
                    account.getBytes()));
        }
        
        if (handler != null) {
            Message m = handler.obtainMessage();
            m.what = 1;
            m.arg1 = id;
            m.arg2 = 0;
            m.sendToTarget();
        }
        
        HttpURLConnection con = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        FileOutputStream fout = null;
        byte[] buf = new byte[1024];
        int size;
        byte[] output;
        int offset = 0;
        int size2 = 0;
        try {
            con = (HttpURLConnection)new URL(url + "?=" + param).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            // -1 when the server sends no length, which keeps every progress value at 0.
            size2 = con.getContentLength();
            in = new BufferedInputStream(con.getInputStream());
            out = new ByteArrayOutputStream();
            while ((size = in.read(buf)) > 0) {
                out.write(buf, 0, size);
                offset += size;
                // For example, 50000 of 200000 bytes gives 50000*100/200000 = 25; the clamp caps
                // it at 100 when more bytes arrive than announced.
                int progress = (size2 > 0 ? offset * 100 / size2 : 0);
                if (progress > 100) {
                    progress = 100;
                }
                if (handler != null) {
                    Message m = handler.obtainMessage();
                    m.what = 1;
                    m.arg1 = id;
                    m.arg2 = (progress > 100 ? 100 : progress);
                    m.sendToTarget();
                }
            }
            // The target file is created only after the whole body is buffered, so it does not
            // exist while the download runs.
            output = out.toByteArray();
            
            File outFile = new File(path);
            fout = new FileOutputStream(outFile);
            fout.write(output);
            if (handler != null) {
                // 200 marks a finished download
                Message m = handler.obtainMessage();
                m.what = 1;
                m.arg1 = id;
                m.arg2 = 200;
                m.sendToTarget();
            }            
        } catch (IOException e) {
            if (handler != null) {
                // 300 marks a failed download
                Message m = handler.obtainMessage();
                m.what = 1;
                m.arg1 = id;
                m.arg2 = 300;
                m.sendToTarget();
            }
            throw new Exception(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
}
