/*
 * Gson-mapped base reply with code, msg and status; isRespOk holds only for status "200", compared
 * ignoring case.
 */
package com.quararex.qp.api.spread.sdp.modules;

import java.io.Serializable;

public class SDPResult implements Serializable
{
  public String code;
  public String msg;

  public String status;
  public boolean isRespOk()
  {
    return this.status.equalsIgnoreCase("200");
  }
}
