/*
 * Constant JSON key names for the hotspot query request: bssid, ssid and a query number.
 */
package com.elbebex.wifilocating.sdk.api.jsonkey;

/**
 * 查热点接口JSK
 */

public class QueryApJsonKey {

  public static final String bssid = "bssid";
  public static final String ssid = "ssid";
  /**
   * 查询号
   */
  public static final String qid = "qid";
}
