/*
 * Base response model that each response class shown extends: return code, message and server
 * serial number, with plain accessors and no validation, so every field is null until set.
 */
package com.elbebex.wifilocating.sdk.api.model;

public class StateJSON {
  /**
   * retCd	 	 	返回码
   * retMsg   	 	返回的错误码的提示
   * sn   	  	  	服务器交易序列号
   */
  private String retCd;
  private String retMsg;
  private String sn;

  public String getRetCd() {
    return retCd;
  }

  public String getRetMsg() {
    return retMsg;
  }

  public String getSn() {
    return sn;
  }

  public void setRetCd(String retCd) {
    this.retCd = retCd;
  }

  public void setRetMsg(String retMsg) {
    this.retMsg = retMsg;
  }

  public void setSn(String sn) {
    this.sn = sn;
  }
}
