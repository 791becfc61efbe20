package com.jalbedor.adsdk.notification;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalbedor.adsdk.LogUtils;
import com.jalbedor.adsdk.RequestException;
import com.jalbedor.adsdk.URLListContent;
import com.jalbedor.adsdk.URLUtils;
import com.jalbedor.adsdk.Util;
import com.jalbedor.adsdk.banner.InAppWebView;
import com.jalbedor.adsdk.data.ClickType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Pull notification and open url intent service
 *
 */
public class PullNotificationService extends IntentService {
    //Task key : Action to notify current configured notification
    public final static String TASK_NOTIFY_KEY_ACTION = "task_notify";
    //Task key : Action to download apk notification
    public final static String TASK_DOWNLOAD_KEY_ACTION = "task_download";
    //Task key : Action to open url notification
    public final static String TASK_OPEN_URL_KEY_ACTION = "task_open_url";

    //Download URL Key
    public final static String DOWNLOAD_URL_KEY = "download_url";

    //Open URL related Keys
    public final static String CLICK_URL_KEY = "click_url";
    public final static String ClICK_TYPE_KEY = "click_type";
    public final static String OPEN_URL_CLOSE_BTN_LOCATION_EXTRA = "location";
    public final static String OPEN_URL_HAS_HEAD_EXTRA = "has_head";

    //Each Notification ID should be unique
    public static int notificationID = 1;
    public static int requestCode = 1;

    //Name of external public folder to save downloaded APK files
    private static final String DOWNLOAD_FOLDER = "SNDA_ADS";

    public PullNotificationService() {
        super(PullNotificationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        if (action != null && action.equals(TASK_NOTIFY_KEY_ACTION)
                && NotificationUtils.checkShouldRequestNotification(this, System.currentTimeMillis())) {
            //Request for notification
            NotificationResponse response = getNotificationDetail();

            //Only continue when the notification should be shown
            if (response != null && response.isShow.equals(NotificationResponse.trueString)) {
                //Fetch icon
                Bitmap icon = fetchNotificationIcon(response);

                if (icon != null) {
                    //Save sync after interval
                    if (response.syncAfter > 0) {
                        NotificationUtils.saveSyncAterTimeStamp(response.syncAfter, this);
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setLargeIcon(icon)
                            .setTicker(response.titleBeforeExpand)
                            .setSmallIcon(android.R.drawable.sym_action_email)
                            .setAutoCancel(true)
                            .setContentTitle(response.titleExpanded)
                            .setContentText(response.description);

                    if (response.isDownApp.equals(NotificationResponse.trueString) && !TextUtils.isEmpty(response.downloadUrl)) {
                        // Start a download task
                        Intent i = new Intent(getApplicationContext(), PullNotificationService.class);
                        i.setAction(TASK_DOWNLOAD_KEY_ACTION);
                        i.putExtra(DOWNLOAD_URL_KEY, response.downloadUrl);
                        // RequestCode must be different. Otherwise extras will be lost
                        PendingIntent contentIntent = PendingIntent.getService(
                                getApplicationContext(),
                                requestCode,
                                i,
                                Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(contentIntent);
                        requestCode++;
                    } else {
                        // Start an open url task
                        //Start an intent when available
                        Intent i = getOpenUrlIntent(response);
                        if (i == null) {
                            //Do nothing
                            i = new Intent();
                        }

                        PendingIntent contentIntent = PendingIntent.getService(
                                getApplicationContext(),
                                requestCode,
                                i,
                                Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(contentIntent);
                        requestCode++;
                    }

                    long[] pattern = {};

                    if (response.shouldVibrate == 1) {
                        pattern = new long[]{0, 500};
                        builder.setVibrate(pattern);
                    }

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    Notification notification = builder.getNotification();
                    mNotificationManager.notify(notificationID++, notification);

                    // Save request time stamp
                    NotificationUtils.saveNotificationRequestTimeStamp(System.currentTimeMillis(), this);

                }

            }
        } else if (action != null && action.equals(TASK_DOWNLOAD_KEY_ACTION)) {
            //Handle download request

            //Fetch corresponding download url
            String downloadUrl = intent.getStringExtra(DOWNLOAD_URL_KEY);

            if (!TextUtils.isEmpty(downloadUrl) && Util.isWifiAvailable(getApplicationContext())) {

                //Wi-fi network
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                Util.createFileFolder(DOWNLOAD_FOLDER);
                String fileName = Util.getFileNameBasedOnSystemTime();

                // Download apk to external public directory
                request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER, fileName);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                long downloadId = -100;
                try {
                    // Log the download start
                    LogUtils.sendLog(this, "DownloadStart", downloadUrl);
                    downloadId = downloadManager.enqueue(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (downloadId != -100) {
                    //Successfully enqueue the task
                    FileDownloadUtils.addFileRecord(downloadId, "/" + DOWNLOAD_FOLDER + "/" + fileName);

                } else {
                    //Download failed, and use browser to open
                    try {
                        if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(downloadUrl));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } else if (action != null && action.equals(TASK_OPEN_URL_KEY_ACTION)) {

            String url = intent.getStringExtra(CLICK_URL_KEY);
            int intClickType = intent.getIntExtra(ClICK_TYPE_KEY, 0);
            String location = intent.getStringExtra(OPEN_URL_CLOSE_BTN_LOCATION_EXTRA);
            int hasHead = intent.getIntExtra(OPEN_URL_HAS_HEAD_EXTRA, 0);
            doOpenUrl(url, intClickType, location, hasHead);
        }
    }

    /**
     * Get Intent to open a URL
     * @param response NotificationResponse
     * @return Call Intent
     */
    private Intent getOpenUrlIntent(NotificationResponse response) {
        Intent i = null;
        if (response.clickUrl != null) {
            i = new Intent(this, this.getClass());
            i.setAction(TASK_OPEN_URL_KEY_ACTION);
            //url type
            i.putExtra(CLICK_URL_KEY, response.clickUrl);
            i.putExtra(ClICK_TYPE_KEY, response.clickType.ordinal());

            if (response.webViewActivityCloseButtonLocation != null) {
                i.putExtra(OPEN_URL_CLOSE_BTN_LOCATION_EXTRA, response.webViewActivityCloseButtonLocation);
            }

            i.putExtra(OPEN_URL_HAS_HEAD_EXTRA, response.webViewActivityHasHead);

        }

        return i;
    }

    /**
     * Open an url based on provide information
     * @param url URL to open
     * @param intClickType Click type
     * @param location Close button location
     * @param hasHead Whether has head
     */
    private void doOpenUrl(String url, int intClickType, String location, int hasHead) {
        Intent i = null;
        if (url != null
                && intClickType == ClickType.INAPP.ordinal()
                && (url.startsWith("http://") || url.startsWith("https://"))) {
            //Open in app webview
            i = new Intent(getApplicationContext(), InAppWebView.class);
            if (location != null) {
                i.putExtra("close_btn_location", location);
            }
            i.putExtra("has_head", hasHead);
            i.putExtra("REDIRECT_URI", url);

        } else {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // Log the click
        LogUtils.sendLog(this, "Click", url);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }


    /**
     * Get notification response detail
     * @return NotificationResponse
     */
    private NotificationResponse getNotificationDetail() {
        NotificationResponse result = null;

        //Update app key
        Util.updatePublisherID(getApplicationContext());

        String appKey = Util.APP_KEY;
        if (appKey != null) {

            // Get URL List
            URLListContent list = URLUtils.getURLList(getApplicationContext(),
                    System.currentTimeMillis());
            if (list != null) {

                // Notification API
                NotificationRequest requestObj = NotificationRequest.getRequest(
                        getApplicationContext(), appKey);
                requestObj.requestURL = list.purl;
                if (requestObj.requestURL != null) {

                    // Send Request
                    final DefaultHttpClient client = new DefaultHttpClient();

                    HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
                    HttpConnectionParams.setConnectionTimeout(client
                            .getParams(), 10000);

                    HttpProtocolParams.setUserAgent(client.getParams(),
                            Util.getDefaultUserAgentString(getApplicationContext()) + "||" + appKey);
                    final HttpPost post = new HttpPost(requestObj.requestURL);
                    post.addHeader("Accept-Encoding", "gzip");

                    try {
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                        nvps.add(new BasicNameValuePair("requestJson",
                                requestObj.requestBody));
                        post.setEntity(new UrlEncodedFormEntity(nvps));

                        final HttpResponse httpResponse = client.execute(post);
                        final int statusCode = httpResponse.getStatusLine()
                                .getStatusCode();

                        // Check http response
                        if (statusCode == 200) {

                            result = parse(httpResponse);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return result;
    }

    /**
     * Parse response
     * @param httpResponse Http response
     * @return NotificationResponse
     * @throws RequestException Throw out if met parsing problem
     */
    private NotificationResponse parse(HttpResponse httpResponse)
            throws RequestException {
        final HttpEntity entity = httpResponse.getEntity();
        NotificationResponse result = new NotificationResponse();

        try {

            // File Steam Object
            BufferedInputStream bis = new BufferedInputStream(entity
                    .getContent());
            // ByteArrayBuffer
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            final byte[] tempBuffer = new byte[1024];
            int current = 0;

            while ((current = bis.read(tempBuffer)) > 0) {
                buffer.write(tempBuffer, 0, current);
            }
            byte[] bytes = buffer.toByteArray();

            // Check Encoding
            final Header contentEncoding = entity.getContentEncoding();

            // Decompress GZIP bytes
            if (contentEncoding != null
                    && contentEncoding.getValue().indexOf("gzip") >= 0)
                bytes = Util.unGZIP(bytes);

            final String responseString = new String(bytes, "utf-8");
            JSONObject json = new JSONObject(responseString);

            JSONObject detailJsonObject = json.optJSONObject("Detail");
            result.clickUrl = detailJsonObject.optString("ClickUrl");
            result.downloadUrl = detailJsonObject.optString("DownloadUrl");

            if (detailJsonObject.optString("NavigateType").equals("InApp")) {
                result.clickType = ClickType.INAPP;
            } else {
                result.clickType = ClickType.BROWSER;
            }

            result.shouldVibrate = detailJsonObject.getInt("IsShake");
            result.icon = detailJsonObject.optString("Icon");
            result.isDownApp = detailJsonObject.optString("IsDownApp");
            result.isShow = detailJsonObject.optString("IsShow");
            result.syncAfter = detailJsonObject.optInt("SyncAfter");
            result.description = detailJsonObject.optString("description");
            result.titleBeforeExpand = detailJsonObject.optString("titleBeforeExpand");
            result.titleExpanded = detailJsonObject.optString("titleExpanded");

            JSONObject activityObj = json.optJSONObject("activity");
            if (activityObj != null) {
                result.webViewActivityCloseButtonLocation = activityObj.optString("CloseButtonLocation");
                result.webViewActivityHasHead = activityObj.optInt("IsHaveHead");
            }

            buffer.close();

        } catch (Exception e) {

            throw new RequestException("Cannot parse Response", e);
        } catch (Throwable e) {

            throw new RequestException("Cannot read Response", e);
        }

        return result;
    }

    /**
     * Fetch notification icon based on response
     * @param response NotificationResponse
     * @return Bitmap
     */
    private Bitmap fetchNotificationIcon(NotificationResponse response) {

        Bitmap result = null;
        final DefaultHttpClient client = new DefaultHttpClient();

        HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
        HttpConnectionParams.setConnectionTimeout(client
                .getParams(), 10000);

        HttpProtocolParams.setUserAgent(client.getParams(), Util.getDefaultUserAgentString(getApplicationContext()));
        final HttpGet get = new HttpGet(response.icon);

        try {

            final HttpResponse httpResponse = client.execute(get);
            final int statusCode = httpResponse.getStatusLine()
                    .getStatusCode();

            // Check http response
            if (statusCode == 200) {

                final HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedInputStream bis = new BufferedInputStream(inputStream);

                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                final byte[] tempBuffer = new byte[1024];
                int current = 0;

                while ((current = bis.read(tempBuffer)) > 0) {
                    buffer.write(tempBuffer, 0, current);
                }
                byte[] bytes = buffer.toByteArray();
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                buffer.close();

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }
}
