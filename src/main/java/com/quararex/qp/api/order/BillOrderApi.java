/*
 * Builds form parameters for two bill calls and hands them to a new BillOrderService, which posts
 * them with the caller's own mobile number URL-encoded as UTF-8. requestBill creates a bill from
 * an OrderItem: it encrypts the item's timestamp with the stored DES key and passes the same key
 * on so the reply's phone can be decrypted. confirmBill reports bill state from a RecordDetail.
 * Results land in the public phone and orderNo fields, which the service's response handler writes
 * before it notifies the listener.
 */
package com.quararex.qp.api.order;

import android.content.Context;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.ApiClient;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.v2.model.OrderItem;
import com.quararex.qp.v2.model.RecordDetail;
import com.quararex.qp.v2.identity.DateUtil;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.CipherUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public final class BillOrderApi extends ApiClient {

	/**
	 * Decrypted phone from a successful create-bill reply, written by the service's response
	 * handler; a failed reply leaves the previous value in place.
	 */
	public String phone;
	
	/**
	 * Order number from a successful create-bill reply; it is set even if decrypting the phone
	 * then fails.
	 */
	public String orderNo;

	/**
	 * Replaced by a new instance on each request call, so it only ever refers to the latest
	 * request.
	 */
	private BillOrderService service;

	/**
	 * 创建账单订单
	 * 
	 * @param orderItem
	 * @param listener
	 */
	public final void requestBill(Context context,
			OrderItem orderItem, ApiListener listener) {
		// 新建一个服务
		this.service = new BillOrderService(this, this.apiGateway);
		HashMap params = buildParams(orderItem);
		// This key encrypts the token in buildParams and is also passed on to decrypt the reply's
		// phone, so both steps use the same stored value.
		String key = SecurityManager.getStoredDes();
		try {
			this.service.postBillWithKey(URLEncoder
					.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8"),
					listener, params, key);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// When encoding fails, no request is sent; the error code is recorded before the
			// listener is told of the failure.
			mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
			listener.onFailure();
		}
	}

	/**
	 * 提交账单状态
	 * 
	 * @param recordDetail
	 * @param listener
	 */
	public final void confirmBill(
			RecordDetail recordDetail,
			ApiListener listener) {
		// 新建一个服务
		this.service = new BillOrderService(this, this.apiGateway);
		
		HashMap params = new HashMap();
		
		// Values come from RecordDetail getters whose names differ from the keys, such as getName
		// feeding token and getPhone feeding orderNo.
		params.put("token", recordDetail.getName());
		params.put("orderNo", recordDetail.getPhone());
		params.put("billState", new StringBuilder().append(
				recordDetail.getCount()).toString());
		params.put("goodId", recordDetail.getEmail());
		params.put("commentId", recordDetail.getCity());
		params.put("billNo", recordDetail.getDistrict());
		params.put("billCode", recordDetail.getProvince());
		params.put("billToken", recordDetail.getStreet());
		// requestId is "P0", then RandomUtils.randomString(6), then DeviceInfo.getTimeDistance(),
		// joined with no separator.
		params.put("requestId", new StringBuilder().append("P0")
				.append(RandomUtils.randomString(6)).append(DeviceInfo.getTimeDistance())
				.toString());
		try {
			this.service.postBill(
					URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(),
							"UTF-8"), listener, params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
			listener.onFailure();
		}
	}

// ===================================================================

	private HashMap buildParams(OrderItem orderItem) {
		HashMap params = new HashMap();
		String randomPart = RandomUtils.randomString(6);
		// requestId 由时间戳、订单号和随机串拼接而成
		StringBuilder requestId = new StringBuilder();
		requestId.append(DateUtil.tomorrowTimestamp());
		requestId.append(orderItem.getOrderNo());
		requestId.append(randomPart);
		params.put("requestId", requestId.toString());
		// If reading the key or encrypting fails, the exception is only printed and the token
		// entry is left out, but the request still goes out.
		try {
			String key = SecurityManager.getStoredDes();
			String srcToken = orderItem.getTimestamp();
			params.put("token", CipherUtils.encrypt(srcToken, key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String goodId = orderItem.getOrderNo();
		params.put("goodId", goodId);
		String commentId = orderItem.getUserId();
		params.put("commentId", commentId);
		String qty = new StringBuilder().append(
				orderItem.getStatus()).toString();
		params.put("qty", qty);
		// Rating is parsed as a float and formatted to two decimals; the width of 10 pads with
		// spaces that trim removes, so "3.5" becomes "3.50". A rating that does not parse throws
		// out of requestBill, which only catches the encoding error.
		String price = String.format("%10.2f", Float
				.valueOf(orderItem.getRating())).trim();
		params.put("price", price);
		String sdid = orderItem.getChannel();
		params.put("sdid", sdid);
		// getType() must not return null, or getCode() throws here.
		String type = new StringBuilder().append(
				orderItem.getType().getCode()).toString();
		params.put("type", type);
		String extra = orderItem.getExtra();
		params.put("extra4type", extra);
		String moneyType = orderItem.getPrice();
		params.put("moneyType", moneyType);
		return params;
	}
}
