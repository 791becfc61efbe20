/*
 * Builds a POST request for the current account's commodity list and supplies its body as JSON
 * through getPath. create fixes size at 30 and purchaseRecordPerResource at 5, taking only
 * timestamp and direction from the caller.
 */
package com.quararex.qp.api2;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCommodityRequest extends BaseRequest
{
  private static final long serialVersionUID = -8977389542914488759L;
  int direction;
  int purchaseRecordPerResource;
  int size;
  long timestamp;

  public static UserCommodityRequest create(long paramLong, int paramInt)
  {
    UserCommodityRequest localUserCommodityRequest = new UserCommodityRequest();
    localUserCommodityRequest.setMethod("POST");
    localUserCommodityRequest.setContentType("application/octet-stream");
    localUserCommodityRequest.setUrl("http://api.example/feed/list_user_commodity");
    localUserCommodityRequest.timestamp = paramLong;
    localUserCommodityRequest.direction = paramInt;
    localUserCommodityRequest.size = 30;
    localUserCommodityRequest.purchaseRecordPerResource = 5;
    return localUserCommodityRequest;
  }


  @Override
  public final String getPath()
  {
      JSONObject localJSONObject = new JSONObject();
      try
      {
          // sdid and toSdid both carry the current account number.
          localJSONObject.put("sdid", AccountUtils.getNumAccount());
          localJSONObject.put("toSdid", AccountUtils.getNumAccount());
          localJSONObject.put("timestamp", this.timestamp);
          localJSONObject.put("direction", this.direction);
          localJSONObject.put("size", this.size);
          localJSONObject.put("purchaseRecordPerResource", this.purchaseRecordPerResource);
      }
      catch (JSONException localJSONException)
      {
          // A failed put prints the stack trace and the JSON keeps only the fields added before
          // it, e.g. just sdid if toSdid fails.
          localJSONException.printStackTrace();
      }
      return localJSONObject.toString();
  }
}
