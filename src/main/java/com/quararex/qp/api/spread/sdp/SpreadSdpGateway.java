/*
 * Sends two wallet calls through QpHttpClient and turns each JSON reply into session state plus an
 * ApiListener callback. freezeSdp posts values taken from the session together with the caller's
 * password fields, and on success stores the returned voucher in session.voucherId. transferSdp
 * posts payee and order fields from params and stores the parsed TransferResp in
 * session.transferResp. Both record a failure in session.mApiRespErrorCode before calling
 * onFailure, so listeners read the error from the shared session rather than from the callback. A
 * reply that arrives while the context is a finishing Activity gets no callback at all.
 */
package com.quararex.qp.api.spread.sdp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quararex.qp.QpLogger;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.SpreadSession;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api.spread.sdp.modules.SDPResult;
import com.quararex.qp.api.spread.sdp.modules.TransferResp;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.commons.ErrorMessageParser;
import com.quararex.youni.utils.DebugLog;

import java.util.HashMap;

import org.json.JSONObject;

public final class SpreadSdpGateway
{
  /**
   * Stays null when the one-argument constructor is used; the reply callbacks treat a null context
   * as live and go on handling the response.
   */
  private Context context = null;
  private SpreadSession session;

  public SpreadSdpGateway(Context paramContext, SpreadSession paramSpreadSession)
  {
    this.session = paramSpreadSession;
    this.context = paramContext;
  }


  /**
   * 构造SpreadSdpGateway对象
   * @param paramSpreadSession 业务处理session
   */
  public SpreadSdpGateway(SpreadSession paramSpreadSession)
  {
    this.session = paramSpreadSession;
  }

  /**
   * 金额冻结，获取平台支付凭证
   * @param params 业务参数
   * @param paramApiListener 业务结果回调
   */
  public final void freezeSdp(HashMap params, final ApiListener paramApiListener)
  {
    // bizNo, amount and source are read from the session, so it must be filled in before this
    // call; only password and encryptKey come from params, and a non-String value there fails the
    // cast.
    Bundle bundle = new Bundle();
    bundle.putString("bizNo", this.session.batchId);
    bundle.putString("amount", this.session.carrierId);
    bundle.putString("source", this.session.userAgent);

    bundle.putString("password", (String) params.get("password"));
    bundle.putString("encryptKey", (String) params.get("encryptKey"));
    QpHttpClient qpHttpClient = new QpHttpClient(this.context);
    qpHttpClient.requestAsync(ApiEndpoints.frozenBalancePath, null, bundle, new QpRequest.JsonResponseCallback() {
      @Override
      public final void doResponse(JSONObject paramJSONObject) {
        String msg1 = "SpreadSdpGateway:transferSDP:consume json response [response body " + paramJSONObject.toString();
        DebugLog.debug();
        // The reply is handled only if the context is null, is not an Activity, or is an Activity
        // that is not finishing; otherwise the listener hears nothing.
        if ((SpreadSdpGateway.this.context == null) || (!(SpreadSdpGateway.this.context instanceof Activity)) || (!((Activity) SpreadSdpGateway.this.context).isFinishing())) {
          String responseStatus = paramJSONObject.optString("status");
          // Success is a status equal to SDP_OK's value; the voucher is read from the nested
          // object under SDP_RESULT's key, and onSuccess runs inside the try so an exception from
          // the listener is recorded as CALLER_ERROR instead of leaving the callback.
          if (ResultCode.SDP_OK.getValue().equals(responseStatus)) {
              SpreadSdpGateway.this.session.voucherId = paramJSONObject.optJSONObject(ResultCode.SDP_RESULT.getKey()).optString("voucher");
              try {
                paramApiListener.onSuccess();
                return;
              } catch (Exception e) {
                SpreadSdpGateway.this.session.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.CALLER_ERROR);
                return;
              }
          } else if (paramApiListener != null) {
            CharSequence msg = ErrorMessageParser.parseError(paramJSONObject);
            String msg2 = "SpreadSdpGateway.frozenSDP:onBizFailure:" + responseStatus + ":" + msg;
            QpLogger.writeLog(msg2);
            // Status "2" maps to NETWORK_ERROR; any other status becomes a non-business error with
            // the parsed message, e.g. status "5" with an empty message gives ofNonBiz("5", null).
            if (responseStatus.equals("2")) {
              SpreadSdpGateway.this.session.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.NETWORK_ERROR);
              paramApiListener.onFailure();
              return;
            }
            SpreadSdpGateway.this.session.mApiRespErrorCode = ApiError.ofNonBiz(responseStatus, TextUtils.isEmpty(msg) ? null : msg.toString());
            paramApiListener.onFailure();
            return;
          }
        }
      }
    });
  }

  /**
   * 金额转账
   * @param params 业务参数
   * @param paramApiListener 业务结果回调
   */
  public final void transferSdp(HashMap params, final ApiListener paramApiListener)
  {
    // productDesc fills both productDesc and memo, and appID comes from DeviceInfo rather than
    // params.
    Bundle paramBundle = new Bundle();
    paramBundle.putString("payeeMobile", (String) params.get("payeeMobile"));
    paramBundle.putString("amount", (String) params.get("amount"));
    paramBundle.putString("password", (String) params.get("password"));
    paramBundle.putString("acceptPassword", "");
    paramBundle.putString("encryptKey", (String)params.get("encryptKey"));
    paramBundle.putString("productDesc", (String)params.get("productDesc"));
    paramBundle.putString("memo", (String)params.get("productDesc"));
    paramBundle.putString("requestSeq", (String) params.get("requestSeq"));
    paramBundle.putString("merchantOrderId", (String) params.get("merchantOrderId"));
    paramBundle.putString("appID", DeviceInfo.getAppId());
    paramBundle.putString("transferType", (String) params.get("transferType"));

    QpHttpClient qpHttpClient = new QpHttpClient(this.context);
    qpHttpClient.requestAsync(ApiEndpoints.transfersPath, null, paramBundle, new QpRequest.JsonResponseCallback()
    {
      @Override
      public final void doResponse(JSONObject paramJSONObject)
      {
        TransferResp localTransferResp;
        String str1 = paramJSONObject.toString();
        String str2 = "SpreadSdpGateway:transferSDP:consume json response [response body " + str1;
        DebugLog.debug();
        // Same finishing-Activity guard as freezeSdp; when it blocks, none of onSuccess, onFailure
        // or onFinish runs.
        if ((SpreadSdpGateway.this.context == null) || (!(SpreadSdpGateway.this.context instanceof Activity)) || (!((Activity)SpreadSdpGateway.this.context).isFinishing()))
        {
          Gson localGson = new Gson();
          try
          {
            // A syntax or type mismatch anywhere in the body, for example a "result" that is not a
            // list of maps, throws here and takes the fallback path.
            localTransferResp = localGson.fromJson(str1, TransferResp.class);
          }
          catch (Exception localException1)
          {
            // fall back to the plain result shape when the transfer payload does not parse
            SDPResult localSDPResult = localGson.fromJson(str1, SDPResult.class);
            localTransferResp = new TransferResp();
            // If the fallback parse yields null, reading its fields throws, and the reply is given
            // INTERNAL_ERROR's code and message as status and msg.
            try
            {
              localTransferResp.code = localSDPResult.code;
              localTransferResp.msg = localSDPResult.msg;
              localTransferResp.status = localSDPResult.status;
            }
            catch (Exception localException3)
            {
              localTransferResp.status = ApiErrorCode.INTERNAL_ERROR.getCode();
              localTransferResp.msg = ApiErrorCode.INTERNAL_ERROR.getMessage();
            }
          }
          // The response is put in the session before onSuccess so the listener can read it there;
          // a listener exception is recorded as CALLER_ERROR.
          if (localTransferResp.isRespOk())
          {
            try
            {
              SpreadSdpGateway.this.session.transferResp = localTransferResp;
              paramApiListener.onSuccess();
            }
            catch (Exception localException2)
            {
              SpreadSdpGateway.this.session.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.CALLER_ERROR);
            }
          }
          else
          {
            String str5 = "SpreadSdpGateway:transferSDP:" + localTransferResp.status + ":" + localTransferResp.msg;
            QpLogger.writeLog(str5);
            if (paramApiListener != null)
            {
              // Status "2" maps to NETWORK_ERROR; other statuses become a business error through
              // ofBiz, where freezeSdp uses ofNonBiz, and an empty msg is passed as null.
              if (localTransferResp.status.equals("2"))
              {
                SpreadSdpGateway.this.session.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.NETWORK_ERROR);
                paramApiListener.onFailure();
              }
              else
              {
                SpreadSdpGateway.this.session.mApiRespErrorCode = ApiError.ofBiz(localTransferResp.status, TextUtils.isEmpty(localTransferResp.msg) ? null : localTransferResp.msg);
                paramApiListener.onFailure();
              }
            }
          }
          // onFinish follows either outcome whenever the listener is non-null, after onSuccess or
          // onFailure has run.
          if (paramApiListener != null)
            paramApiListener.onFinish();
        }
      }
    });
  }
}
