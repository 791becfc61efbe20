package com.elbebex.wifilocating.sdk.api.jsonkey;

/**
 * 公共请求参数的JSON key
 */
public class CommonJsonkey {
    /**
     * 包名
     */
    public static final String pid = "pid";
    /**
     * Each value is the literal JSON key put on the wire, so changing a string alters the request
     * even though callers still compile. pid and appId repeat the same strings in SignSecJsonKey.
     */
    public static final String appId = "appId";
    /**
     * version code
     */
    public static final String verCode = "verCode";
    /**
     * version name
     */
    public static final String verName = "verName";
    /**
     * Same key name as the dhid field of InitDevJSON, the device ID the server returns.
     */
    public static final String dhid = "dhid";
    public static final String chanId = "chanId";
    /**
     * original channel ID
     */
    public static final String origChanId = "origChanId";
    /**
     * user token
     */
    public static final String userToken = "userToken";
    /**
     * latitude
     */
    public static final String lati = "lati";
    /**
     * longitude
     */
    public static final String longi = "longi";
    /**
     * IMEI
     */
    public static final String ime = "imei";
    public static final String mac = "mac";
    /**
     * language
     */
    public static final String lang = "lang";
    /**
     * client's timestamp
     */
    public static final String ts = "ts";
    public static final String mapSP = "mapSP";
    public static final String uhid = "uhid";
    /**
     * the cap bssid
     */
    public static final String capBssid = "capBssid";
    /**
     * cap ssid
     */
    public static final String capSsid = "capSsid";
    /**
     * net model
     */
    public static final String netModel = "netModel";
    /**
     * third app package name
     */
    public static final String thirdPkgName = "thirdPkgName";
    /**
     * third app version name
     */
    public static final String thirdAppVerName = "thirdAppVerName";
    /**
     * third app version code
     */
    public static final String thirdAppVerCode = "thirdAppVerCode";
    /**
     * third app sign
     */
    public static final String thirdAppSign = "thirdAppSign";

}
