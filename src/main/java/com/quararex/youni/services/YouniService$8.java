package com.quararex.youni.services;

import android.content.Intent;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.quararex.youni.AppContext;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into the emotion temp dir as fileName + "_t", then broadcasts that the
 * thumbnail has been updated.
 */
final class YouniService$8 extends Thread {
    final YouniService service;
    private final String url;
    private final String fileName;

    YouniService$8(YouniService service, String threadName, String str, String str2) {
        super(threadName);
        this.service = service;
        this.url = str;
        this.fileName = str2;
    }

    @Override
    public final void run() {
        FileOutputStream fos = null;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Keep-alive and the proxy host and port are set as system properties, so they apply to
        // the whole process, not only this thread.
        System.setProperty("http.keepAlive", "false");
        BufferedInputStream inputStream = null;
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(HttpUtils.serverUrl(this.url));
            WifiManager wifiManager = (WifiManager) AppContext.getInstance().getSystemService("wifi");
            String defaultHost = Proxy.getDefaultHost();
            // use the system proxy only on mobile data when one is configured
            boolean useProxy = !wifiManager.isWifiEnabled() && defaultHost != null && !"".equals(defaultHost);
            if (useProxy) {
                System.getProperties().setProperty("http.proxyHost", Proxy.getDefaultHost());
                System.getProperties().setProperty("http.proxyPort", String.valueOf(Proxy.getDefaultPort()));
            } else {
                System.getProperties().remove("http.proxyHost");
                System.getProperties().remove("http.proxyPort");
            }
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoInput(true);
            urlc.setUseCaches(false);
            urlc.setRequestMethod("GET");
            urlc.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
            // The connect and read timeouts are 20 s each.
            urlc.setConnectTimeout(20000);
            urlc.setReadTimeout(20000);
            HttpURLConnection.setFollowRedirects(true);
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File localFile = new File(EmotionCache.tempDir + File.separator + this.fileName + "_t");
                inputStream = new BufferedInputStream(urlc.getInputStream());
                // The file is opened in overwrite mode, so any data already in it is replaced.
                fos = new FileOutputStream(localFile, false);
                byte[] buf = new byte[1024];
                while (true) {
                    int read = inputStream.read(buf);
                    if (read <= 0) {
                        break;
                    }
                    fos.write(buf, 0, read);
                }
                // The broadcast is sent before flush. Only HTTP 200 writes the file and
                // broadcasts; any other code does nothing.
                service.sendBroadcast(new Intent("com.quararex.youni.UPDATE_THUMB_IMAGE"));
                fos.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }
}
