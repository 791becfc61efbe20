/*
 * Constant JSON key names for signed, encrypted requests; pid and appId hold the same strings as
 * the matching keys in CommonJsonkey.
 */
package com.elbebex.wifilocating.sdk.api.jsonkey;

/**
 * 签名安全JSK
 */

public class SignSecJsonKey {

  /**
   * 包名
   */
  public static final String pid = "pid";
  public static final String appId = "appId";
  /**
   * 加密参数1
   */
  public static final String ed = "ed";
  /**
   * 加密参数2
   */
  public static final String et = "et";
  /**
   * 加密参数3
   */
  public static final String st = "st";
  /**
   * 加密参数4
   * 签名
   */
  public static final String sign = "sign";
}
