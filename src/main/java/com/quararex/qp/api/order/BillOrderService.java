/*
 * Sends bill requests through the gateway inherited from ApiCallState and routes replies to
 * handlers that report to the listener. postBillWithKey targets the create-bill endpoint. Its
 * handler checks for an OK result code and then stores orderNo and the decrypted phone on the
 * owning BillOrderApi. postBill targets the update endpoint with the plain handler.
 */
package com.quararex.qp.api.order;

import android.text.TextUtils;

import com.quararex.qp.api.ApiCallState;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.ApiResponseHandler;
import com.quararex.qp.api.http.HttpGateway;
import com.quararex.qp.api.http.JsonResult;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.youni.utils.CipherUtils;

import org.apache.commons.codec.binary.Base64;

import java.util.HashMap;

public final class BillOrderService extends ApiCallState {

	/**
	 * Back-reference whose public fields the create handler fills in.
	 */
	private final BillOrderApi orderApi;

	public BillOrderService(BillOrderApi orderApi,
			HttpGateway httpGateway) {
		super(httpGateway);
		this.orderApi = orderApi;
	}

	public final void postBillWithKey(String phone,
			ApiListener listener, HashMap params,
			String key) {
		this.gateway.send(new BillOrderRequest(ApiEndpoints.createBillUrl,
				"POST", phone, params),
				new OrderResponseHandler(listener, this,
						this.orderApi, key));
	}

	public final void postBill(String phone,
			ApiListener listener, HashMap params) {
		this.gateway.send(new BillOrderRequest(ApiEndpoints.updateBillUrl,
				"POST", phone, params),
				new ApiResponseHandler<>(listener, this, this.orderApi));
	}

	// -----------------------------------------------------------------------------------------

	private final class OrderResponseHandler extends
			ApiResponseHandler<BillOrderApi> {
		private final String key;

		public OrderResponseHandler(ApiListener listener,
				ApiCallState callState, BillOrderApi orderApi,
				String key) {
			super(listener, callState, orderApi);
			this.key = key;
		}

		@Override
		public final void handleBizResponse(JsonResult result)
				throws Exception {
			// The reply's value under the OK code's key must equal its expected value. A missing
			// key gives an empty string and falls through to handleBizFailure.
			String ret = result.getJson().optString(ResultCode.OK.getKey());

			if ((!TextUtils.isEmpty(ret))
					&& (ret.equals(ResultCode.OK.getValue()))) {
				BillOrderService.this.orderApi.orderNo = result.getJson()
						.optString("orderNo");

				try {
					// The phone field is Base64 text, decoded to bytes and then decrypted with the
					// key given when the request was sent.
					byte[] phoneData = Base64.decodeBase64(result.getJson()
							.optString("phone").getBytes());

					BillOrderService.this.orderApi.phone = CipherUtils.decrypt(
							phoneData, this.key);
					this.listener.onSuccess();
					return;
				} catch (Exception e) {
					throw e;
				}

			}
			handleBizFailure(result);
		}
	}
}
