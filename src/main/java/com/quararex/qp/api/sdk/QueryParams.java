/*
 * Parses query parameters for Pay.queryBill from a JSON string.
 */
package com.quararex.qp.api.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询订单结算金额参数
 */

public class QueryParams {

	public String masOrderId;
	public String sessionId;
	public String tokenId;
	
	public String memo = "";
	public String productDesc = "";
	
	public String customerName;
	public String productName;

	public static QueryParams fromJson(String json) {
		QueryParams params = new QueryParams();
		try {
			JSONObject object = new JSONObject(json);
			// The JSON key is transNo, not masOrderId. optString gives an empty string for any
			// missing key.
			params.masOrderId = object.optString("transNo");
			params.sessionId = object.optString("sessionId");
			params.tokenId = object.optString("tokenId");
			params.memo = object.optString("memo");// 自定义订单注释
			params.productDesc = object.optString("productDesc");// 订单描述
			params.customerName = object.optString("customerName");
			params.productName = object.optString("productName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

}
