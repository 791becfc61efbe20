/*
 * Sends pay-password requests and turns their JSON replies into listener calls. Each request calls
 * onStart; its reply callback calls onFinish, then onSuccess when status equals the OK code
 * ignoring case, or handlePwdError followed by onFailure. handlePwdError maps the failing status
 * to an ApiError stored on the owning PasswordGateway, so callers read gateway.result from
 * onFailure.
 */
package com.quararex.qp.api.password;

import android.content.Context;
import android.os.Bundle;

import com.quararex.qp.QpLogger;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.modules.wallet.CryptoHelper;
import com.quararex.qp.modules.wallet.PasswordSubmitter;
import com.quararex.qp.v2.result.code.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordRequester {
  private Context context;
  PasswordGateway gateway;

  public PasswordRequester(Context context, PasswordGateway gateway2)
  {
    this.context = context;
    this.gateway = gateway2;
  }

  public final void checkPwd(String password, final ApiListener listener)
  {
	listener.onStart();

    PasswordSubmitter submitter = new PasswordSubmitter(this.context);
    submitter.submitPassword(password, new PasswordSubmitter.PasswordCallback() {
      @Override
      public void onResult(JSONObject jsonObj) {
        listener.onFinish();

        String pwdStatus = jsonObj.optString("status");
        if (pwdStatus.equalsIgnoreCase(new StringBuilder().append(ResultCodes.codeHttpOk).toString())) {
          listener.onSuccess();
          return;
        }
        handlePwdError(jsonObj, pwdStatus);
        // Only this flow logs the full failing reply, under a tag naming checkPwd.
        QpLogger.writeLog("com.quararex.qp.api.pwd.PasswordGateway.checkPwd:\n" + jsonObj.toString() + "\n");
        listener.onFailure();
      }
    });
  }

  public final void changePwd(String newPassword, String oldPassword, final ApiListener listener)
  {
    listener.onStart();

    Bundle reqBundle = new Bundle();
    // One random 24-character key is used for both fields.
    String key = RandomUtils.randomString(24);
    CryptoHelper cryptoHelper = new CryptoHelper(this.context);
    Bundle encryBundle = cryptoHelper.buildEncryptedBundleWithKey(reqBundle, "password", newPassword, key);
    // Chains from the first result so both encrypted fields end up in one request bundle.
    encryBundle = cryptoHelper.buildEncryptedBundleWithKey(encryBundle, "oldPassword", oldPassword, key);

    new QpHttpClient(this.context)
      .requestAsync(ApiEndpoints.modifyPayPwdAltPath, null, encryBundle,
        new QpRequest.JsonResponseCallback() {
          @Override
          public void doResponse(JSONObject jsonObj) {
        	listener.onFinish();

            String pwdStatus = jsonObj.optString("status");
            if (pwdStatus.equalsIgnoreCase(new StringBuilder().append(ResultCodes.codeHttpOk).toString())) {
            	listener.onSuccess();
              return;
            }

            handlePwdError(jsonObj, pwdStatus);
            listener.onFailure();
          }
        });
  }

  public final void setPayPwd(String payPwd, final ApiListener listener, boolean flag)
  {
    listener.onStart();

    Bundle reqBundle = new Bundle();
    reqBundle.putString("needPwdPay", "N");

    // Encrypts payPwd into the bundle that already holds needPwdPay; the returned bundle becomes
    // the request body.
    reqBundle = new PasswordSubmitter(this.context).buildEncryptedBundle(reqBundle, "payPwd", payPwd);
    new QpHttpClient(this.context)
      .requestAsync(ApiEndpoints.setNeedPwdPayPath, null, reqBundle,
        new QpRequest.JsonResponseCallback() {
          @Override
          public void doResponse(JSONObject jsonObj) {
            listener.onFinish();

            String pwdStatus = jsonObj.optString("status");
            if (pwdStatus.equalsIgnoreCase(new StringBuilder().append(ResultCodes.codeHttpOk).toString())) {
            	listener.onSuccess();
              return;
            }

            handlePwdError(jsonObj, pwdStatus);
            listener.onFailure();
          }
        });
  }

  /**
   * Checks run in order and the first match wins, so the network test overrides every business
   * code below. Every path sets gateway.result exactly once.
   */
  void handlePwdError(JSONObject json, String code)
  {
    // Statuses 1, 2 and 3, or a msg containing the Chinese text for network, become a generic
    // NETWORK_ERROR and the server message is dropped.
    if ((code.equalsIgnoreCase("1")) || (code.equalsIgnoreCase("2")) || (code.equalsIgnoreCase("3"))
      || (json.optString("msg").contains("网络"))) {
      this.gateway.result = ApiError.fromErrorCode(ApiErrorCode.NETWORK_ERROR);
      return;
    }

    // These codes keep their status but get a fixed account-frozen message.
    if ((code.equals("01019")) || (code.equals("01020")) || (code.equals("01040"))) {
      this.gateway.result = ApiError.ofBiz(code, "账户已冻结，服务不可用\n如有疑问，可联系Youni小秘书");
      return;
    }

    // Both codes are reported under the fixed code -300 with a fixed re-register message.
    if ((code.equals("10002")) || (code.equals("10001"))) {
      this.gateway.result = ApiError.ofBiz("-300", "该用户已冻结（或已重置）,需重新注册");
      return;
    }

    if (code.equals(ResultCode.SMS_CODE_EXPIRE.getCode())) {
      this.gateway.result = ApiError.ofBiz(code, json.optString("msg"));
      return;
    }

    if ("10021".equalsIgnoreCase(code)) {
      String msg = null;
      try {
        // pwd_locked_time is treated as minutes: "5" gives 5 * 60 * 1000 = 300000 ms for
        // formatDuration. A missing result or extention object throws JSONException and lands in
        // the same fallback.
        msg = json.getJSONObject("result").
          getJSONObject("extention").optString("pwd_locked_time");

        // Integer.parseInt throws NumberFormatException when pwd_locked_time is empty or not
        // numeric; the server msg is then used.
        int minuteNum = Integer.parseInt(msg) * 60 * 1000;
        msg = "钱包密码锁定,请在" + TextFormat.formatDuration(minuteNum) + "后再试";
      }
      catch (JSONException | NumberFormatException e) {
        e.printStackTrace();
        msg = null;
      }
      // msg is null only after an exception, so the server msg is the fallback; the status code is
      // kept either way.
      this.gateway.result = ApiError.ofBiz(code, msg != null ? msg : json.optString("msg"));
    }
    else if ("10020".equalsIgnoreCase(code)) {
      String msg = json.optString("msg");

      StringBuilder stringBuilder = new StringBuilder();
      // optJSONObject("result") returns null when result is absent; obj is then null too.
      JSONObject obj = json.optJSONObject("result") != null
        ? json.optJSONObject("result").optJSONObject("extention") : null;
      // With msg "X", pwd_max_wrong_count 5 and pwd_wrong_count 3, the text becomes "X，还可以输入2次"; a
      // missing count reads as 0.
      if (obj != null) {
        stringBuilder.append(msg).append("，还可以输入")
          .append(obj.optInt("pwd_max_wrong_count") - obj.optInt("pwd_wrong_count"))
          .append("次");
      }
      this.gateway.result = ApiError.ofBiz(null, obj != null ? stringBuilder.toString() : msg);
    }
    else{
    	String msg = json.optString("msg");
    	this.gateway.result = ApiError.ofBiz(null, msg);
    }
  }
}
