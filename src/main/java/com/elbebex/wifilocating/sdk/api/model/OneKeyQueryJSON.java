/*
 * Response model for the one-key location query, extending StateJSON with a query number, the
 * all-hotspot and top-N coordinate maps, and k. Both maps are raw Map types, so their entry types
 * are unchecked and callers must cast.
 */
package com.elbebex.wifilocating.sdk.api.model;

import java.util.Map;

public class OneKeyQueryJSON extends StateJSON{
  /**
   *  查询号
   */
  private String qid;
  /**
   *  所有热点定位坐标距离数组
   */
  private Map aps;
  /**
   * Kept as given under the name k; nothing here reads or interprets it.
   */
  private String k;
  /**
   * 前N名的定位坐标及其距离数组
   */
  private Map topn;

  public Map getAps() {
    return aps;
  }

  public String getK() {
    return k;
  }

  public String getQid() {
    return qid;
  }

  public Map getTopn() {
    return topn;
  }

  public void setAps(Map aps) {
    this.aps = aps;
  }

  public void setK(String k) {
    this.k = k;
  }

  public void setQid(String qid) {
    this.qid = qid;
  }

  public void setTopn(Map topn) {
    this.topn = topn;
  }
}
