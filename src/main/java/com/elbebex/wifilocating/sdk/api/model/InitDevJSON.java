/*
 * Device-upload response: StateJSON's status fields plus the server-assigned device ID.
 */
package com.elbebex.wifilocating.sdk.api.model;

public class InitDevJSON extends StateJSON {
  /**
   * 服务器返回的设备ID
   */
  private String dhid;

  public String getDhid() {
    return dhid;
  }

  public void setDhid(String dhid) {
    this.dhid = dhid;
  }
}
