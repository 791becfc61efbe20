/*
 * Builds the POST request for the block list: the constructor fixes URL, content type and method,
 * and getPath supplies the body as a JSON object.
 */
package com.quararex.youni.wine.modules.userlist;

import android.text.TextUtils;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackListRequest extends BaseRequest
{
  public BlackListRequest()
  {
    setUrl("http://service.example/uic/user/blkus.json");
    setContentType("application/octet-stream");
    setMethod("POST");
  }

  @Override
  public final String getPath()
  {
    String account = AccountUtils.getNumAccount();
    JSONObject jsonObject = new JSONObject();
    try
    {
      // An empty account yields the body "{}". Otherwise the account must be numeric, because the
      // NumberFormatException from Long.parseLong is not covered by the JSONException catch.
      if (!TextUtils.isEmpty(account))
        jsonObject.put("sdid", Long.parseLong(account));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return jsonObject.toString();
  }
}
