package com.elbebex.wifilocating.sdk.api.jsonkey;

/**
 * 位置一键查询接口JSK
 */

public class OneKeyQueryJsonKey {

  /**
   * 扫描到的热点列表
   */
  public static final String sb = "sb";

}
