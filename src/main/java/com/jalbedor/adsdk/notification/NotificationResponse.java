package com.jalbedor.adsdk.notification;

import com.jalbedor.adsdk.data.ClickType;

/**
 * Notification Response
 *
 */
public class NotificationResponse {
    //Click URL
    String clickUrl;
    String downloadUrl;
    String icon;
    //Notification Description
    String description;
    //If differ from description, show this in the notification area
    String titleBeforeExpand;
    //Differ from expanded title, and carried over in the expanded page
    String titleExpanded;
    //Whether need to show notification
    String isShow;

    //Whether click action should lead to a download (apk file)
    String isDownApp;
    //Minimum interval between notification pulls
    int syncAfter;
    //Whether shake   notification
    int shouldVibrate;
    //Click type
    ClickType clickType;

    //Close button location
    String webViewActivityCloseButtonLocation;
    //Whether has head
    int webViewActivityHasHead;

    //Const True String
    public final static String trueString = "1";
}
