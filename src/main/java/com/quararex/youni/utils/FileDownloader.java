/*
 * Downloads a URL into a local directory. It first writes to "<name>.tmp" and renames that file to
 * the name taken from the URL path only after the whole body has been read. downloadFile gets the
 * name from getFileName, hands the HTTP transfer to downloadToFile, and renames the file on
 * success. downloadToFile adds the signed phone number and device id as "p" and "i" query
 * parameters, passes the URL through HttpUtils.serverUrl, and streams the response in 1 KB chunks.
 * Failures are printed and returned as false rather than thrown.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.youni.http.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class FileDownloader {

    public static boolean downloadFile(Context context, String srcPath,
            String localPath) {
        boolean isSuccess = false;

        String fileName = getFileName(srcPath);
        // The ".tmp" suffix keeps an unfinished download from appearing under the final name.
        // deleteOnExit registers only this temporary path, so a file that has already been renamed
        // is not removed at exit.
        File dstFile = new File(localPath, fileName + ".tmp");
        dstFile.deleteOnExit();
        if (downloadToFile(context, srcPath, dstFile)) {
            // True is returned only if the rename succeeds and the file exists under its final name.
            isSuccess = dstFile.renameTo(new File(localPath, fileName));
        }
        return isSuccess;
    }

    private static boolean downloadToFile(Context context, String url, File dstFile) {
        boolean isSuccess = false;
        HttpURLConnection conn = null;

        InputStream in = null;
        FileOutputStream fos = null;
        try {
            int index = url.lastIndexOf("/");
            // Parameters are added only when a '/' occurs after the first character. A URL that
            // starts with '/' or has no '/' is sent unchanged.
            if (index > 0) {
                String mobile = AccountUtils.getSelfPhoneNumber();
                // Only a non-empty number goes through buildSignature. Otherwise the raw value is
                // put into the query as it is, and the device id below is handled the same way.
                if(!TextUtils.isEmpty(mobile)) 
                    mobile = HttpUtils.buildSignature(mobile);
                String imei = "";
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if(tm != null)
                    imei = tm.getDeviceId();
                if (!TextUtils.isEmpty(imei))
                    imei = HttpUtils.buildSignature(imei);
                String param = "p="+mobile+"&i="+imei;
                // The "?" search covers the whole URL, so an existing query string is detected even
                // when it contains a "/".
                int index1 = url.indexOf("?");
                // For "a/b/f.zip?x=1" the result is "a/b/f.zip?x=1&p=...&i=...". Without a "?" the
                // parameters start a new query string.
                url += (index1 > 0 ? "&" : "?") + param;
            }

            conn = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
            // Connect and read timeouts are each 30 000 ms. A stall longer than that surfaces as
            // an IOException and a false result.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.addRequestProperty("User-Agent-YN", UserAgentUtils.getUserAgent());
            in = conn.getInputStream();

            fos = new FileOutputStream(dstFile);
            byte buf[] = new byte[1024];
            for (;;) {
                int numread = in.read(buf);
                // With a non-empty buffer, read blocks for at least one byte or returns -1, so
                // this test ends the loop at end of stream.
                if (numread <= 0)
                    break;
                fos.write(buf, 0, numread);
            }
            fos.flush();
            conn.disconnect();

            // Reached only after the whole body has been written and flushed. Any exception above
            // leaves the result false, and the partial .tmp file stays in place.
            isSuccess = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // a failure closing the input stream skips closing the output stream
            try {
                if (in != null)
                    in.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // This second disconnect covers the failure paths, where the disconnect inside the try
            // was never reached.
            if (conn != null)
                conn.disconnect();
        }
        return isSuccess;
    }

    public static String getFileName(String url) {
        String fileName = url;

        int index1 = url.lastIndexOf("/");
        if (index1 != -1) {
            int index2 = url.indexOf("?", index1);
            if (index2 != -1)
                fileName = url.substring(index1 + 1, index2);
            else {
                fileName = url.substring(index1 + 1);
            }
        }
        return fileName;
    }
}
