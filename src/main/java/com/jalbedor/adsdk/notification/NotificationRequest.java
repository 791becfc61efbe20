package com.jalbedor.adsdk.notification;

import android.content.Context;

import com.jalbedor.adsdk.Util;

/**
 * Request structure
 * 
 *
 */
public class NotificationRequest {
    //full URL
    public String requestURL;
    //user agent string
    public String userAgent;
    public String appKey;
    public String requestBody;

    /**
     * Get notification request
     * 
     * @param context Context
     * @param appKey App Key
     * @return NotificationRequest
     */
    public static NotificationRequest getRequest(Context context, String appKey) {

        NotificationRequest request = new NotificationRequest();

        // Latitude and longitude are always sent as zero
        double lng = 0, lat = 0;

        // User Agent String
        request.userAgent = Util.getDefaultUserAgentString(context) +
                "||" + appKey;

        // Data

        request.requestBody = Util.getRequestBody(context, lng, lat, appKey, null);
        request.appKey = appKey;

        return request;
    }
}
