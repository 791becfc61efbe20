/*
 * Constant JSON key names for the device-information upload request; each string equals its
 * constant's name, so renaming a constant leaves the wire key unchanged, but editing a string
 * changes what the server receives.
 */
package com.elbebex.wifilocating.sdk.api.jsonkey;

/**
 * 设备信息上传接口JSK
 */

public class InitDevJsonKey {

  /**
   * 手机运营商
   */
  public static final String sim = "sim";
  /**
   * 生产商
   */
  public static final String manuf = "manuf";
  /**
   * 手机型号
   */
  public static final String model = "model";
  /**
   * 系统类型
   */
  public static final String os = "os";
  /**
   * 系统版本
   */
  public static final String osVer = "osVer";
  /**
   * 系统版本编码
   */
  public static final String osVerCode = "osVerCode";
  /**
   * 屏幕宽度（像素单位）
   */
  public static final String scrl = "scrl";
  /**
   * 屏幕高度（像素单位）
   */
  public static final String scrs = "scrs";
  /**
   * Sent under the literal key wkVer, with no further meaning given here.
   */
  public static final String wkVer = "wkVer";
  /**
   * 其他机型信息
   */
  public static final String misc = "misc";

}
