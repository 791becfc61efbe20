/*
 * Sends the red-packet API calls for a SpreadSession and copies selected response fields back into
 * it. Each public send method first calls listener.onStart(). It then hands the gateway inherited
 * from ApiCallState a POST SpreadRequest built from an ApiEndpoints URL, the caller's phone and
 * the parameter map. Payment, price and good queries share PaymentHandler, and spread creation
 * uses SpreadCreateHandler. Gift apply and bill-state query use the plain ApiResponseHandler,
 * which writes no session fields here. Both custom handlers accept resultCode "0" or "1018" as
 * success, update the shared session, then call onSuccess; any other code goes to
 * handleBizFailure.
 */
package com.quararex.qp.api.spread;

import android.text.TextUtils;

import com.quararex.qp.api.ApiCallState;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.ApiResponseHandler;
import com.quararex.qp.api.http.HttpGateway;
import com.quararex.qp.api.http.JsonResult;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.CipherUtils;

import org.apache.commons.codec.binary.Base64;

import java.util.HashMap;

/**
 * 红包接口的网络请求包装
 */
public final class SpreadGateway extends ApiCallState {

    /**
     * Session whose public fields the handlers overwrite on success; the same object is passed to
     * every handler, so callers read results from it after onSuccess.
     */
    private final SpreadSession session;

    public SpreadGateway(SpreadSession activeSession, HttpGateway httpGateway) {
        super(httpGateway);
        this.session = activeSession;
    }

    /**
     * Creates a voucher; on success the session's unFrozenAmount, batchId and totalAmount are
     * replaced from the response.
     */
    public final void sendPayment(String phone, ApiListener listener, HashMap<String, Object> params) {
        listener.onStart();
        gateway.send(new SpreadRequest(ApiEndpoints.createVoucherUrl, "POST", phone, params),
                new PaymentHandler(listener, this, session));
    }

    public final void sendPriceQuery(String phone, ApiListener listener, HashMap<String, Object> params) {
        listener.onStart();
        gateway.send(new SpreadRequest(ApiEndpoints.unfrozenVoucherAmountsUrl, "POST", phone, params),
                new PaymentHandler(listener, this, session));
    }

    public final void sendGoodQuery(String phone, ApiListener listener, HashMap<String, Object> params) {
        listener.onStart();
        gateway.send(new SpreadRequest(ApiEndpoints.unFrozenWholeVoucherUrl, "POST", phone, params),
                new PaymentHandler(listener, this, session));
    }

    /**
     * Uses the base handler, so a successful reply leaves the session fields unchanged.
     */
    public final void sendGiftApply(String phone, ApiListener listener, HashMap<String, Object> params) {
        listener.onStart();
        gateway.send(new SpreadRequest(ApiEndpoints.applyRewardUrl, "POST", phone, params),
                new ApiResponseHandler<SpreadSession>(listener, this, session));
    }

    public final void sendSpreadCreate(String phone, ApiListener listener, HashMap<String, Object> params) {
        listener.onStart();
        gateway.send(new SpreadRequest(ApiEndpoints.batchCreateBillUrl, "POST", phone, params),
                new SpreadCreateHandler(listener, this, session));
    }

    /**
     * The params carry the batchId and billState assembled by SpreadSession.queryBillState.
     */
    public final void sendBillStateQuery(String phone, ApiListener listener, HashMap<String, Object> params) {
        listener.onStart();
        gateway.send(new SpreadRequest(ApiEndpoints.batchUpdateBillUrl, "POST", phone, params),
                new ApiResponseHandler<SpreadSession>(listener, this, session));
    }

    private final class PaymentHandler extends ApiResponseHandler<SpreadSession> {

        public PaymentHandler(ApiListener listener, ApiCallState callState, SpreadSession session) {
            super(listener, callState, session);
        }

        @Override
        public final void handleBizResponse(JsonResult result) throws Exception {
            String resultCode  = result.getJson().optString(ResultCode.OK.getKey());
            // A missing or empty resultCode counts as failure; "1018" (BILL_REPEAT) is treated
            // like "0", so a repeated bill still fills the session and reports success.
            if (!TextUtils.isEmpty(resultCode)
                    && (resultCode.equals(ResultCode.OK.getValue()) || resultCode.equals(ResultCode.BILL_REPEAT.getValue()))) {
                // optString yields an empty string for a missing key, so absent fields blank out
                // earlier session values instead of keeping them.
                SpreadGateway.this.session.unFrozenAmount = result.getJson().optString("unFrozenAmount");
                // The reply's orderNo becomes batchId, which requestPayment later sends back as
                // orderNo.
                SpreadGateway.this.session.batchId = result.getJson().optString("orderNo");
                SpreadGateway.this.session.totalAmount = result.getJson().optString("totalAmount");
                try {
                    listener.onSuccess();
                } catch (Exception e) {
                    throw e;
                }
            } else {
                this.handleBizFailure(result);
            }
        }

    }

    private final class SpreadCreateHandler extends ApiResponseHandler<SpreadSession> {

        public SpreadCreateHandler(ApiListener listener, ApiCallState callState, SpreadSession session) {
            super(listener, callState, session);
        }

        @Override
        public final void handleBizResponse(JsonResult result) throws Exception {
            String resultCode  = result.getJson().optString(ResultCode.OK.getKey());
            if (!TextUtils.isEmpty(resultCode)
                    && (resultCode.equals(ResultCode.OK.getValue()) || resultCode.equals(ResultCode.BILL_REPEAT.getValue()))) {
                SpreadGateway.this.session.batchId = result.getJson().optString("batchId");
                // phones arrives as Base64 ciphertext; it is decoded, decrypted with the key from
                // SecurityManager.getStoredDes(), and the plaintext is stored in session.phones.
                byte[] encbytes = Base64.decodeBase64(result.getJson().optString("phones").getBytes());
                String phones = CipherUtils.decrypt(encbytes,
                        SecurityManager.getStoredDes());
                SpreadGateway.this.session.phones = phones;

                try {
                    listener.onSuccess();
                } catch (Exception e) {
                    throw e;
                }
            } else {
                this.handleBizFailure(result);
            }
        }

    }
}
