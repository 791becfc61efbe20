/*
 * Thin client for two SDK calls, querying an order's settlement info and paying it. Both calls go
 * to a PayGateway built from this object and the given Context.
 */
package com.quararex.qp.api.sdk;

import android.content.Context;

import com.quararex.qp.api.ApiClient;
import com.quararex.qp.api.ApiListener;

/**
 * 
 * 订单查询与支付接口
 * 
 *
 */
public class Pay extends ApiClient {
	/**
	 * Created once in the constructor and reused for every call.
	 */
	PayGateway payGateway;

	public PayResp payResp;
	public PayQueryResp payQueryResp;

	public Pay(Context mContext) {
		payGateway = new PayGateway(this, mContext);
	}

	/**
	 * 【Sdk】查询订单结算信息接口
	 * 
	 * @param callback
	 *            回调
	 * @param queryParams
	 *            查询参数
	 */
	public void queryBill(ApiListener callback, QueryParams queryParams) {
		payGateway.queryBill(queryParams, callback);
	}

	/**
	 * 【Sdk】购买订单接口
	 * 
	 * @param listener
	 *            网络请求监听器
	 * @param payOrderParams
	 *            支付参数
	 */
	public void payBill(ApiListener listener, PayOrderParams payOrderParams) {
		payGateway.payBill(payOrderParams, listener);
	}

}
