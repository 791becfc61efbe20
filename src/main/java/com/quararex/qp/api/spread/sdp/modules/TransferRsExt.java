/*
 * Gson-mapped extra details of a transfer entry: password lock time, maximum and current
 * wrong-entry counts, and unlock time, all kept as strings.
 */
package com.quararex.qp.api.spread.sdp.modules;

import com.google.gson.annotations.SerializedName;

public class TransferRsExt
{

  @SerializedName("pwd_locked_time")
  public String pwdLockedTime;

  @SerializedName("pwd_max_wrong_count")
  public String pwdMaxWrongCount;

  @SerializedName("pwd_wrong_count")
  public String pwdWrongCount;

  @SerializedName("un_lock_time")
  public String unLockTime;

}
