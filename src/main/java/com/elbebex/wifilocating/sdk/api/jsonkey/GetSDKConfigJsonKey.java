package com.elbebex.wifilocating.sdk.api.jsonkey;

/**
 * SDK配置接口JSK
 */

public class GetSDKConfigJsonKey {
  /**
   * 当前配置数据的校验值
   */
  public static final String fp = "fp";
  /**
   * 要下发得配置分类
   */
  public static final String cate = "cate";
}
