/*
 * Gson-mapped outcome of one transfer entry; state reads JSON key "sucess", message reads
 * "returnMsg", and transferRsExt reads "extention".
 */
package com.quararex.qp.api.spread.sdp.modules;

import com.google.gson.annotations.SerializedName;

public class TransferRsItem
{
  public String billNo;
  public double balance;
  public long payTime;
  @SerializedName("returnMsg")
  public String message;

  public int payStatus;
  @SerializedName("sucess")
  public boolean state;

  public String returnCode;

  @SerializedName("extention")
  public TransferRsExt transferRsExt;

}
