/*
 * Wraps BillOrderApi and turns its listener events into ApiCallback calls. submitRequest reports
 * the order number and phone through onResult, submitOperation reports plain success, and both
 * report the api's error code on failure. Both methods share one api instance, and its fields are
 * read when the listener fires.
 */
package com.quararex.qp.v2.identity;

import android.content.Context;

import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.order.BillOrderApi;
import com.quararex.qp.v2.model.OrderItem;
import com.quararex.qp.v2.model.RecordDetail;

public final class ApiClient {
	private BillOrderApi api;
	private Context context;

	public ApiClient(Context c) {
		api = new BillOrderApi();
		context = c;
	}

	public final void submitRequest(OrderItem order, final ApiCallback callback) {
		ApiListener listener = new ApiListener() {

			@Override
			public void onSuccess() {
				// The order number and phone are read from the api's fields at success time; the
				// listener itself passes no values.
				callback.onResult(api.orderNo, api.phone);
			}

			@Override
			public void onFailure() {
				callback.onError(api.mApiRespErrorCode);
			}

		};

		api.requestBill(context, order, listener);
	}

	public final void submitOperation(RecordDetail detail,
			final ApiCallback callback) {
		ApiListener listener = new ApiListener() {

			@Override
			public void onSuccess() {
				callback.onSuccess();
			}

			@Override
			public void onFailure() {
				callback.onError(api.mApiRespErrorCode);
			}

		};

		api.confirmBill(detail, listener);
	}

	public static interface ApiCallback {
		void onError(ApiError error);

		void onResult(String tradeNo, String cellphone);

		void onSuccess();
	}

}
