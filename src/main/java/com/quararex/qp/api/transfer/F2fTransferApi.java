package com.quararex.qp.api.transfer;

import android.content.Context;

import com.quararex.qp.api.ApiClient;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.sdp.modules.TransferRsItem;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.f2f.model.ReceiptDetail;
import com.quararex.qp.modules.wallet.TransferService;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * @Description 面对面转账API
 * 
 */
public final class F2fTransferApi extends ApiClient{
    /**
     * Each of transfer, reportBill and queryTransfer replaces this gateway. payFaceToFace creates
     * none, so it uses whichever gateway the last of those calls left here.
     */
    private TransferGateway gateway;
    public TransferRsItem transferResult;
    public ReceiptDetail order;
    public String amount;
    
	/**
	 * 发起转账请求，成功后服务端返回的订单号写入order
	 * @param order 转账订单详情
	 * @param listener 转账请求回调
	 */
	public void transfer(ReceiptDetail order, ApiListener listener){
		listener.onStart();
		gateway = new TransferGateway(apiGateway, this);
		// Kept so the callbacks can write back into it: OrderNoCallback stores the returned
		// orderNo in order.avatarUrl, and a face-pay response sets count and timestamp.
		this.order = order;
		HashMap<String, Object> params = wrapBaseParams();
		params.put("price", order.amount);
		params.put("toPhone", order.nickname);
		params.put("type", order.contact.getCode());
		// Quantity is always 1 for a face-to-face transfer.
		params.put("qty", 1);
		params.put("moneyType", order.spreadInfo.getValue());
		params.put("extra4type", order.type.getCode());
		try {
			gateway.transfer(params, listener, order.userId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
			listener.onFailure();
		}
	}
	
	/**
	 * 当面付请求，成功后转账结果写入transferResult
	 */
	public void payFaceToFace(final Context context, ReceiptDetail order, final ApiListener listener){
	    HashMap<String, String> map = new HashMap<String, String>();
        map.put("payeeMobile", order.nickname);
        map.put("amount", order.amount);
        // A fresh 24-character key is made for each request. It goes to the server encrypted with
        // the certificate, and the password fields are encrypted with it.
        String key = RandomUtils.randomString(24);
        map.put("encryptKey", encryptWithCertificate(key, context));
        map.put("password", CryptoUtils.encrypt(order.payTime, key));
        map.put("acceptPassword", CryptoUtils.encrypt("", key));
        map.put("productDesc", "当面付");
        // Both fields take order.avatarUrl, which holds the orderNo that transfer() stored there.
        map.put("requestSeq", order.avatarUrl);
        map.put("merchantOrderId", order.avatarUrl);
        String appId = DeviceInfo.getAppId();
        map.put("appID", appId);
        map.put("transferType", TransferService.TransferType.DANGMIANFU.getLabel());
        
        TransferGateway.createFacePayOrder(gateway, context, map, listener);
	}

	public void reportBill(ReceiptDetail order, ApiListener listener){
		listener.onStart();
		gateway = new TransferGateway(apiGateway, this);
		HashMap<String, Object> params = wrapBaseParams();
		params.put("orderNo", order.avatarUrl);
		params.put("billState", order.count);
		params.put("billNo", order.remark);
        try {
            gateway.reportBill(params, listener, order.userId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
            listener.onFailure();
        }
	}
	
	public void queryTransfer(ApiListener listener){
		gateway = new TransferGateway(apiGateway, this);
		HashMap<String, Object> params = wrapBaseParams();
        try {
            gateway.query(params, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.INTERNAL_ERROR);
            listener.onFailure();
        }
	}

    /**
     * The key is encoded as UTF-16LE before certificate encryption. Any exception is rethrown
     * unchecked, so payFaceToFace stops before anything is sent.
     */
    private static String encryptWithCertificate(String content, Context context) {
        X509Certificate cert = CryptoUtils.parseCertificate(CertLoader.loadCert(context));
        try {
            return CryptoUtils.encrypt(content.getBytes("utf-16le"), cert);
        } catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
}
