/*
 * Parses the block-list reply body into a result code, a list of user records and a list of
 * blocked ids, which the getters expose once parseBody has run.
 */
package com.quararex.youni.wine.modules.userlist;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlackListResponse extends BaseResponse
{
  /**
   * Stays -1 when the body has no parsable resultCode: optString returns "" for a missing key,
   * Integer.parseInt("") throws, and the broad catch leaves both lists empty.
   */
  private int resultCode = -1;
  private ArrayList<BlackListUserInfo> users = new ArrayList();
  private ArrayList<String> blockedIds = new ArrayList();

  @Override
  public final void begin()
  {
  }

  @Override
  public final void parseBody(String body)
    throws HttpException
  {
    try
    {
      JSONObject json = new JSONObject(body);
      this.resultCode = Integer.parseInt(json.optString("resultCode"));

      // For code 21010 parsing stops here, so both getters return empty lists.
      if (this.resultCode == 21010)
      {
        return;
      }

      Gson gson = new GsonBuilder().create();
      JSONArray usersArray = json.optJSONArray("users");
      if (usersArray != null)
      {
        this.users = ((ArrayList)gson.fromJson(usersArray.toString(), new TypeToken<ArrayList<BlackListUserInfo>>()
        {
        }
        .getType()));
      }
      JSONArray pps = json.optJSONArray("blkps");
      if (pps != null)
      {
        this.blockedIds = ((ArrayList)gson.fromJson(pps.toString(), new TypeToken<ArrayList<String>>()
        {
        }
        .getType()));
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and swallowed, and fields assigned before it keep their values; for
      // example, users stays filled while a bad "blkps" array leaves blockedIds empty.
      e.printStackTrace();
    }
  }

  public final ArrayList<BlackListUserInfo> getUsers()
  {
    return this.users;
  }

  public final int getResultCode()
  {
    return this.resultCode;
  }

  public final ArrayList<String> getBlockedIds()
  {
    return this.blockedIds;
  }
}
