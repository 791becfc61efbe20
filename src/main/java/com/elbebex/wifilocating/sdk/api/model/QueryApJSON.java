/*
 * Response model for a single-hotspot query: a status string s on top of StateJSON's fields, and a
 * nested Ap record holding the hotspot's identity, type, security level and password.
 */
package com.elbebex.wifilocating.sdk.api.model;

public class QueryApJSON extends StateJSON {
  /***
   *
   s	  string	 查询是否成功，0-失败，1-成功
   ap	  Object
   */
  private String s;
  /**
   * Stays null until setAp is called, so check s and null-check ap before reading hotspot fields.
   */
  private Ap ap;

  public Ap getAp() {
    return ap;
  }

  public String getS() {
    return s;
  }

  public void setAp(Ap ap) {
    this.ap = ap;
  }

  public void setS(String s) {
    this.s = s;
  }

  /**
   *  bssid	  string	wifi热点bssid，null时存为""
   ssid	  string	wifi热点ssid，null时存为""
   topn  	string
   type	  string
   seclvl  string 热点加密类型
   pwd   string 热点连接密码
   *
   */
  public static class Ap {
    private String bssid;
    private String ssid;
    private String topn;
    private String type;
    private String seclvl;
    private String pwd;

    public String getBssid() {
      return bssid;
    }

    public String getPwd() {
      return pwd;
    }

    public String getSeclvl() {
      return seclvl;
    }

    public String getSsid() {
      return ssid;
    }

    public String getTopn() {
      return topn;
    }

    public String getType() {
      return type;
    }

    /**
     * Null is stored as an empty string, so getBssid returns null only if this setter was never
     * called.
     */
    public void setBssid(String bssid) {
      this.bssid = bssid == null ? "" : bssid;
    }

    /**
     * Unlike bssid and ssid, null is kept as-is here, as it is for seclvl, topn and type.
     */
    public void setPwd(String pwd) {
      this.pwd = pwd;
    }

    public void setSeclvl(String seclvl) {
      this.seclvl = seclvl;
    }

    /**
     * Same null-to-empty rule as setBssid.
     */
    public void setSsid(String ssid) {
      this.ssid = ssid == null ? "" : ssid;
    }

    public void setTopn(String topn) {
      this.topn = topn;
    }

    public void setType(String type) {
      this.type = type;
    }
  }
}
