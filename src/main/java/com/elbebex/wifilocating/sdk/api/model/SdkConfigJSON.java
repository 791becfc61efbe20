/*
 * Response model for the SDK configuration request: StateJSON's status fields wrap a config
 * object, which holds the free-Wi-Fi SDK settings. Reading a setting goes through
 * getConfig().getFree_wifi_sdk(), and each level stays null until its setter runs, so both must be
 * null-checked.
 */
package com.elbebex.wifilocating.sdk.api.model;

public class SdkConfigJSON extends StateJSON {

  /**
   * The field and its type share the lowercase name config, so this line names both a type and a
   * field.
   */
  private config config;

  public config getConfig() {
    return config;
  }

  public void setConfig(config config) {
    this.config = config;
  }

  /**
   * Unset boolean switches default to false, so a missing switch reads as off; unset strings such
   * as cv and apk_url stay null.
   */
  public static class FreeWifiSDKJSON {
    /**
     * 是否下载开关
     */
    private boolean dn_switch;
    /**
     * 嗅探开关
     */
    private boolean sd_switch;
    /**
     * 最新版本的版本号
     */
    private String cv;
    /**
     * apk下载链接
     */
    private String apk_url;

    /**
     * apk md5
     */
    private String apk_md5;
    /** 是否开启networkbehavior */
    private boolean nb_switch;


    public String getCv() {
      return cv;
    }

    public String getApk_url() {
      return apk_url;
    }


    public String getApk_md5() {
      return apk_md5;
    }

    public boolean isDn_switch() {
      return dn_switch;
    }


    public boolean isSd_switch() {
      return sd_switch;
    }



    public boolean isNb_switch() {
      return nb_switch;
    }

    public void setNb_switch(boolean nb_switch) {
      this.nb_switch = nb_switch;
    }

    public void setCv(String cv) {
      this.cv = cv;
    }

    public void setApk_url(String apk_url) {
      this.apk_url = apk_url;
    }

    public void setApk_md5(String apk_md5) {
      this.apk_md5 = apk_md5;
    }

    public void setDn_switch(boolean dn_switch) {
      this.dn_switch = dn_switch;
    }

    public void setSd_switch(boolean sd_switch) {
      this.sd_switch = sd_switch;
    }
  }

  /**
   * Only free_wifi_sdk has accessors; ts is held without a getter or setter.
   */
  public static class config {

    /**
     * 本次请求配置的时间戳
     */
    private String ts;
    private FreeWifiSDKJSON free_wifi_sdk;


    public FreeWifiSDKJSON getFree_wifi_sdk() {
      return free_wifi_sdk;
    }

    public void setFree_wifi_sdk(FreeWifiSDKJSON free_wifi_sdk) {
      this.free_wifi_sdk = free_wifi_sdk;
    }
  }
}
