/*
 * Holds the state for one red-packet flow and starts its requests. Each request method builds a
 * new SpreadGateway bound to this session and the inherited apiGateway. It starts from
 * wrapBaseParams(), adds its own fields, and sends with the user's own number URL-encoded as
 * UTF-8. Results come back through the gateway's handlers, which write the public fields here.
 * Calls therefore depend on order: createSpread or requestPayment fills batchId, which
 * queryBillState and a later spread payment read.
 */
package com.quararex.qp.api.spread;

import android.text.TextUtils;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.ApiClient;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.params.SpreadArgs;
import com.quararex.qp.api.spread.params.SpreadOrder;
import com.quararex.qp.api.spread.sdp.SpreadSdpGateway;
import com.quararex.qp.api.spread.sdp.modules.TransferResp;
import com.quararex.youni.AppContext;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.utils.CipherUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public final class SpreadSession extends ApiClient {
	/**
	 * Filled by gateway handlers: unFrozenAmount and totalAmount come from payment replies, and
	 * phones from spread creation.
	 */
	public String unFrozenAmount;
	public String phones;
	public String batchId;
	public String totalAmount;
	public String voucherId;
	public String carrierId;
	public String goodId;

	public String userAgent;
	private SpreadGateway gateway;
	private SpreadSdpGateway sdpSender;
	public TransferResp transferResp;

	public SpreadSession() {
		super();
		// The version code is appended directly; for example, version code 12 gives "Youni12".
		userAgent = "Youni" + DeviceInfo.getVersionCode(AppContext.getInstance());
	}
	
	public final void applyGift(SpreadOrder order, ApiListener listener) {
		gateway = new SpreadGateway(this, apiGateway);
		HashMap<String, Object> params;
		
		params = wrapBaseParams();
		params.put("format", "json");
		params.put("sdid", order.authorSdid);
		params.put("toPhone", order.toPhone);
		// The double price is sent in Java's default text form; for example, 1.5 becomes "1.5".
		params.put("price", order.price + "");
		params.put("applyType", order.shareType.getValue());
		params.put("goodId", order.goodId);
		String applyId = "";
		// applyId encrypts "postId_goodId" with the stored key (post "p1" and good "g2" give
		// "p1_g2"); if encryption throws, the request still goes out with an empty applyId.
		try {
			String key = order.postId + "_" + order.goodId;
			applyId = CipherUtils.encrypt(key, SecurityManager.getStoredDes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("applyId", applyId);
		
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			String phone = URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8");
			gateway.sendGiftApply(phone, listener, params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Stores INTERNAL_ERROR in the inherited error field before onFailure, so the listener
			// can read the cause even though onStart was never called.
			mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
			listener.onFailure();
		}
	}

	public final void createSpread(SpreadArgs args, ApiListener listener) {
		gateway = new SpreadGateway(this, apiGateway);
		HashMap<String, Object> params = wrapBaseParams();

		params.put("carrierId", args.carrierId);
		// Arrays become comma-joined strings; a null or empty array is sent as an empty string.
		params.put("toPhones", SpreadArgs.joinWithComma(args.toPhones));
		params.put("qty", args.quantity + "");
		params.put("price", args.price + "");
		params.put("toSdids", SpreadArgs.joinWithComma(args.toSdids));
		params.put("type", args.type.getCode() + "");
		params.put("moneyType", args.moneyType.getValue());
		params.put("extra4type", args.extra4type);
		params.put("commentId", args.commentId);
		try {
			String phone = URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8");
			gateway.sendSpreadCreate(phone, listener, params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
			listener.onFailure();
		}
	}

	public final void queryBillState(SpreadStatus status, ApiListener listener) {
		gateway = new SpreadGateway(this, apiGateway);
		HashMap<String, Object> params = wrapBaseParams();
		// Relies on batchId from an earlier createSpread or payment reply; before any reply it is
		// still null.
		params.put("batchId", batchId);
		params.put("billState", status.getValue());
		try {
			String phone = URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8");
			gateway.sendBillStateQuery(phone, listener, params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
			listener.onFailure();
		}
	}

	public final void queryGood(ApiListener listener) {
		gateway = new SpreadGateway(this, apiGateway);
		HashMap<String, Object> params = wrapBaseParams();
		params.put("goodId", goodId);
		try {
			String phone = URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8");
			gateway.sendGoodQuery(phone, listener, params);
		} catch (UnsupportedEncodingException e) {
			// This branch only prints the trace; the listener gets neither onStart nor onFailure.
			e.printStackTrace();
		}
	}

	/**
	 * 查询红包价格
	 */
	public final void queryPrice(ApiListener listener, PriceType priceType) {
		gateway = new SpreadGateway(this, apiGateway);
		HashMap<String, Object> params = wrapBaseParams();
		params.put("goodId", goodId);
		params.put("priceType", priceType.getCode());
		try {
			String phone = URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8");
			gateway.sendPriceQuery(phone, listener, params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public final void requestPayment(ApiListener listener, boolean isSpread, PriceType priceType) {
		gateway = new SpreadGateway(this, apiGateway);
		HashMap<String, Object> params = wrapBaseParams();

		// getCode() always returns a non-empty string such as "0", so priceType is always sent.
		if (!TextUtils.isEmpty(priceType.getCode())) {
			params.put("priceType", priceType.getCode());
		}
		priceType.getCode();

		// Only spread payments send goodId, orderNo (the stored batchId) and voucherId; other
		// payments carry just the base params and priceType.
		if (isSpread) {
			params.put("goodId", goodId);
			params.put("orderNo", batchId);
			params.put("voucherId", voucherId);
		}

		try {
			String phone = URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8");
			gateway.sendPayment(phone, listener, params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
			listener.onFailure();
		}
	}

	public final void sendBySdp(HashMap<String, String> params, ApiListener listener) {
		// A fresh SpreadSdpGateway is built on each call from the SDK context and this session,
		// and freezeSdp then runs with the caller's params.
		sdpSender = new SpreadSdpGateway(QpSdk.getContext(), SpreadSession.this);
		sdpSender.freezeSdp(params, listener);
	}

	/**
	 * Codes are sent as strings; for example, FLOAT_PRICE.getCode() gives "2".
	 */
	public enum PriceType {
		NORMAL(0), FIXED_PRICE(1), FLOAT_PRICE(2);

		private int code;

		private PriceType(int code) {
			this.code = code;
		}

		public final String getCode() {
			return this.code + "";
		}
	};

	/**
	 * The constructor ignores its arguments and value keeps its initializer, so DONE.getValue()
	 * returns 2.
	 */
	public enum SpreadStatus {
		DONE(0, 2);
		private int value = 2;

		private SpreadStatus(int i, int j) {
		}

		public final int getValue() {
			return value;
		}
	};

}
