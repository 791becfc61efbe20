/*
 * Base for deposit fragments. handleResponse dismisses the activity's wait dialog and shows an
 * error message for a null response or a status other than 200; otherwise it calls onSuccess.
 */
package com.quararex.qp.modules.deposit;

import android.support.v4.app.Fragment;

import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.ResponseKey;

import org.json.JSONObject;

public class DepositFragmentBase extends Fragment
{
  protected void onSuccess(JSONObject response)
  {
  }

  public final void handleResponse(JSONObject response, BaseActActivity activity)
  {
    activity.dismissWaitDialog();
    try
    {
      if (response == null)
      {
    	activity.showMessage("返回错误!");

        return;
      }
  
      if (200 != response.getInt(ResponseKey.STATUS.getKey()))
      {
        String errmsg = response.getString(ResponseKey.MSG.getKey());
        activity.showMessage(errmsg);
        return;
      }

      onSuccess(response);
    }
    catch (Exception ex)
    {
      return;
    }
  }
}
